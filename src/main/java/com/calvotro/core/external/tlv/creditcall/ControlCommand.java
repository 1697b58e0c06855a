/*
 * Start and finish markers for a packet: the type byte is 'S' for START and 'F' for FINISH, and
 * any data given rides inside the frame that Command builds. Two shared instances answer with a
 * single byte. They override getBytes, so they never reach getTypeByte, and they report that they
 * expect no acknowledgement back.
 */
package com.calvotro.core.external.tlv.creditcall;

public class ControlCommand extends Command {

    public enum TYPE {
        START,
        FINISH
    }

    public static final Command ACK = new ControlCommand(null) {
        @Override
        public byte[] getBytes() {
            return new byte[]{Command.ACK};
        }
        @Override
        public boolean isExpectingAck() {
            return false;
        }
    };

    public static final Command NAK = new ControlCommand(null) {
        @Override
        public byte[] getBytes() {
            return new byte[]{Command.DLE};
        }
        @Override
        public boolean isExpectingAck() {
            return false;
        }
    };


    private final TYPE type;

    /**
     * Defaults to true; only the three-argument constructor changes it.
     */
    private boolean expectAck = true;

    public ControlCommand(TYPE type, byte[] data) {
        this.type = type;
        // When data is null it stays unset rather than being passed to setData.
        if (data != null) {
            setData(data);
        }
    }

    public ControlCommand(TYPE type, byte[] data, boolean expectAck) {
        this(type, data);
        this.expectAck = expectAck;
    }

    public ControlCommand(TYPE type) {
        this(type, null);
    }

    public TYPE getType() {
        return type;
    }

    public boolean isExpectingAck() {
        return expectAck;
    }

    @Override
    public byte getTypeByte() {
        if (type == null) {
            throw new RuntimeException("Command of unknown type");
        }
        return (type == TYPE.START) ? (byte)'S' : (byte)'F';
    }

}
