/*
 * Jackson serializer that writes any JSONifiable by taking the string form of its own JSON object
 * and placing it in the output as is, bypassing Jackson's field-by-field handling.
 */
package com.calvotro.core.util;

import com.calvotro.sdk.JSONifiable;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class AvroSerializer extends StdSerializer<JSONifiable> {

    public AvroSerializer() {
        this(null);
    }

    protected AvroSerializer(Class<JSONifiable> t) {
        super(t);
    }

    @Override
    public void serialize(JSONifiable value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        String jsonStr = value.getJSONObject().toString();
        // writeRawValue inserts the text without escaping or validation, so getJSONObject must
        // already produce valid JSON.
        jgen.writeRawValue(jsonStr);
    }
}
