package com.calvotro.common2.crash.collector;

import android.content.Context;

import com.calvotro.common2.crash.DataMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Captures the recent system log as text under the single key LOGCAT by running the logcat command
 * and reading its output.
 */
public class LogcatCollector extends Collector {

  private String fetch(Context context) {
    List<String> cmd = new ArrayList<String>();
    // -d dumps the log and exits instead of streaming, -t 1000 keeps only the last 1000 lines, and
    // -v time prefixes each with a timestamp.
    cmd.add("logcat");
    cmd.add("-d");
    cmd.add("-t");
    cmd.add("1000");
    cmd.add("-v");
    cmd.add("time");

    BufferedReader in = null;
    StringBuilder buffer = new StringBuilder();
    Process process = null;

    try {
      process = new ProcessBuilder().command(cmd).redirectErrorStream(false).start();
      in = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024 * 4);

      String line = null;
      String prefix = "";
      while ((line = in.readLine()) != null) {
        // The separator goes before every line but the first, so the text has no trailing newline.
        buffer.append(prefix).append(line);
        prefix = "\n";
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ioe){}
      }

      if (process != null) {
        // The process is destroyed even after a read error, and whatever lines were read before it
        // are still returned.
        process.destroy();
      }
    }
    return buffer.toString();
  }

  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();

    data.put("LOGCAT", fetch(context));

    return data;
  }
}
