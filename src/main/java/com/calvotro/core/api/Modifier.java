/*
 * Request bodies for creating and updating a modifier, each made by a static factory that wraps a
 * new Modifier in a CoreBaseRequest subclass. The create factory sets the caller's id, and the
 * update factory always leaves it null.
 */
package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

/**
 * A modifier as the server takes it; the update body carries no id, the URL names the modifier.
 */
public class Modifier {
  public String id;
  public String name;
  public Long price;
  public String alternateName;

  public Modifier() {
  }

  public Modifier(String id, String name, Long price, String alternateName) {
    this.id = id;
    this.name = name;
    this.price = price;
    this.alternateName = alternateName;
  }

  public static class CreateRequest extends CoreBaseRequest {
    public Modifier modifier;

    public static CreateRequest newInstance(String id, String name, Long price, String alternateName) {
      CreateRequest request = new CreateRequest();
      request.modifier = new Modifier(id, name, price, alternateName);
      return request;
    }
  }

  public static class UpdateRequest extends CoreBaseRequest {
    public Modifier modifier;

    /**
     * Takes no id, so the Modifier built here has a null id; for example, newInstance("Large",
     * 150L, null) sends only the name and the price.
     */
    public static UpdateRequest newInstance(String name, Long price, String alternateName) {
      UpdateRequest request = new UpdateRequest();
      request.modifier = new Modifier(null, name, price, alternateName);
      return request;
    }
  }
}
