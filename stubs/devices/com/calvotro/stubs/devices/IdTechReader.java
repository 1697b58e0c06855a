package com.calvotro.stubs.devices;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the IDTech SecureMag card reader on USB (stubs/devices, for the tests only; not part of the app).
 * Its device is vendor 0x0ACD, product 0x2010, with one HID interface whose first endpoint is the interrupt IN
 * endpoint the swipes come on; open() gives a connection, as UsbHost's openDevice does. It keeps the key id
 * (11 characters) and the key prefix loaded into it. A command the host writes by HID set-report control
 * transfers (STX, command, ETX, LRC) is answered on the get-report transfers that follow, 8 bytes a time:
 * get key id (52 51) with ACK and the id, load key (46 2E) with ACK once it has taken the frame's key id and
 * prefix, a frame whose LRC is wrong or an unknown command with NACK; commands() lists what it was sent.
 * swipe() gives it a card: the record it then sends holds the masked tracks, each track's 256-byte block (the
 * track itself: the stand-in holds no cipher), each track's SHA-256, the key id and prefix it holds, and the
 * LRC. A read waits out its timeout when no card comes and fails at once on a closed connection.
 */
public final class IdTechReader {

  private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x15;

  public final UsbDevice device;
  public volatile String keyId;
  public volatile String prefix = "";
  private final BlockingQueue<byte[]> records = new LinkedBlockingQueue<>();
  private final List<String> commands = new CopyOnWriteArrayList<>();

  public IdTechReader(String deviceName, String keyId) {
    this.keyId = keyId;
    UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
    hid.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(new UsbInterface[] { hid });
    device = new UsbDevice.Builder(deviceName, 0x0ACD, 0x2010, 0, 0, 0, "ID TECH", "SecureMag", "1.00",
        new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return null;
          }
        });
  }

  /** The commands the host wrote, in hex, in order. */
  public List<String> commands() {
    return commands;
  }

  /** A card swiped: its masked tracks (null where the card has none), read well. */
  public void swipe(String maskedTrack1, String maskedTrack2) {
    int status = (maskedTrack1 != null ? 0x09 : 0) | (maskedTrack2 != null ? 0x12 : 0);
    records.add(record(maskedTrack1, maskedTrack2, status));
  }

  /** A card drawn so that the heads caught a signal on both tracks but decoded neither. */
  public void badSwipe() {
    records.add(record(null, null, 0x18));
  }

  public UsbDeviceConnection open() {
    return new Connection(device);
  }

  private byte[] record(String track1, String track2, int status) {
    byte[] t1 = ascii(track1);
    byte[] t2 = ascii(track2);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(0);
    body.write(status);
    body.write(t1.length);
    body.write(t2.length);
    body.write(0);
    body.write(t1, 0, t1.length);
    body.write(t2, 0, t2.length);
    for (byte[] track : Arrays.asList(t1, t2)) {
      if (track.length > 0) {
        body.write(Arrays.copyOf(track, 256), 0, 256);
      }
    }
    for (byte[] track : Arrays.asList(t1, t2)) {
      if (track.length > 0) {
        body.write(sha256(track), 0, 32);
      }
    }
    byte[] id = Arrays.copyOf(ascii(keyId), 11);
    body.write(id, 0, id.length);
    byte[] p = ascii(prefix);
    body.write(p.length);
    body.write(p, 0, p.length);
    byte[] payload = body.toByteArray();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(STX);
    out.write(payload.length & 0xff);
    out.write(payload.length >> 8);
    out.write(payload, 0, payload.length);
    out.write(lrc(payload, 0, payload.length));
    int sum = 0;
    for (byte b : payload) {
      sum += b;
    }
    out.write(sum);
    out.write(ETX);
    return out.toByteArray();
  }

  /** The reader's answer to one command frame. */
  private byte[] answer(byte[] frame) {
    StringBuilder hex = new StringBuilder();
    for (byte b : frame) {
      hex.append(String.format("%02X", b));
    }
    commands.add(hex.toString());
    int n = frame.length;
    if (n < 4 || frame[0] != STX || frame[n - 2] != ETX || lrc(frame, 0, n - 1) != frame[n - 1]) {
      return new byte[] { NACK };
    }
    if (frame[1] == 0x52 && frame[2] == 0x51) {
      byte[] id = ascii(keyId);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(ACK);
      out.write(STX);
      out.write(0x52);
      out.write(0x51);
      out.write(id.length);
      out.write(id, 0, id.length);
      out.write(ETX);
      byte[] reply = out.toByteArray();
      out.write(lrc(reply, 1, reply.length - 1));
      return out.toByteArray();
    }
    if (frame[1] == 0x46 && frame[2] == 0x2E && n > 6 + 11 + 1 + 32 + 2) {
      // ... key id (11), prefix length, prefix (32, zero-padded), ETX, LRC
      keyId = new String(frame, n - 2 - 32 - 1 - 11, 11, StandardCharsets.US_ASCII);
      String padded = new String(frame, n - 2 - 32, 32, StandardCharsets.US_ASCII);
      prefix = padded.indexOf(0) < 0 ? padded : padded.substring(0, padded.indexOf(0));
      return new byte[] { ACK };
    }
    return new byte[] { NACK };
  }

  private static byte lrc(byte[] bytes, int from, int to) {
    byte lrc = 0;
    for (int i = from; i < to; i++) {
      lrc ^= bytes[i];
    }
    return lrc;
  }

  private static byte[] ascii(String text) {
    return text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** One opening of the reader. */
  private final class Connection extends UsbDeviceConnection {
    private volatile boolean closed;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteArrayInputStream reply;

    Connection(UsbDevice device) {
      super(device);
    }

    @Override
    public boolean claimInterface(UsbInterface intf, boolean force) {
      return !closed;
    }

    @Override
    public boolean releaseInterface(UsbInterface intf) {
      return !closed;
    }

    @Override
    public void close() {
      closed = true;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      long end = System.currentTimeMillis() + timeout;
      try {
        while (!closed && System.currentTimeMillis() < end) {
          byte[] record = records.poll(Math.min(50, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
          if (record != null) {
            System.arraycopy(record, 0, buffer, 0, Math.min(length, record.length));
            return Math.min(length, record.length);
          }
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return -1;
    }

    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
        int length, int timeout) {
      if (closed) {
        return -1;
      }
      if (requestType == 0x21 && request == 0x09) {
        written.write(buffer, 0, length);
        return length;
      }
      if (requestType == 0xA1 && request == 0x01) {
        if (reply == null && written.size() > 0) {
          reply = new ByteArrayInputStream(answer(written.toByteArray()));
          written.reset();
        }
        int n = reply == null ? -1 : reply.read(buffer, 0, length);
        if (n <= 0) {
          reply = null;
          return 0;
        }
        return n;
      }
      return -1;
    }
  }
}
