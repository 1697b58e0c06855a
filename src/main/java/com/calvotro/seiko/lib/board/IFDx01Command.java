/*
 * Holds the byte sequences for printer commands and their parameter bytes, along with static
 * helpers that build complete commands from them. getCommand joins a command prefix and a
 * parameter array into one array. getCutAndFeedCommand, getCutCommand and getLineFeedCommand each
 * build a parameter array first and then pass it through getCommand. getParamRasterBitImagePrint
 * builds the five bytes that follow IMAGE_RASTER_BIT_PRINT.
 */
package com.calvotro.seiko.lib.board;

public class IFDx01Command {
    /**
     * These four mode values are plain bytes rather than arrays, so they fit the byte mode
     * argument of getParamRasterBitImagePrint directly.
     */
    public static final byte PARAM_IMAGE_RASTER_BIT_DPI_203x203 = 0;
    public static final byte PARAM_IMAGE_RASTER_BIT_DPI_203x101 = 1;
    public static final byte PARAM_IMAGE_RASTER_BIT_DPI_101x203 = 2;
    public static final byte PARAM_IMAGE_RASTER_BIT_DPI_101x101 = 3;
    // Print Control
    public static final byte[] PRINT_LINE_FEED = {0x0a};
    public static final byte[] PRINT_FEED_FORWARD = {0x1b, 0x4a, (byte) 0xff};
    public static final byte[] PRINT_FEED_BACKWARD = {0x1b, 0x6a};
    /**
     * This carries no count byte of its own; getLineFeedCommand appends one.
     */
    public static final byte[] PRINT_FEED_FORWARD_N = {0x1b, 0x64};
    public static final byte[] PRINT_PAGE_MODE_DATA = {0x1b, 0x0c};

    // Print Settings
    public static final byte[] LINE_SPACING_SET_1_6_INCH = {0x1b, 0x32};
    public static final byte[] LINE_SPACING_SET = {0x1b, 0x33};
    // Kanji
    public static final byte[] KANJI_MODE_CANCEL = {0x1c, 0x2e};
    public static final byte[] KANJI_SET_CODE_SYSTEM = {0x1c, 0x43};
    public static final byte[] PARAM_KANJI_CODE_SYSTEM_JIS = {0x00};
    // Character
    public static final byte[] CHARACTER_SET_FONT = {0x1b, 0x4d};
    public static final byte[] PARAM_CHARACTER_FONT_24_12 = {0x00};
    public static final byte[] PARAM_CHARACTER_FONT_16_8 = {0x01};
    public static final byte[] CHARACTER_SET_PRINT_BOLD = {0x1b, 0x45};
    public static final byte[] PARAM_BOLD_ENABLE = {0x01};
    public static final byte[] PARAM_BOLD_DISABLE = {0x00};
    public static final byte[] CHARACTER_SET_INTERNATIONAL = {0x1b, 0x52};
    public static final byte[] PARAM_INTERNATIONAL_USA = {0x00};
    public static final byte[] CHARACTER_SET_CODE_TABLE = {0x1b, 0x74};
    public static final byte[] PARAM_CHARACTER_CP1252 = {0x10};

    // Set Character position
    public static final byte[] CHAR_POS_SET_STANDARD_MODE = {0x1b, 0x53};
    public static final byte[] CHAR_POS_SET_PAGE_MODE = {0x1b, 0x4c};
    public static final byte[] CHAR_POS_SET_ALIGNMENT = {0x1b, 0x61};
    public static final byte[] PARAM_CHAR_POS_ALIGN_LEFT = {0x00};
    public static final byte[] PARAM_CHAR_POS_ALIGN_CENTER = {0x01};
    public static final byte[] PARAM_CHAR_POS_ALIGN_RIGHT = {0x02};

    // Image
    public static final byte[] IMAGE_SET_LSB_MSB = {0x12, 0x3d};
    public static final byte[] PARAM_IMAGE_SELECT_MSB = {0x01};
    /**
     * The five bytes produced by getParamRasterBitImagePrint are meant to follow this prefix.
     */
    public static final byte[] IMAGE_RASTER_BIT_PRINT = {0x1d, 0x76, 0x30};

    // Aux
    public static final byte[] AUX_INIT = {0x1b, 0x40};
    public static final byte[] AUX_HARDWARE_RESET = {0x12, 0x40};
    public static final byte[] AUX_TEST_PRINT = {0x12, 0x74};
    /**
     * getCutAndFeedCommand appends PARAM_PAPER_CUT_FULL_FEED or PARAM_PAPER_CUT_PARTIAL_FEED and
     * then one feed byte.
     */
    public static final byte[] AUX_PAPER_CUT = {0x1d, 0x56}; // paper cut command
    public static final byte[] PARAM_PAPER_CUT_FULL = {0x00};
    public static final byte[] PARAM_PAPER_CUT_PARTIAL = {0x01};
    public static final byte[] PARAM_PAPER_CUT_FULL_FEED = {0x41};
    public static final byte[] PARAM_PAPER_CUT_PARTIAL_FEED = {0x42};
    public static final byte[] AUX_SET_AUTO_STATUS = {0x1d, 0x61}; // auto status setting
    public static final byte[] PARAM_AUTO_STATUS_OFF = {0x00};
    public static final byte[] PARAM_AUTO_STATUS_ON = {0x1f};

    public static final byte[] AUX_SET_SWDIP = {0x12, 0x77}; // SW DIP setting
    public static final byte[] PARAM_SWDIP_AUTOCUTTER_ON = {0x01, 0x14, 0x01, 0x00};
    public static final byte[] AUX_GET_SWDIP_STATUS = {0x12, 0x6c, 0x00}; // SW DIP status request

    public static final byte[] OPEN_DRAWER = {0x1b, 0x70, 0x00, (byte) 0x79, 0x00};

    // Optional Printer Setting
    public static final byte[] AUX_SET_PRINT_DENSITY = {0x12, 0x7e};
    public static final byte[] AUX_SET_DYNAMIC_DIVISION_NUMBER_OF_DOTS = {0x12, 0x25};
    public static final byte[] PARAM_NUMBER_OF_DOTS_144 = {0x12};
    public static final byte[] PARAM_NUMBER_OF_DOTS_288 = {0x24};

    /**
     * Returns {mode, xL, xH, yL, yH}, where the width is converted from pixels to whole bytes and
     * each value is split into a low byte and a high byte. For example, w=385 and h=300 give 49
     * width bytes, so the result is {mode, 49, 0, 44, 1}.
     */
    public static byte[] getParamRasterBitImagePrint(byte mode, int w, int h) {
        byte[] param = new byte[5];
        param[0] = mode;
        int widthLength = w / 8;
        // Rounding up keeps the last few pixels of a width that is not a multiple of 8; with
        // w=385, the trailing 1 pixel needs a 49th byte.
        if (w % 8 != 0) {
            widthLength++;
        }
        int xL = widthLength % 256;
        int xH = widthLength / 256;
        // The low byte is widthLength % 256 and the high byte is widthLength / 256. Values above
        // 65535 lose their upper bits through the & 0xff mask.
        param[1] = (byte) (xL & 0xff);
        param[2] = (byte) (xH & 0xff);
        int yL = h % 256;
        int yH = h / 256;
        param[3] = (byte) (yL & 0xff);
        param[4] = (byte) (yH & 0xff);
        return param;
    }

    /**
     * A null command gives null. A null or empty param returns the command array itself, not a
     * copy. Otherwise the result is a new array with command followed by param, so {0x1b,0x64}
     * with {3} becomes {0x1b,0x64,3}.
     */
    public static byte[] getCommand(byte[] command, byte[] param) {
        if (command == null) {
            return null;
        }
        int paramLength = (param == null) ? 0 : param.length;
        if (paramLength > 0) {
            int commandLength = command.length;
            byte[] bytes = new byte[commandLength + paramLength];
            System.arraycopy(command, 0, bytes, 0, commandLength);
            System.arraycopy(param, 0, bytes, commandLength, paramLength);
            return bytes;
        } else {
            return command;
        }
    }

    public static byte[] getCutCommand(Command.CUT cut) {
        // Same as a cut with a feed count of 0.
        return getCutAndFeedCommand(cut, 0);
    }

    public static byte[] getCutAndFeedCommand(Command.CUT cut, int feed) {
        byte[] param = null;
        // The feed must fit in one unsigned byte. Values outside 0..255 become 0 rather than being
        // clamped to 255, so feed=300 sends 0.
        if (feed < 0 || feed > 255) {
            feed = 0;
        }
        // Any cut value other than FULL or PARTIAL, including null, leaves param null, and the
        // method then returns null. For example, FULL with feed 10 gives AUX_PAPER_CUT + {0x41,
        // 10}.
        if (cut == Command.CUT.FULL) {
            param = getCommand(IFDx01Command.PARAM_PAPER_CUT_FULL_FEED, new byte[]{(byte) feed});
        } else if (cut == Command.CUT.PARTIAL) {
            param = getCommand(IFDx01Command.PARAM_PAPER_CUT_PARTIAL_FEED, new byte[]{(byte) feed});
        }
        if (param != null) {
            return getCommand(IFDx01Command.AUX_PAPER_CUT, param);
        }
        return null;
    }

    public static byte[] getLineFeedCommand(int lines) {
        // As with the cut feed, counts outside 0..255 become 0. For example, lines=3 yields
        // {0x1b,0x64,3}.
        if (lines < 0 || lines > 255) {
            lines = 0;
        }
        return getCommand(IFDx01Command.PRINT_FEED_FORWARD_N, new byte[]{(byte) lines});
    }
}
