package com.calvotro.stubs.devices;

import android.content.Context;
import android.content.Intent;

import com.calvotro.engine.msr.yj1.Yj1MsrService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the station's stripe reader, the "Yj1" MSR (stubs/devices, for the tests only; not part of the app),
 * behind the platform's yj1LoadKey call (PlatformServiceProvider hands it each command). It takes what the engine
 * writes: {@code <key>^id^key^signature^</key>} (it keeps the key id), {@code <prefix>p</prefix>} (keeps the
 * prefix) and the BIN whitelist {@code <bin>^list^signature^</bin>}; commands() lists them all. swipe() draws a card
 * through it: the platform broadcasts the card's data (Yj1MsrService.ACTION_CARD_DATA) with its tracks as given
 * (the stand-in holds no cipher), the name, the masked PAN and the expiry read from them, and the key id and prefix
 * the reader holds.
 */
public final class Yj1Msr {

  private static final Pattern KEY = Pattern.compile("<key>\\^([^^]+)\\^[^^]+\\^[^^]+\\^</key>");
  private static final Pattern PREFIX = Pattern.compile("<prefix>(.+)</prefix>");
  private static final Pattern TRACK2 = Pattern.compile(";([^=]+)=(\\d{4}).*");
  private static final Pattern TRACK1 = Pattern.compile("%B[^^]*\\^([^^]*)\\^.*");

  public volatile String keyId;
  public volatile String prefix;
  private final List<String> commands = new CopyOnWriteArrayList<>();

  public List<String> commands() {
    return commands;
  }

  /** Takes one command as the reader does; false for one it does not know. */
  public boolean write(String command) {
    commands.add(command);
    Matcher key = KEY.matcher(command);
    Matcher prefix = PREFIX.matcher(command);
    if (key.matches()) {
      keyId = key.group(1);
    } else if (prefix.matches()) {
      this.prefix = prefix.group(1);
    } else if (!command.startsWith("<bin>^") || !command.endsWith("^</bin>")) {
      return false;
    }
    return true;
  }

  /** A card drawn through the reader: its clear track 1 and track 2 (";PAN=YYMM...?"). */
  public void swipe(Context context, String track1, String track2) {
    Matcher t2 = TRACK2.matcher(track2);
    Matcher t1 = TRACK1.matcher(track1);
    Intent data = new Intent(Yj1MsrService.ACTION_CARD_DATA).putExtra("track1", track1).putExtra("track2", track2)
        .putExtra("key_id", keyId).putExtra("prefix", prefix);
    if (t1.matches()) {
      data.putExtra("name", t1.group(1));
    }
    if (t2.matches()) {
      String pan = t2.group(1);
      StringBuilder masked = new StringBuilder(pan.substring(0, 6));
      for (int i = 10; i < pan.length(); i++) {
        masked.append('*');
      }
      data.putExtra("mpan", masked.append(pan.substring(pan.length() - 4)).toString()).putExtra("expiry", t2.group(2));
    }
    context.sendBroadcast(data);
  }
}
