/*
 * Wraps a ClientItem as the body of a create-item request; newInstance sets the item on a fresh
 * request.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.ClientItem;
import com.calvotro.core.CoreBaseRequest;

/**
 * New inventory item (/v2/merchant/{mid}/inventory/items).
 */
public class CreateItemRequest extends CoreBaseRequest {
  public ClientItem item;

  static public CreateItemRequest newInstance(ClientItem item) {
    CreateItemRequest request = new CreateItemRequest();
    request.item = item;
    return request;
  }
}
