/*
 * Sorted string map that saves to and loads from key=value text, one entry per line, with each
 * newline inside a value written as a backslash followed by a newline so multi-line values survive
 * a round trip.
 */
package com.calvotro.common2.crash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataMap extends TreeMap<String, String> {

  public DataMap() {
  }

  public DataMap(String s) {
    this();
    Reader r = new StringReader(s);
    try {
      load(r);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void store(Writer out) throws IOException {
    for (String key : keySet()) {
      String value = get(key);
      // Null and empty values are both written as key= with nothing after, so after load both come
      // back as an empty string.
      if (value == null || value.length() == 0) {
        out.write(String.format("%s=\n", key));
      } else {
        // Escape newlines
        if (value.contains("\n")) {
          value = value.replace("\n", "\\\n");
        }
        out.write(String.format("%s=%s\n", key, value));
      }
    }
  }

  public void load(Reader in) throws IOException {
    BufferedReader reader = new BufferedReader(in);
    StringBuilder buffer = new StringBuilder();

    while (true) {
      String line = reader.readLine();
      if (line == null) {
        break;
      }

      buffer.append(line).append('\n');
    }

    String d = buffer.toString();
    // Each match is one entry: any number of lines ending in backslash-newline, then a final line;
    // e.g. "k=a\" newline "b" newline is one match, giving key k and value a, newline, b.
    Pattern p = Pattern.compile("(?:.*?\\\\\\n)*.*\\n");
    Matcher m = p.matcher(d);

    while (m.find()) {
      String[] parts = m.group(0).split("=", 2);
      if (parts.length == 1) {
        put(parts[0], null);
      } else if (parts.length == 2) {
        // Replace the escaped newlines
        String value = parts[1].replace("\\\n", "\n");
        // Remove the newline that is part of this line
        value = value.substring(0, value.length() - 1);
        put(parts[0], value);
      }
    }
  }

  @Override
  public String toString() {
    StringWriter writer = new StringWriter();
    try {
      store(new PrintWriter(writer));
    } catch (IOException e) {
      e.printStackTrace();
    }

    return writer.getBuffer().toString();
  }
}
