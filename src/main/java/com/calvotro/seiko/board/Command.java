/*
 * Option enums for font size, print mode, alignment and paper cut; CUT selects the cut in
 * IFDx01Command.
 */
package com.calvotro.seiko.board;

public class Command {
    public enum FONT {
        SIZE_24_12,
        SIZE_16_8,
    }

    public enum PRINT_MODE {
        STANDARD,
        PAGE,
    }

    public enum ALIGN {
        LEFT,
        CENTER,
        RIGHT,
    }

    public enum CUT {
        FULL,
        PARTIAL,
    }

}
