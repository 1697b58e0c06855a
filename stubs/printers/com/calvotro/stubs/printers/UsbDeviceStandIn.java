package com.calvotro.stubs.printers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB devices at the engine's connection to them (tests only; not part of the
 * app): a Robolectric shadow of UsbDeviceConnection, in place of Robolectric's own, for the tests
 * that name it in {@code @Config(shadows)}. Each device (by its name) keeps what the engine sends
 * it: its control transfers (the HID cash drawer's pop) and the bytes written to its bulk OUT
 * endpoint, and whether the engine closed its connection. A device that the engine switches to automatic status (the Seiko printer's interface
 * board, command GS a) answers on its bulk IN endpoint with its 4-byte status, then again each
 * time the test changes it (setStatus); a read with nothing to answer times out.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn {

  private static final byte[] AUTO_STATUS = {0x1d, 0x61};

  /** The devices whose connection the engine closed, in order. */
  public static final List<String> closed = new CopyOnWriteArrayList<>();
  /** Each device's control transfers, as "requestType request value index [bytes]". */
  public static final ConcurrentHashMap<String, List<String>> controls = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, ByteArrayOutputStream> sent = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, byte[]> statuses = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, BlockingQueue<byte[]>> replies = new ConcurrentHashMap<>();

  @RealObject
  private UsbDeviceConnection connection;

  /** Forgets every device's traffic (a test's devices start afresh). */
  public static void reset() {
    closed.clear();
    controls.clear();
    sent.clear();
    statuses.clear();
    replies.clear();
  }

  /** What the engine wrote to the device's bulk OUT endpoint so far. */
  public static byte[] sent(String device) {
    ByteArrayOutputStream bytes = sent.get(device);
    return bytes == null ? new byte[0] : bytes.toByteArray();
  }

  /** Sets the device's status, which it reports once automatic status is on. */
  public static void setStatus(String device, byte[] status) {
    statuses.put(device, status);
    if (autoStatus(device)) {
      replies(device).offer(status);
    }
  }

  @Implementation
  protected boolean claimInterface(UsbInterface intf, boolean force) {
    return true;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface intf) {
    return true;
  }

  @Implementation
  protected void close() {
    closed.add(device());
  }

  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    controls.computeIfAbsent(device(), d -> new CopyOnWriteArrayList<>()).add(requestType + " " + request + " " + value + " " + index
        + " " + Arrays.toString(buffer == null ? new byte[0] : Arrays.copyOf(buffer, length)));
    return length;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    String device = device();
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      boolean wasOn = autoStatus(device);
      ByteArrayOutputStream bytes = sent.computeIfAbsent(device, d -> new ByteArrayOutputStream());
      synchronized (bytes) {
        bytes.write(buffer, offset, length);
      }
      if (!wasOn && autoStatus(device)) {
        replies(device).offer(statuses.getOrDefault(device, new byte[4]));
      }
      return length;
    }
    try {
      byte[] reply = replies(device).poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
      if (reply == null) {
        return -1;
      }
      System.arraycopy(reply, 0, buffer, offset, reply.length);
      return reply.length;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  private String device() {
    UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
    return device.getDeviceName();
  }

  private static BlockingQueue<byte[]> replies(String device) {
    return replies.computeIfAbsent(device, d -> new LinkedBlockingQueue<>());
  }

  private static boolean autoStatus(String device) {
    byte[] bytes = sent(device);
    for (int i = 0; i + 1 < bytes.length; i++) {
      if (bytes[i] == AUTO_STATUS[0] && bytes[i + 1] == AUTO_STATUS[1]) {
        return true;
      }
    }
    return false;
  }
}
