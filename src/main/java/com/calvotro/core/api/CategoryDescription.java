/*
 * Request bodies for creating and updating an inventory category, each extending CoreBaseRequest
 * so the shared request fields go with them. CreateRequest wraps a CategoryDescription the caller
 * built, UpdateRequest builds one from separate values, and UpdateItemsRequest carries only the
 * list of item ids.
 */
package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

import java.util.List;

/**
 * An inventory category and the ids of its items, in display order.
 */
public class CategoryDescription {
  public String id;
  public String name;
  public Integer sortOrder;
  public List<String> items;

  public CategoryDescription() {
  }

  public CategoryDescription(String id, String name, Integer sortOrder, List<String> items) {
    this.id = id;
    this.name = name;
    this.sortOrder = sortOrder;
    this.items = items;
  }

  public static class CreateRequest extends CoreBaseRequest {
    public CategoryDescription category;

    /**
     * Wraps the caller's CategoryDescription as it is, so any id it holds is sent too.
     */
    public static CreateRequest newInstance(CategoryDescription category) {
      CreateRequest request = new CreateRequest();
      request.category = category;
      return request;
    }
  }

  public static class UpdateRequest extends CoreBaseRequest {
    public CategoryDescription category;

    /**
     * Unlike CreateRequest, this takes the fields one by one and builds a new CategoryDescription,
     * id included.
     */
    public static UpdateRequest newInstance(String id, String name, Integer sortOrder, List<String> items) {
      UpdateRequest request = new UpdateRequest();
      request.category = new CategoryDescription(id, name, sortOrder, items);
      return request;
    }
  }

  /** Sets the category's items, in this order. */
  public static class UpdateItemsRequest extends CoreBaseRequest {
    public List<String> items;

    /**
     * Stores the caller's list itself, so later changes to that list show in the request.
     */
    public static UpdateItemsRequest newInstance(List<String> items) {
      UpdateItemsRequest request = new UpdateItemsRequest();
      request.items = items;
      return request;
    }
  }
}
