package com.calvotro.sdk;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The shared Jackson mapper for server bodies and stored properties. Unknown properties are skipped, since the
 * server's bodies carry more than the client classes hold.
 */
public class Json {

  public static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private Json() {
  }

  public static <T> T read(InputStream in, Class<T> type) throws IOException {
    return mapper.readValue(in, type);
  }

  public static void write(OutputStream out, Object value) throws IOException {
    mapper.writeValue(out, value);
  }
}
