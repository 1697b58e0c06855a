/*
 * Byte sequences for the printer's command set, plus helpers that build complete commands by
 * appending parameter bytes to a command prefix. Names pair up: a command constant is sent with
 * one of its PARAM_ constants or with computed bytes, joined by getCommand. The cut, feed and
 * raster helpers check or encode their numbers and return ready-to-send arrays.
 */
package com.calvotro.seiko.board;

public class IFDx01Command {
    /*
     * Print Command
     */
    public final static byte[] PRINT_LINE_FEED                  = {0x0A};
    public final static byte[] PRINT_FEED_FORWARD               = {0x1B, 0x4A, (byte)0xFF};
    public final static byte[] PRINT_FEED_BACKWARD              = {0x1B, 0x6A};
    /**
     * Needs one count byte appended; getLineFeedCommand builds it.
     */
    public final static byte[] PRINT_FEED_FORWARD_N             = {0x1B, 0x64};
    public final static byte[] PRINT_PAGE_MODE_DATA             = {0x1B, 0x0C};
    public final static byte[] LINE_SPACING_SET_1_6_INCH        = {0x1B, 0x32};
    public final static byte[] LINE_SPACING_SET                 = {0x1B, 0x33};
    public final static byte[] KANJI_MODE_CANCEL                = {0x1C, 0x2E};
    public final static byte[] KANJI_SET_CODE_SYSTEM            = {0x1C, 0x43};
    /**
     * PARAM_ arrays are appended after their matching command through getCommand.
     */
    public final static byte[] PARAM_KANJI_CODE_SYSTEM_JIS      = {0x00};
    public final static byte[] CHARACTER_SET_FONT               = {0x1B, 0x4D};
    public final static byte[] PARAM_CHARACTER_FONT_24_12       = {0x00};
    public final static byte[] PARAM_CHARACTER_FONT_16_8        = {0x01};
    public final static byte[] CHARACTER_SET_PRINT_BOLD         = {0x1B, 0x45};
    public final static byte[] PARAM_BOLD_ENABLE                = {0x01};
    public final static byte[] PARAM_BOLD_DISABLE               = {0x00};
    public final static byte[] CHARACTER_SET_INTERNATIONAL      = {0x1B, 0x52};
    public final static byte[] PARAM_INTERNATIONAL_USA          = {0x00};
    public final static byte[] CHARACTER_SET_CODE_TABLE         = {0x1B, 0x74};
    public final static byte[] PARAM_CHARACTER_CP1252           = {0x10};
    public final static byte[] CHAR_POS_SET_STANDARD_MODE       = {0x1B, 0x53};
    public final static byte[] CHAR_POS_SET_PAGE_MODE           = {0x1B, 0x4C};
    public final static byte[] CHAR_POS_SET_ALIGNMENT           = {0x1B, 0x61};
    public final static byte[] PARAM_CHAR_POS_ALIGN_LEFT        = {0x00};
    public final static byte[] PARAM_CHAR_POS_ALIGN_CENTER      = {0x01};
    public final static byte[] PARAM_CHAR_POS_ALIGN_RIGHT       = {0x02};

    /*
     * Image and Emphasis Command
     */
    public final static byte[] IMAGE_SET_LSB_MSB                = {0x12, 0x3D};
    public final static byte[] PARAM_IMAGE_SELECT_MSB           = {0x01};
    /**
     * Followed by the five bytes built by getParamRasterBitImagePrint.
     */
    public final static byte[] IMAGE_RASTER_BIT_PRINT           = {0x1D, 0x76, 0x30};

    /**
     * Single bytes rather than arrays, passed as the mode argument of getParamRasterBitImagePrint.
     */
    public final static byte PARAM_IMAGE_RASTER_BIT_DPI_203x203 = (byte) 0x00;
    public final static byte PARAM_IMAGE_RASTER_BIT_DPI_203x101 = (byte) 0x01;
    public final static byte PARAM_IMAGE_RASTER_BIT_DPI_101x203 = (byte) 0x02;
    public final static byte PARAM_IMAGE_RASTER_BIT_DPI_101x101 = (byte) 0x03;

    /*
     * Auxiliary Operation Command
     */
    public final static byte[] AUX_INIT                         = {0x1B, 0x40};
    public final static byte[] AUX_HARDWARE_RESET               = {0x12, 0x40};
    public final static byte[] AUX_TEST_PRINT                   = {0x12, 0x74};
    /**
     * Takes one of the PARAM_PAPER_CUT_ values; the two _FEED variants also need a feed-length
     * byte, which getCutAndFeedCommand adds.
     */
    public final static byte[] AUX_PAPER_CUT                    = {0x1D, 0x56};
    public final static byte[] PARAM_PAPER_CUT_FULL             = {0x00};        // full cut
    public final static byte[] PARAM_PAPER_CUT_PARTIAL          = {0x01};        // partial cut
    public final static byte[] PARAM_PAPER_CUT_FULL_FEED        = {0x41};        // feed and full cut
    public final static byte[] PARAM_PAPER_CUT_PARTIAL_FEED     = {0x42};        // feed and partial cut
    public final static byte[] AUX_SET_AUTO_STATUS              = {0x1D, 0x61};
    public final static byte[] PARAM_AUTO_STATUS_OFF            = {0x00};        // disable auto status back
    public final static byte[] PARAM_AUTO_STATUS_ON             = {0x1F};        // enable auto status back
    // Autocutter
    public final static byte[] AUX_SET_SWDIP                    = {0x12, 0x77};
    /**
     * A multi-byte parameter sent whole after AUX_SET_SWDIP.
     */
    public final static byte[] PARAM_SWDIP_AUTOCUTTER_ON        = {0x01, 0x14, 0x01, 0x00};
    public final static byte[] AUX_GET_SWDIP_STATUS             = {0x12, 0x6C, 0x00};
    /**
     * A complete command that needs no parameter.
     */
    public final static byte[] OPEN_DRAWER                      = {0x1B, 0x70, 0x00, 0x79, 0x00};
    // Print density setting
    public final static byte[] AUX_SET_PRINT_DENSITY            = {0x12, 0x7E};
    // Dynamic division number of dots
    public final static byte[] AUX_SET_DYNAMIC_DIVISION_NUMBER_OF_DOTS  = {0x12, 0x25};
    public final static byte[] PARAM_NUMBER_OF_DOTS_144                 = {0x12};
    public final static byte[] PARAM_NUMBER_OF_DOTS_288                 = {0x24};

    /**
     * Call this function to obtain the parameter bytes to send after IMAGE_RASTER_BIT_PRINT when printing bitmap data.
     *
     * @param mode       printing mode.<br/>
     *                   0(PARAM_IMAGE_RASTER_BIT_DPI_203x203)<br/>
     *                   1(PARAM_IMAGE_RASTER_BIT_DPI_203x101)<br/>
     *                   2(PARAM_IMAGE_RASTER_BIT_DPI_101x203)<br/>
     *                   3(PARAM_IMAGE_RASTER_BIT_DPI_101x101)<br/>
     *
     * @param width  image width in dots
     * @param height image height in dots
     * @return parameter bytes: mode, xL, xH, yL, yH
     */
    public static byte[] getParamRasterBitImagePrint(byte mode, int width, int height) {
        // Layout is mode, then width in bytes and height in dots, each as a low-byte-first 16-bit
        // pair.
        byte[] res = new byte[5];

        int path = 0;
        res[path++] = mode;

        // bytes per row, rounded up
        int xx2 = width / 8;
        // Width is rounded up to whole bytes because each byte carries eight dots.
        int remainder = width % 8;
        if (remainder != 0) {
            xx2++;
        }
        // Example: width 576 gives 72 bytes, so xL=72 and xH=0; height 300 gives yL=44 and yH=1,
        // making {mode, 72, 0, 44, 1}.
        int xx2L = xx2 % 0x100;
        int xx2H = xx2 / 0x100;
        res[path++] = (byte) (xx2L & 0x000000FF);
        res[path++] = (byte) (xx2H & 0x000000FF);

        // number of rows
        int yy = height;

        // Heights of 65536 or more wrap, since the high byte is masked to eight bits.
        int yyL = yy % 0x100;
        int yyH = yy / 0x100;
        res[path++] = (byte) (yyL & 0x000000FF);
        res[path++] = (byte) (yyH & 0x000000FF);

        return res;
    }

    /**
     * Creates an executable command (byte array) from a prefix sequence and a parameter
     *
     * @param buf binary data. recommend to use a prepared command constant
     * @param parameter binary data. recommend to use a prepared parameter constant
     * @return a byte array
     */
    public static byte[] getCommand(byte buf[], byte[] parameter) {
        // A null prefix gives null. A null or empty parameter returns buf itself rather than a
        // copy, so the result may be a shared constant that must not be modified; otherwise a new
        // array holds the prefix then the parameter.
        byte[] result = null;
        do {
            if (buf == null) {
                result = null;
                break;
            }

            int parameterLen = (parameter == null) ? 0 : parameter.length;
            if (parameterLen > 0) {
                int bufLen = buf.length;
                result = new byte[bufLen + parameterLen];
                System.arraycopy(buf, 0, result, 0, bufLen);
                System.arraycopy(parameter, 0, result, bufLen, parameterLen);
            } else {
                result = buf;
            }
        } while(false);
        return result;
    }

    public static byte[] getCutCommand(Command.CUT cutType) {
        // Uses the feed-and-cut form with zero feed, not the plain PARAM_PAPER_CUT_FULL or
        // _PARTIAL values.
        return getCutAndFeedCommand(cutType, 0);
    }

    public static byte[] getCutAndFeedCommand(Command.CUT cutType, int lengthAtLineSpacing) {
        byte[] result = null;

        do {
            // Counts outside one unsigned byte are replaced by 0, not clamped: 300 becomes 0 while
            // 255 passes through.
            if (lengthAtLineSpacing < 0 || lengthAtLineSpacing > 255) {
                lengthAtLineSpacing = 0;
            }

            byte[] argument = null;
            // The argument is the cut parameter followed by the feed byte; a null cutType leaves
            // it null, so the method returns null.
            if (cutType == Command.CUT.FULL) {
                // execute feeding lengthAtLineSpacing dots, then fully cut paper.
                argument = IFDx01Command.getCommand(IFDx01Command.PARAM_PAPER_CUT_FULL_FEED, new byte[]{(byte)lengthAtLineSpacing});
            } else if (cutType == Command.CUT.PARTIAL) {
                // execute feeding lengthAtLineSpacing dots, then partially cut paper.
                argument = IFDx01Command.getCommand(IFDx01Command.PARAM_PAPER_CUT_PARTIAL_FEED, new byte[]{(byte)lengthAtLineSpacing});
            }

            if (argument != null) {
                // Final layout is AUX_PAPER_CUT, cut parameter, feed count: four bytes in all.
                result = IFDx01Command.getCommand(IFDx01Command.AUX_PAPER_CUT, argument);
            } else {
                result = null;
            }
        } while(false);
        return result;
    }

    public static byte[] getLineFeedCommand(int nLines) {
        // Same range rule as the cut helper: negative or over-255 counts become 0, which still
        // produces a command.
        int lineRange = (nLines < 0 || nLines > 255) ? 0 : nLines;
        byte[] command = IFDx01Command.getCommand(IFDx01Command.PRINT_FEED_FORWARD_N, new byte[]{(byte)lineRange});
        return command;
    }
}
