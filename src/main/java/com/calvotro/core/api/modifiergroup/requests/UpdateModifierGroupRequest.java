/*
 * Request body updating a modifier group; createInstance wraps a ModifierGroup the caller built,
 * so minRequired and maxAllowed can be set here, unlike in the create factory.
 */
package com.calvotro.core.api.modifiergroup.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.modifiergroup.ModifierGroup;

public class UpdateModifierGroupRequest extends CoreBaseRequest {
  public ModifierGroup modifierGroup;

  public static UpdateModifierGroupRequest createInstance(ModifierGroup modifierGroup) {
    UpdateModifierGroupRequest request = new UpdateModifierGroupRequest();
    request.modifierGroup = modifierGroup;
    return request;
  }
}
