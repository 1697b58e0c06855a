/*
 * Drives a printer board by turning high-level calls into command bytes, sent through the base
 * class's executeCommand and port manager, and by decoding the byte replies that come back.
 * initBoard is meant to run first: it sends setup commands, selects character tables, writes the
 * SWDIP setting bytes and asks for automatic status. After that, 4-byte status replies that reach
 * processRead are turned into PrinterStatus lists for the registered listener. Bitmaps are
 * rotated, narrowed to the page width and split into row strips. Each strip is written
 * asynchronously as a raster header plus pixel data, and callers block until the port reports
 * everything sent. Page width and strip height are read once from the Printer at construction.
 */
package com.calvotro.seiko.lib.board;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.printer.BitmapUtils;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.seiko.lib.Utils;
import com.calvotro.seiko.lib.printer.OnPrinterStatusChangeListener;
import com.calvotro.seiko.lib.printer.Printer;
import com.calvotro.seiko.lib.printer.PrinterStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Concrete boards in this package extend this class and override only getVendorId and
 * getProductId.
 */
public abstract class IFDx01Board extends InterfaceBoard {

    /**
     * Bit masks tested against the second (error) byte of a 4-byte status reply; each set bit adds
     * one error PrinterStatus in parseStatus.
     */
    public static final int STATUS_ERROR_PAPER_JAM = 4;
    public static final int STATUS_ERROR_AUTO_CUTTER = 8;
    public static final int STATUS_ERROR_HEAD_VOLTAGE = 32;
    public static final int STATUS_ERROR_HEAD_TEMPERATURE = 64;

    // Status -> Unit Status
    public static final int STATUS_UNIT_MOTOR_DRIVER_WORK = 18;
    /**
     * These masks go through checkMask, which needs every bit of the mask to be set, so a
     * multi-bit value such as 18 (0x12) or 80 (0x50) is true only when all of its bits are on.
     */
    public static final int STATUS_UNIT_DRAWER_SENSOR_HIGH = 20;
    public static final int STATUS_UNIT_PAPER_FEED_BY_SWITCH_ON = 80;
    public static final int STATUS_UNIT_PLATEN_SENSOR_OPENED = 48;

    // Status -> Paper Sensor
    public static final int STATUS_PAPER_NEAR_END_SENSOR_NO_PAPER = 1;
    /**
     * Paper sensor masks apply to the third status byte: near-end and out-of-paper add
     * PAPER_NEAR_END and PAPER_OUT, while the mark sensor bit is only logged.
     */
    public static final int STATUS_PAPER_OUT_OF_PAPER_SENSOR_NO_PAPER = 4;
    public static final int STATUS_PAPER_MARK_SENSOR_YES = 64;

    // Status -> Presenter
    public static final int STATUS_PRESENTER_PAPER_SENSOR_HAVE_PAPER = 1;
    /**
     * Presenter masks apply to the fourth status byte and are only logged, never added to the
     * returned status list.
     */
    public static final int STATUS_PRESENTER_FEED_PAPER_ERROR = 4;
    public static final int STATUS_PRESENTER_PAPER_JAM_ERROR = 32;

    /**
     * Bits of the SWDIP1 setting byte; a DISABLE bit is set when the matching feature is off, so a
     * clear bit means enabled.
     */
    public static final int SWDIP1_FLAG_AUTO_CUTTER_DISABLE = 0x01;
    public static final int SWDIP1_FLAG_AUTO_LOADING_DISABLE = 0x08;
    public static final int SWDIP1_FLAG_PAPER_NEAR_END_DISABLE = 0x20;

    /**
     * The peripheral choice is a two-bit field in bits 1-2; DISABLE (0x06) contains both the
     * WINDER and DRAWER bits, which is why parseSwdip1 tests it first.
     */
    public static final int SWDIP1_FLAG_PERIPHERAL_PRESENTER = 0x00;
    public static final int SWDIP1_FLAG_PERIPHERAL_WINDER = 0x02;
    public static final int SWDIP1_FLAG_PERIPHERAL_DRAWER = 0x04;
    public static final int SWDIP1_FLAG_PERIPHERAL_DISABLE = 0x06;

    public static final int SWDIP1_FLAG_MARK_SENSOR_OPTION = 0x10;

    /**
     * SWDIP3 uses bit 0 for mark mode and bits 1-5 for a 5-bit paper index, so the PAPER values
     * below are indices that setSwdip3 shifts left by one. That is why they can share small
     * numbers with MARK_MODE_DISABLE without clashing.
     */
    public static final int SWDIP3_MARK_MODE_DISABLE = 0x01;
    public static final int SWDIP3_PAPER_TF50KS_E2D = 0x00;
    public static final int SWDIP3_PAPER_TP50KJ_R = 0x01;
    public static final int SWDIP3_PAPER_PROHIBIT = 0x02;
    public static final int SWDIP3_PAPER_PD160R_63 = 0x03;
    public static final int SWDIP3_PAPER_TL69KS_LH = 0x04;
    public static final int SWDIP3_PAPER_P220VBB_1 = 0x05;
    public static final int SWDIP3_PAPER_P300 = 0x06;
    public static final int SWDIP3_PAPER_P350 = 0x07;
    public static final int SWDIP3_PAPER_KIP370 = 0x08;
    public static final int SWDIP3_PAPER_KIP470 = 0x09;
    public static final int SWDIP3_PAPER_PD160R_N = 0x0A;
    public static final int SWDIP3_PAPER_AF50KS_E = 0x0B;
    public static final int SWDIP3_PAPER_ALPHA900_34 = 0x0C;
    public static final int SWDIP3_PAPER_AKT55F20 = 0x0D;
    public static final int SWDIP3_PAPER_F5041 = 0x0E;
    public static final int SWDIP3_PAPER_KF50 = 0x0F;
    public static final int SWDIP3_PAPER_AP50KS_D = 0x10;
    public static final int SWDIP3_PAPER_KPR440 = 0x11;
    public static final int SWDIP3_PAPER_AP50KS_FZ = 0x12;
    public static final int SWDIP3_PAPER_P5045 = 0x13;
    /**
     * Extracts the paper index after parseSwdip3 shifts the byte right by one; index 0x02 and
     * indices 0x14 to 0x1F have no name in getPaperName and yield null.
     */
    public static final int SWDIP3_PAPER_CLEAR_MASK = 0x1F;

    /**
     * Bits of the SWDIP5 setting byte, set by setSwdip5 when the matching feature is turned off.
     */
    public static final int SWDIP5_FLAG_AUTO_STATUS_RESPONSE_DISABLE = 0x01;
    public static final int SWDIP5_FLAG_PRINT_DATA_HANDLING_DISABLE = 0x02;
    public static final int SWDIP5_FLAG_PAPER_NEAR_END_SENSOR_ERROR_DISABLE = 0x08;
    public static final int SWDIP5_FLAG_INIT_PERFORMANCE_SELECT_AFTER_PAPER_SETTING_DISABLE = 0x10;

    /**
     * Kept for the cutter query in initBoard; width and strip height are copied once below as
     * ints, so later changes on the Printer are not seen.
     */
    private Printer mPrinter;
    /**
     * Maximum number of bitmap rows sent in one raster command.
     */
    private int mBitmapChunk;
    /**
     * The widest bitmap, in pixels, that is sent without scaling.
     */
    private int mPageWidth;

    public IFDx01Board(Printer printer) {
        super(printer);
        mPrinter = printer;
        mPageWidth = mPrinter.getPageWidth();
        mBitmapChunk = mPrinter.getBitmapChunk();
    }

    @Override
    public boolean initBoard() {
        boolean success = executeCommand(IFDx01Command.AUX_INIT, null);
        // Each step is chained with &&, so the first failed command skips every later chained
        // command.
        boolean done = success && executeCommand(IFDx01Command.IMAGE_SET_LSB_MSB, IFDx01Command.PARAM_IMAGE_SELECT_MSB);
        done = done && executeCommand(IFDx01Command.CHARACTER_SET_INTERNATIONAL, IFDx01Command.PARAM_INTERNATIONAL_USA);
        // The CP1252 code table chosen here matches the encoding that sendText uses, so the two
        // must change together.
        done = done && executeCommand(IFDx01Command.CHARACTER_SET_CODE_TABLE, IFDx01Command.PARAM_CHARACTER_CP1252);
        done = done && executeCommand(IFDx01Command.KANJI_SET_CODE_SYSTEM, IFDx01Command.PARAM_KANJI_CODE_SYSTEM_JIS);
        done = done && executeCommand(IFDx01Command.KANJI_MODE_CANCEL, null);

        boolean supportCutter = mPrinter.hasAutoCutter();
        // These three SWDIP writes are not chained and their results are not checked. With these
        // arguments, SWDIP1 = 0xC0|0x04|0x08|0x10 = 0xDC when a cutter is present (0xDD without
        // one), SWDIP3 = 0xC0|(0x09<<1)|0x01 = 0xD3, and SWDIP5 = 0xE4|0x08|0x10 = 0xFC.
        setSwdip1(supportCutter, SWDIP1_FLAG_PERIPHERAL_DRAWER, false, true, true);
        setSwdip3(false, SWDIP3_PAPER_KIP470);
        setSwdip5(true, true, false, false);

        done = done && executeCommand(IFDx01Command.AUX_SET_AUTO_STATUS, IFDx01Command.PARAM_AUTO_STATUS_ON);
        // The SWDIP status request is sent only when every chained command so far succeeded, and
        // its success becomes the returned result.
        if (done) {
            done = executeCommand(IFDx01Command.AUX_GET_SWDIP_STATUS, null);
        }
        // A test print is triggered by the vendor.print.test system property and does not affect
        // the returned result.
        if (SystemProperties.getBoolean("vendor.print.test", false)) {
            printTest();
        }
        return done;
    }

    @Override
    public boolean sendText(String data) {
        try {
            // Any write result of zero or more counts as success.
            byte[] textBuffer = data.getBytes("Cp1252");
            return getPortManager().write(textBuffer) >= 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean printBitmap(Bitmap bitmap) {
        // Chunking fails only for a null bitmap. On success the call blocks until the port reports
        // all queued data sent, because the strips are written asynchronously.
        boolean succeeded = chunkAndPrintFlippedBitmap(bitmap);
        if (!succeeded) {
            return false;
        }
        waitForDataSentFinished();
        return true;
    }

    private boolean chunkAndPrintFlippedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }

        // Enforce the bitmap orientation
        bitmap = BitmapUtils.rotate(bitmap, 180.0F);
        int imageHeight = bitmap.getHeight();
        int imageWidth = bitmap.getWidth();
        // Only the width is scaled down to mPageWidth and the height is kept, so an oversize image
        // is squeezed horizontally rather than shrunk in proportion; narrower images are left as
        // they are.
        if (imageWidth > mPageWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mPageWidth, imageHeight, true);
            imageWidth = bitmap.getWidth();
        }

        // Tall images are cut into strips of at most mBitmapChunk rows; for example, height 1000
        // with a chunk of 256 gives strips of 256, 256, 256 and 232 rows, sent in row order of the
        // rotated image.
        if (imageHeight > mBitmapChunk) {
            int chunk = 0;
            int block;
            while (chunk < imageHeight) {
                block = Math.min(mBitmapChunk, imageHeight - chunk);
                Bitmap myBitmapChunk = Bitmap.createBitmap(bitmap, 0, chunk, imageWidth, block);
                // Advancing by block rather than mBitmapChunk makes the last, shorter strip end
                // exactly at imageHeight.
                chunk += block;
                printBitmapChunk(myBitmapChunk);
            }
        } else {
            printBitmapChunk(bitmap);
        }
        // Returns true whenever a bitmap was given; the async writes in printBitmapChunk report no
        // result back here.
        return true;
    }

    @Override
    public boolean printBitmaps(PrinterBitmapProvider bitmaps) {
        // An empty provider returns false; otherwise the result is true, since per-bitmap results,
        // including false for a null entry, are not checked.
        if (!bitmaps.hasNext()) {
            return false;
        }
        while (bitmaps.hasNext()) {
            chunkAndPrintFlippedBitmap(bitmaps.next());
        }
        // The wait happens once, after all bitmaps are queued, not between them.
        waitForDataSentFinished();
        return true;
    }

    private void waitForDataSentFinished() {
        // Polls every 500 ms with no limit, so the calling thread stays blocked until
        // isDataSentFinished returns true.
        while (!getPortManager().isDataSentFinished()) {
            ALog.d(this, "Waiting for printer to finish all jobs...");
            SystemClock.sleep(500);
        }
    }

    /**
     * {@link #printBitmap}
     * {@link #printBitmaps}
     */
    private void printBitmapChunk(Bitmap bitmap) {
        long start = System.currentTimeMillis();
        // The header built below from this strip's width and height has to describe exactly these
        // raster bytes.
        byte[] rasterBmpData = Utils.getRasterBitImage(bitmap);
        byte m = (byte) 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Mode byte m is fixed at 0 and, together with width and height, forms the parameter block
        // of the raster print command.
        byte[] data = IFDx01Command.getParamRasterBitImagePrint(m, width, height);
        ALog.d(this, "Prepare bitmap chunk (monochrome, raster): %sms", Utils.stopTime(start));

        byte[] command = getCommand(IFDx01Command.IMAGE_RASTER_BIT_PRINT, data);
        // The command is queued before its pixel data because the raster bytes follow it as its
        // payload on the same port.
        getPortManager().writeAsync(command);
        getPortManager().writeAsync(rasterBmpData);
    }

    public void lineFeed() {
        executeCommand(IFDx01Command.PRINT_LINE_FEED, null);
    }

    public void lineFeed(int line) {
        // Uses the single-argument executeCommand because getLineFeedCommand already builds the
        // full byte sequence including the line count.
        executeCommand(IFDx01Command.getLineFeedCommand(line));
    }

    public void setLineSpacing() {
        executeCommand(IFDx01Command.LINE_SPACING_SET_1_6_INCH, null);
    }

    public void setLineSpacing(int dots) {
        // Spacing is sent as one unsigned byte, so only 0 to 255 dots are accepted; other values
        // return without sending anything.
        if (dots < 0 || dots > 255) {
            return;
        }
        executeCommand(IFDx01Command.LINE_SPACING_SET, new byte[]{(byte) dots});
    }

    public void setCharacterFont(Command.FONT font) {
        // A null font matches neither case and sends nothing.
        byte[] option = null;
        if (font == Command.FONT.SIZE_16_8) {
            option = IFDx01Command.PARAM_CHARACTER_FONT_16_8;
        } else if (font == Command.FONT.SIZE_24_12) {
            option = IFDx01Command.PARAM_CHARACTER_FONT_24_12;
        }
        if (option != null) {
            executeCommand(IFDx01Command.CHARACTER_SET_FONT, option);
        }
    }

    public void setBold(boolean enable) {
        byte[] option = IFDx01Command.PARAM_BOLD_DISABLE;
        if (enable) {
            option = IFDx01Command.PARAM_BOLD_ENABLE;
        }
        executeCommand(IFDx01Command.CHARACTER_SET_PRINT_BOLD, option);
    }

    /**
     * Takes any Enum, so null or a value from another enum yields null, and setAlignment then
     * sends nothing.
     */
    private byte[] getAlignment(Enum align) {
        byte[] option = null;
        if (align == Command.ALIGN.LEFT) {
            option = IFDx01Command.PARAM_CHAR_POS_ALIGN_LEFT;
        } else if (align == Command.ALIGN.CENTER) {
            option = IFDx01Command.PARAM_CHAR_POS_ALIGN_CENTER;
        } else if (align == Command.ALIGN.RIGHT) {
            option = IFDx01Command.PARAM_CHAR_POS_ALIGN_RIGHT;
        }
        return option;
    }

    public void setAlignment(Command.ALIGN align) {
        byte[] option = getAlignment(align);
        if (option != null) {
            executeCommand(IFDx01Command.CHAR_POS_SET_ALIGNMENT, option);
        }
    }

    public void setPrintMode(Command.PRINT_MODE printMode) {
        // A null mode matches neither branch and sends nothing.
        if (printMode == Command.PRINT_MODE.STANDARD) {
            executeCommand(IFDx01Command.CHAR_POS_SET_STANDARD_MODE, null);
        } else if (printMode == Command.PRINT_MODE.PAGE) {
            executeCommand(IFDx01Command.CHAR_POS_SET_PAGE_MODE, null);
        }
    }

    public void cutPaper(Command.CUT paperCut) {
        byte[] command = IFDx01Command.getCutCommand(paperCut);
        // A null or empty command from getCutCommand means nothing is sent.
        if (command != null && command.length > 0) {
            executeCommand(command, null);
        }
    }

    /**
     * Builds the SWDIP1 byte from 0xC0 plus the peripheral field and sends it as {1, flags, 1, 0},
     * with the leading byte matching the switch number as in the other setters; hardware is
     * expected to be one of the SWDIP1_FLAG_PERIPHERAL values.
     */
    public void setSwdip1(boolean supportCutter, int hardware, boolean supportAutoLoading, boolean supportMarkSensor, boolean supportPaperNearEnd) {
        int flags = 0xC0 | hardware;
        // The cutter, auto loading and near-end arguments work inversely (bit set when false), but
        // the mark sensor option works directly (bit set when true).
        if (!supportCutter) {
            flags |= SWDIP1_FLAG_AUTO_CUTTER_DISABLE;
        }
        if (!supportAutoLoading) {
            flags |= SWDIP1_FLAG_AUTO_LOADING_DISABLE;
        }
        if (supportMarkSensor) {
            flags |= SWDIP1_FLAG_MARK_SENSOR_OPTION;
        }
        if (!supportPaperNearEnd) {
            flags |= SWDIP1_FLAG_PAPER_NEAR_END_DISABLE;
        }
        byte[] data = new byte[]{1, (byte) flags, 1, 0};
        executeCommand(IFDx01Command.AUX_SET_SWDIP, data);
    }

    public void setSwdip3(boolean isMarkModeEnabled, int positionOfThermalPaper) {
        // Shift binds tighter than |, so the paper index lands in bits 1-5: index 0x09 gives
        // 0xC0|0x12 = 0xD2, or 0xD3 with mark mode off.
        int flag = 0xC0 | positionOfThermalPaper << 1;
        if (!isMarkModeEnabled) {
            flag |= SWDIP3_MARK_MODE_DISABLE;
        }
        byte[] data = new byte[]{3, (byte) flag, 1, 0};
        executeCommand(IFDx01Command.AUX_SET_SWDIP, data);
    }

    /**
     * parseSwdip2 reads 0xF4 back as fixed division with 72, since bit 0 and the 0x02 and 0x08
     * bits are all clear.
     */
    public void setSwdip2() {
        //Head Drive: Fixed division
        //Division method: 72
        byte[] data = new byte[]{2, (byte) 0xF4, 1, 0};
        executeCommand(IFDx01Command.AUX_SET_SWDIP, data);
    }

    public void setSwdip5(boolean enableAutoStateResponse, boolean enablePrintDataHandling, boolean enableErrorPaperNearEndSensor, boolean enableInitPerformanceSelectedAfterPaperSetting) {
        // Starts from 0xE4 and only adds disable bits; initBoard's (true, true, false, false)
        // gives 0xE4|0x08|0x10 = 0xFC.
        int flag = 0xE4;

        if (!enableAutoStateResponse) {
            flag |= SWDIP5_FLAG_AUTO_STATUS_RESPONSE_DISABLE;
        }

        if (!enablePrintDataHandling) {
            flag |= SWDIP5_FLAG_PRINT_DATA_HANDLING_DISABLE;
        }

        if (!enableErrorPaperNearEndSensor) {
            flag |= SWDIP5_FLAG_PAPER_NEAR_END_SENSOR_ERROR_DISABLE;
        }

        if (!enableInitPerformanceSelectedAfterPaperSetting) {
            flag |= SWDIP5_FLAG_INIT_PERFORMANCE_SELECT_AFTER_PAPER_SETTING_DISABLE;
        }

        byte[] data = new byte[]{5, (byte) flag, 1, 0};
        executeCommand(IFDx01Command.AUX_SET_SWDIP, data);
    }

    public void printTest() {
        executeCommand(IFDx01Command.AUX_TEST_PRINT);
    }

    /**
     * Only an 80-byte reply is decoded; any other length yields an empty array and prints nothing.
     * Each output value joins two input bytes as nibbles, with the high nibble from the second
     * byte, so only the first 20 of the 80 bytes are read. Bytes 0x4 and 0xC give 0xC4, which is
     * stored sign-extended as -60. Any bits above 0x0F in the low byte would be ORed into the
     * result.
     */
    public int[] parseSwdipStatus(byte[] data) {
        int[] dataStatus;
        if (data.length == 80) {
            dataStatus = new int[10];
            int count = 0;
            for (int i = 0; i < dataStatus.length; i++) {
                dataStatus[i] = (byte) (data[count + 1] << 4) | data[count];
                count += 2;
            }
            // Only the first five of the ten values are printed, each cast back to a byte for its
            // parse method.
            parseSwdip1((byte) dataStatus[0]);
            parseSwdip2((byte) dataStatus[1]);
            parseSwdip3((byte) dataStatus[2]);
            parseSwdip4((byte) dataStatus[3]);
            parseSwdip5((byte) dataStatus[4]);
        } else {
            dataStatus = new int[0];
        }
        return dataStatus;
    }

    /**
     * Prints to standard output rather than the logger; each feature is reported as enabled when
     * its DISABLE bit is clear.
     */
    public void parseSwdip1(byte data) {
        System.out.println("parse swdip1: " + data);
        String result;
        boolean flag = !checkMask(data, SWDIP1_FLAG_AUTO_CUTTER_DISABLE);
        System.out.println("1.1 Autocutter: " + flag);

        // DISABLE (0x06) is tested first because checkMask would also match DRAWER (0x04) and
        // WINDER (0x02) on it; PRESENTER is 0x00, so it is the fallback.
        if (checkMask(data, SWDIP1_FLAG_PERIPHERAL_DISABLE)) {
            result = "disable";
        } else if (checkMask(data, SWDIP1_FLAG_PERIPHERAL_DRAWER)) {
            result = "drawer";
        } else if (checkMask(data, SWDIP1_FLAG_PERIPHERAL_WINDER)) {
            result = "winder";
        } else {
            result = "presenter";
        }
        System.out.println("Peripheral: " + result);

        flag = !checkMask(data, SWDIP1_FLAG_AUTO_LOADING_DISABLE);
        System.out.println("Auto loading: " + flag);

        if (checkMask(data, SWDIP1_FLAG_MARK_SENSOR_OPTION)) {
            result = "option sensor";
        } else {
            result = "paper sensor";
        }
        System.out.println("Mark Sensor: " + result);

        flag = !checkMask(data, SWDIP1_FLAG_PAPER_NEAR_END_DISABLE);
        System.out.println("Paper near end: " + flag);
    }

    public void parseSwdip2(byte data) {
        String result;

        if ((data & 0x01) == 0x01) {
            result = "Dynamic division";
        } else {
            result = "Fixed division";
        }
        System.out.println("2.1 Head drive: " + result);

        // Any byte with bit 1 set reports 144; 288 needs 0x08 with bit 1 clear, and 72 is the
        // result when both are clear.
        if (checkMask(data, 0x02) || checkMask(data, 0x06)) {
            result = "144";
        } else if (checkMask(data, 0x08)) {
            result = "288";
        } else {
            result = "72";
        }
        System.out.println("2.2-3 Division method: " + result);
    }

    public void parseSwdip3(byte data) {

        boolean flag = !checkMask(data, SWDIP3_MARK_MODE_DISABLE);
        System.out.println("3.1 Mark mode: " + flag);

        String result = null;
        // The 0x1F mask drops the sign-extended bits: 0xD3 (-45) >> 1 is -23, and -23 & 0x1F is
        // 0x09, the index setSwdip3 wrote in initBoard.
        int value = (data >> 1) & SWDIP3_PAPER_CLEAR_MASK;
        result = getPaperName(value);
        System.out.println("3.2-6 Thermal paper: " + result);
    }

    public void parseSwdip4(byte data) {
        // The whole byte is printed as a signed number, with no decoding.
        System.out.println("4. Printing density: " + data);
    }

    public void parseSwdip5(byte data) {
        boolean flag = !checkMask(data, SWDIP5_FLAG_AUTO_STATUS_RESPONSE_DISABLE);
        System.out.println("5.1 Automatic status response: " + flag);

        flag = !checkMask(data, SWDIP5_FLAG_PRINT_DATA_HANDLING_DISABLE);
        System.out.println("5.2 Print data handling: " + flag);

        flag = !checkMask(data, SWDIP5_FLAG_PAPER_NEAR_END_SENSOR_ERROR_DISABLE);
        System.out.println("5.4 Paper near end sensor error: " + flag);

        flag = !checkMask(data, SWDIP5_FLAG_INIT_PERFORMANCE_SELECT_AFTER_PAPER_SETTING_DISABLE);
        System.out.println("5.5 Init performance after paper setting: " + flag);
    }

    /**
     * Expects exactly four bytes ordered unit, error, paper sensor, presenter; any other length
     * returns a list holding only NO_STATUS. Otherwise the list always starts with DOOR_OPEN or
     * DOOR_CLOSED from the platen bit, followed by any errors and then the paper warnings, in that
     * order.
     */
    public ArrayList<PrinterStatus> parseStatus(byte[] data) {
        ArrayList<PrinterStatus> statuses = new ArrayList<>();
        if (data.length != 4) {
            statuses.add(PrinterStatus.NO_STATUS);
            return statuses;
        }

        byte value = data[0];
        // The motor, drawer and paper-feed bits are only logged.
        boolean motorDriverWork = checkMask(value, STATUS_UNIT_MOTOR_DRIVER_WORK);
        boolean drawerSensor = checkMask(value, STATUS_UNIT_DRAWER_SENSOR_HIGH);
        boolean paperFeedOn = checkMask(value, STATUS_UNIT_PAPER_FEED_BY_SWITCH_ON);
        boolean platenSensorOpen = checkMask(value, STATUS_UNIT_PLATEN_SENSOR_OPENED);
        statuses.add(platenSensorOpen ? PrinterStatus.DOOR_OPEN : PrinterStatus.DOOR_CLOSED);
        ALog.d(this, "PRINTER UNIT INFORMATION: ");
        ALog.d(this, "Motor work: %s", motorDriverWork);
        ALog.d(this, "Drawer sensor high: %s", drawerSensor);
        ALog.d(this, "Platen sensor opened: %s", platenSensorOpen);
        ALog.d(this, "Paper feed by the switch: %s", paperFeedOn);

        ALog.d(this, "ERROR INFORMATION:");
        value = data[1];
        // A zero error byte skips all four error checks.
        if (value == 0) {
            ALog.d(this, "No Error");
        } else {
            boolean errPaperJam = checkMask(value, STATUS_ERROR_PAPER_JAM);
            if (errPaperJam) {
                statuses.add(PrinterStatus.PAPER_JAM_ERROR);
            }
            boolean errAutoCutter = checkMask(value, STATUS_ERROR_AUTO_CUTTER);
            if (errAutoCutter) {
                statuses.add(PrinterStatus.AUTO_CUTTER_ERROR);
            }
            boolean errHeadVoltage = checkMask(value, STATUS_ERROR_HEAD_VOLTAGE);
            if (errHeadVoltage) {
                statuses.add(PrinterStatus.HEAD_VOLTAGE_ERROR);
            }
            boolean errHeadTemperature = checkMask(value, STATUS_ERROR_HEAD_TEMPERATURE);
            if (errHeadTemperature) {
                statuses.add(PrinterStatus.HEAD_TEMPERATURE_ERROR);
            }
            ALog.d(this, "Error paper jam: %s", errPaperJam);
            ALog.d(this, "Error auto cutter: %s", errAutoCutter);
            ALog.d(this, "Error head voltage: %s", errHeadVoltage);
            ALog.d(this, "Error head temperature: %s", errHeadTemperature);
        }

        value = data[2];
        boolean paperNearEnd = checkMask(value, STATUS_PAPER_NEAR_END_SENSOR_NO_PAPER);
        if (paperNearEnd) {
            statuses.add(PrinterStatus.PAPER_NEAR_END);
        }
        boolean paperOut = checkMask(value, STATUS_PAPER_OUT_OF_PAPER_SENSOR_NO_PAPER);
        if (paperOut) {
            statuses.add(PrinterStatus.PAPER_OUT);
        }
        boolean paperMarkYes = checkMask(value, STATUS_PAPER_MARK_SENSOR_YES);
        ALog.d(this, "PAPER SENSOR INFORMATION:");
        ALog.d(this, "Paper near end: %s", paperNearEnd);
        ALog.d(this, "Out of paper: %s", paperOut);
        ALog.d(this, "Mark sensor yes: %s", paperMarkYes);

        value = data[3];
        ALog.d(this, "PRESENTER INFORMATION:");
        // The presenter byte feeds only logging; zero is logged as no paper and no errors.
        if (value == 0) {
            ALog.d(this, "Presenter: no paper");
            ALog.d(this, "Presenter: feed paper error - no");
            ALog.d(this, "Presenter: paper jam error - no");
        } else {
            boolean presentePaperSenser = checkMask(value, STATUS_PRESENTER_PAPER_SENSOR_HAVE_PAPER);
            boolean errPresenterFeedPaper = checkMask(value, STATUS_PRESENTER_FEED_PAPER_ERROR);
            boolean errPresenterPaperJam = checkMask(value, STATUS_PRESENTER_PAPER_JAM_ERROR);
            ALog.d(this, "Presenter no paper: %s", !presentePaperSenser);
            ALog.d(this, "Presenter feed paper error: %s", errPresenterFeedPaper);
            ALog.d(this, "Presenter paper jam error: %s", errPresenterPaperJam);
        }
        return statuses;
    }

    @Override
    public boolean processRead(byte[] data) {
        // A null read is rejected. A 4-byte reply is parsed only when a listener is set, because
        // parseStatus is called just to feed it.
        if (data == null) {
            return false;
        }
        int read = data.length;
        if (read == 4) {
            OnPrinterStatusChangeListener listener = getOnPrinterStatusChangeListener();
            if (listener != null) {
                ALog.d(this, "[read] status: %s %s", read, Arrays.toString(data));
                listener.onPrinterStatusChange(parseStatus(data));
            }
        } else if (read != 80) {
            // Anything other than a status (4 bytes) or SWDIP status (80 bytes) is not handled
            return false;
        }
        // An 80-byte reply reaches here as well and returns true without being decoded in this
        // method.
        return true;
    }

    /**
     * True only when every bit of flag is set in value, so a zero flag always matches and
     * multi-bit flags need all of their bits.
     */
    private boolean checkMask(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * Maps a 5-bit SWDIP3 paper index back to its constant's name; index 0x02 and unassigned
     * values return null, which parseSwdip3 prints as "null".
     */
    private String getPaperName(int value) {
        switch (value) {
            case SWDIP3_PAPER_TF50KS_E2D:
                return "TF50KS_E2D";
            case SWDIP3_PAPER_TP50KJ_R:
                return "TP50KJ_R";
            case SWDIP3_PAPER_PD160R_63:
                return "PD160R_63";
            case SWDIP3_PAPER_TL69KS_LH:
                return "TL69KS_LH";
            case SWDIP3_PAPER_P220VBB_1:
                return "P220VBB_1";
            case SWDIP3_PAPER_P300:
                return "P300";
            case SWDIP3_PAPER_P350:
                return "P350";
            case SWDIP3_PAPER_KIP370:
                return "KIP370";
            case SWDIP3_PAPER_KIP470:
                return "KIP470";
            case SWDIP3_PAPER_PD160R_N:
                return "PD160R_N";
            case SWDIP3_PAPER_AF50KS_E:
                return "AF50KS_E";
            case SWDIP3_PAPER_ALPHA900_34:
                return "ALPHA900_34";
            case SWDIP3_PAPER_AKT55F20:
                return "AKT55F20";
            case SWDIP3_PAPER_F5041:
                return "F5041";
            case SWDIP3_PAPER_KF50:
                return "KF50";
            case SWDIP3_PAPER_AP50KS_D:
                return "AP50KS_D";
            case SWDIP3_PAPER_KPR440:
                return "KPR440";
            case SWDIP3_PAPER_AP50KS_FZ:
                return "AP50KS_FZ";
            case SWDIP3_PAPER_P5045:
                return "P5045";
            default:
                return null;
        }
    }
}
