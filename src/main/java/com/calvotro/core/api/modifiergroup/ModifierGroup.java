/*
 * Request bodies for a modifier group: CreateRequest wraps a new ModifierGroup, and LayoutRequest
 * sends the ids of the group's modifiers. The create factory takes only id, name and
 * showByDefault, so minRequired and maxAllowed always go out null from it.
 */
package com.calvotro.core.api.modifiergroup;

import com.calvotro.core.CoreBaseRequest;

import java.util.List;

/**
 * A modifier group as the server takes it.
 */
public class ModifierGroup {
  public String id;
  public String name;
  /**
   * Primitive, so it is false when the group is built with the no-argument constructor.
   */
  public boolean showByDefault;
  public Integer minRequired;
  public Integer maxAllowed;

  public ModifierGroup() {
  }

  public ModifierGroup(String id, String name, boolean showByDefault, Integer minRequired, Integer maxAllowed) {
    this.id = id;
    this.name = name;
    this.showByDefault = showByDefault;
    this.minRequired = minRequired;
    this.maxAllowed = maxAllowed;
  }

  public static class CreateRequest extends CoreBaseRequest {
    public ModifierGroup modifierGroup;

    public static CreateRequest newInstance(String id, String name, boolean showByDefault) {
      CreateRequest request = new CreateRequest();
      request.modifierGroup = new ModifierGroup(id, name, showByDefault, null, null);
      return request;
    }
  }

  /** The group's modifiers in display order. */
  public static class LayoutRequest extends CoreBaseRequest {
    public List<String> modifierIds;

    /**
     * Stores the caller's list itself; its order is the order sent.
     */
    public static LayoutRequest newInstance(List<String> modifierIds) {
      LayoutRequest request = new LayoutRequest();
      request.modifierIds = modifierIds;
      return request;
    }
  }
}
