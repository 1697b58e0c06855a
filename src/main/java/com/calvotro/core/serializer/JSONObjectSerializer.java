/*
 * Lets Jackson embed an org.json JSONObject as its own serialized text instead of inspecting it as
 * a bean.
 */
package com.calvotro.core.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Jackson serializer that writes JSONObjects as their raw JSON
 */
public class JSONObjectSerializer extends StdSerializer<JSONObject> {

  public JSONObjectSerializer() {
    this(null);
  }

  protected JSONObjectSerializer(Class<JSONObject> cls) {
    super(cls);
  }

  @Override
  public void serialize(JSONObject data, JsonGenerator gen, SerializerProvider provider)
      throws IOException {
    // The toString output goes in verbatim with no escaping or checking; a null data throws a
    // NullPointerException.
    gen.writeRawValue(data.toString());
  }
}
