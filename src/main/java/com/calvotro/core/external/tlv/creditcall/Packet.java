/*
 * A named packet of commands. The body holds commands built from EMV tags or turned back into
 * them. getCommands returns a copy of the body wrapped in START and FINISH control commands, each
 * carrying the bytes of the packet type's name. The stored list never holds those markers, so
 * toString and toEmvTags see only the body.
 */
package com.calvotro.core.external.tlv.creditcall;

import com.calvotro.core.external.tlv.clover.ByteUtils;
import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Packet {

    public static enum TYPE {
        AREQ,
        ACNF,
        AREV,
        ABDC,
        ARSP,
        ATST,
        ASET;

        /**
         * Compares against the raw bytes of each constant's name, so the input must spell it
         * exactly, such as "AREQ"; anything else gives null.
         */
        public static TYPE fromByteArray(byte[] bytes) {
            for(TYPE type : values()) {
                if (Arrays.equals(type.name().getBytes(), bytes)) {
                    return type;
                }
            }
            return null;
        }
    }

    public final TYPE type;
    public final List<Command> commands = new LinkedList<>();

    public Packet(TYPE type) {
        this.type = type;
    }

    public void addCommand(Command command) {
        commands.add(command);
    }

    public void fromEmvTags(Iterable<Tag> tags) {
        for(Tag emvTag : tags) {
            addCommand(TagCommand.fromEmvTag(emvTag));
        }
    }

    public Map<Type, Tag> toEmvTags() {
        Map<Type, Tag> tags = new HashMap<>();
        for(Command cmd : commands) {
            if (cmd instanceof TagCommand) {
                Tag tag = ((TagCommand) cmd).toEmvTag();
                if (tag != null) {
                    // The map is keyed by tag type, so a later command of the same type replaces
                    // an earlier one; non-TagCommand commands and tags of unknown type are left
                    // out.
                    tags.put(tag.type, tag);
                }
            }
        }
        return tags;
    }

    public List<Command> getCommands() {
        LinkedList<Command> cmds = new LinkedList<>(commands);
        cmds.addFirst(new ControlCommand(ControlCommand.TYPE.START, type.name().getBytes()));
        // The FINISH command of an ATST packet expects no ACK; for every other type it does.
        cmds.addLast(new ControlCommand(ControlCommand.TYPE.FINISH, type.name().getBytes(), (type != TYPE.ATST)));

        return cmds;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Packet: ").append(type.name()).append("\n");
        for(Command command : commands) {
            if (command.getData() != null) {
                b.append("\t").append(ByteUtils.byteArrayToHexString(command.getData())).append("\n");
            }
        }

        return b.toString();
    }
}
