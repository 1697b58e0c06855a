/*
 * Describes the wrapped object by walking its class and each superclass below Object. Each
 * instance field is listed as name=value, comma separated, inside the class's simple name and
 * braces.
 */
package com.calvotro.common2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Describes an object by its instance fields, found by reflection, subclass fields first:
 * "Task{id=1, uri=/v2/x}".
 */
public class ReflectiveToString {
  private final Object object;

  public ReflectiveToString(Object object) {
    this.object = object;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(object.getClass().getSimpleName()).append('{');
    boolean first = true;
    for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        // Static and synthetic fields are skipped, so only the object's own declared state is
        // shown.
        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
          continue;
        }
        // This lets private fields be read; a field that still can't be read shows as "?".
        field.setAccessible(true);
        Object value;
        try {
          value = field.get(object);
        } catch (IllegalAccessException e) {
          value = "?";
        }
        sb.append(first ? "" : ", ").append(field.getName()).append('=').append(value);
        first = false;
      }
    }
    return sb.append('}').toString();
  }
}
