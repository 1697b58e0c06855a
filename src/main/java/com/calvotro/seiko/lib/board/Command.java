/*
 * Option enums that callers pass to the board's font, print mode, alignment and cut methods.
 */
package com.calvotro.seiko.lib.board;

public class Command {
    public enum FONT{
        SIZE_24_12,
        SIZE_16_8
    }

    public enum PRINT_MODE{
        STANDARD,
        PAGE
    }

    public enum ALIGN{
        LEFT,
        CENTER,
        RIGHT
    }

    public enum CUT{
        FULL,
        PARTIAL
    }
}
