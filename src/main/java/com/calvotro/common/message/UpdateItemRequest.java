/*
 * Wraps one changed inventory item in a request body; newInstance sets the item on a fresh request
 * and returns it.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.ClientItem;
import com.calvotro.core.CoreBaseRequest;

/**
 * Changed inventory item (/v2/merchant/{mid}/inventory/items/{itemId}).
 */
public class UpdateItemRequest extends CoreBaseRequest {
  public ClientItem item;

  static public UpdateItemRequest newInstance(ClientItem item) {
    UpdateItemRequest request = new UpdateItemRequest();
    request.item = item;
    return request;
  }
}
