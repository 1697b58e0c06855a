/*
 * Lets Jackson embed JSONifiable objects as the text of their own JSON object, instead of treating
 * them as beans.
 */
package com.calvotro.core.serializer;

import com.calvotro.sdk.JSONifiable;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson serializer that writes JSONifiable objects as their raw JSON
 */
public class AvroSerializer extends StdSerializer<JSONifiable> {

  public AvroSerializer() {
    this(null);
  }

  protected AvroSerializer(Class<JSONifiable> cls) {
    super(cls);
  }

  @Override
  public void serialize(JSONifiable data, JsonGenerator gen, SerializerProvider provider)
      throws IOException {
    // writeRawValue inserts the text without escaping or checking, so it must already be valid
    // JSON; a null data or JSON object throws here.
    gen.writeRawValue(data.getJSONObject().toString());
  }
}
