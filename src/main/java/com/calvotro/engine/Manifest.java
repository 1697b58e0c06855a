package com.calvotro.engine;

/**
 * Permission name strings used by the engine. Android matches permissions as exact strings, so
 * each value must equal the declared name.
 */
public final class Manifest {
  /**
   * The lowercase nested class follows the Android Manifest.permission convention, so references
   * read as Manifest.permission.NAME.
   */
  public static final class permission {
    /**
     * Permission to pop the cash drawer.
     * Value: "clover.permission.POP_CASH_DRAWER_NEW"
     */
    public static final String POP_CASH_DRAWER_NEW = "clover.permission.POP_CASH_DRAWER_NEW";

    /**
     * Permission to receive activity lifecycle events.
     * Value: "android.permission.RECEIVE_ACTIVITY_LIFECYCLE"
     */
    public static final String RECEIVE_ACTIVITY_LIFECYCLE = "android.permission.RECEIVE_ACTIVITY_LIFECYCLE";

    /**
     * Whether the devices accepts remote protocol commands.
     * Value: "com.calvotro.remote.protocol.usb.pos.SET_ENABLED"
     */
    public static final String SET_ENABLED = "com.calvotro.remote.protocol.usb.pos.SET_ENABLED";

    /**
     * Protect broadcast from remote protocol clients.
     * Value: "com.calvotro.remote.cloverdeviceserver.permission.BROADCAST"
     */
    public static final String BROADCAST = "com.calvotro.remote.cloverdeviceserver.permission.BROADCAST";

    /**
     * Protect remote terminal related responses from protocol clients.
     * Value: "com.calvotro.remote.terminal.permission.REMOTE_TERMINAL"
     */
    public static final String REMOTE_TERMINAL = "com.calvotro.remote.terminal.permission.REMOTE_TERMINAL";

    /**
     * Permission to receive the broadcast.
     * Value: "com.calvotro.permission.RECEIVE_CARD_SWIPED"
     */
    public static final String RECEIVE_CARD_SWIPED = "com.calvotro.permission.RECEIVE_CARD_SWIPED";

    /**
     * Permission to receive the card inserted broadcast.
     * Value: "com.calvotro.permission.RECEIVE_CARD_INSERTED"
     */
    public static final String RECEIVE_CARD_INSERTED = "com.calvotro.permission.RECEIVE_CARD_INSERTED";

    /**
     * Permission to support launching cardswipe activity
     * Value: "clover.permission.ACTION_PAY"
     */
    public static final String ACTION_PAY = "clover.permission.ACTION_PAY";

    /**
     * Permission for running diagnostics on sb.
     * Value: "com.calvotro.leafcutter.payments.permission.SB_DIAGNOSTICS"
     */
    public static final String SB_DIAGNOSTICS = "com.calvotro.leafcutter.payments.permission.SB_DIAGNOSTICS";
  }
}
