package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

import java.util.Map;

/**
 * Changed merchant properties (/cos/v1/merchant/properties), by property name.
 */
public class SetPropertiesRequest extends CoreBaseRequest {
  public Map<String, Object> properties;
}
