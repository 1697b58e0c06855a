/*
 * Drives a receipt printer board by turning setup, text, bitmap, formatting and paper-cut requests
 * into IFDx01Command byte sequences, which it sends through executeCommand or writes straight to
 * getPortManager(). It also decodes the two reply lengths the printer sends back: 4-byte status
 * frames and 80-byte switch-setting dumps. initBoard sets the character table and switch banks,
 * and the Cp1252 text path depends on that table. Bitmap printing rotates and slices images,
 * queues each slice asynchronously, then blocks until the port reports that all data has been
 * sent. processRead routes incoming frames, and only 4-byte frames reach parseStatus and the
 * registered listener.
 */
package com.calvotro.seiko.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.services.ReceiptPrinterPlugins.BitmapUtils;
import com.calvotro.engine.services.ReceiptPrinterPlugins.PrinterBitmapProvider;
import com.calvotro.seiko.Utils;
import com.calvotro.seiko.printer.OnPrinterStatusChangeListener;
import com.calvotro.seiko.printer.Printer;
import com.calvotro.seiko.printer.PrinterStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class IFDx01Board extends InterfaceBoard {
  /**
   * Kept from the constructor so later calls can query the printer's capabilities.
   */
  private Printer mPrinter;
  /**
   * Read once in the constructor; chunkAndPrintFlippedBitmap scales any wider bitmap down to this
   * width.
   */
  private int mPageWidth;
  /**
   * Maximum rows sent in one raster command, also read once in the constructor; taller bitmaps are
   * split into slices of this height.
   */
  private int mBitmapChunk;

  public IFDx01Board(Printer printer) {
    super(printer);
    this.mPrinter = printer;
    this.mPageWidth = mPrinter.getPageWidth();
    this.mBitmapChunk = mPrinter.getBitmapChunk();
  }

  @Override
  public boolean initBoard() {
    // Because each step is chained with &&, the first failing command skips every later
    // executeCommand in the chain, so a false result means setup stopped partway.
    boolean result = true;

    // AUX_INIT is sent first, so the character and image settings that follow are applied after
    // it.
    result = result && executeCommand(IFDx01Command.AUX_INIT, null);
    result = result && executeCommand(IFDx01Command.IMAGE_SET_LSB_MSB, IFDx01Command.PARAM_IMAGE_SELECT_MSB);
    result = result && executeCommand(IFDx01Command.CHARACTER_SET_INTERNATIONAL, IFDx01Command.PARAM_INTERNATIONAL_USA);
    result = result && executeCommand(IFDx01Command.CHARACTER_SET_CODE_TABLE, IFDx01Command.PARAM_CHARACTER_CP1252);
    result = result && executeCommand(IFDx01Command.KANJI_SET_CODE_SYSTEM, IFDx01Command.PARAM_KANJI_CODE_SYSTEM_JIS);
    result = result && executeCommand(IFDx01Command.KANJI_MODE_CANCEL, null);

    // The setSwdip calls run even after a failure and their outcome is not part of the result.
    // With an auto cutter this call packs 0xC0|0x04|0x08|0x10 = 0xDC, and without one it packs
    // 0xDD.
    setSwdip1(mPrinter.hasAutoCutter(), SWDIP1_FLAG_PERIPHERAL_DRAWER, false, true, true);
    setSwdip3(false, SWDIP3_PAPER_KIP470);
    setSwdip5(true, true, false, false);

    // Auto status is switched on before the switch dump is requested; the dump comes back as an
    // 80-byte frame, which processRead accepts.
    result = result && executeCommand(IFDx01Command.AUX_SET_AUTO_STATUS, IFDx01Command.PARAM_AUTO_STATUS_ON);
    result = result && executeCommand(IFDx01Command.AUX_GET_SWDIP_STATUS, null);
    return result;
  }

  @Override
  public boolean sendText(String text) {
    boolean result = false;
    try {
      // Text is encoded as Cp1252 to match the code table parameter sent in initBoard; a write
      // count of zero or more counts as success.
      result = getPortManager().write(text.getBytes("Cp1252")) >= 0;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override
  public boolean printBitmap(Bitmap bitmap) {
    // The wait below runs only when a bitmap was actually sent; a null bitmap returns false
    // without blocking.
    boolean result = chunkAndPrintFlippedBitmap(bitmap);

    if (result) {
      waitForDataSentFinished();
    }

    return result;
  }

  /**
   * Returns true for any non-null bitmap, because the slices are only queued and no write outcome
   * is checked.
   */
  private boolean chunkAndPrintFlippedBitmap(Bitmap bitmap) {
    boolean result = false;

    if (bitmap != null) {
      // Rotate bitmap 180 degrees
      bitmap = BitmapUtils.rotate(bitmap, 180F);

      final int height = bitmap.getHeight();
      int width = bitmap.getWidth();

      // Make sure the bitmap width does not exceed the page width
      if (width > mPageWidth) {
        // Only the width is scaled and the height is kept, so the aspect ratio changes; a 640×300
        // image on a 576-wide page becomes 576×300.
        bitmap = Bitmap.createScaledBitmap(bitmap, mPageWidth, height, true);
        width = bitmap.getWidth();
      }

      // Break the image into chunks if the image is too large for one print command
      if (height > mBitmapChunk) {
        // Slices are cut from the top of the rotated image; with height 1000 and a chunk of 256
        // the slices are 256, 256, 256 and 232 rows.
        int heightY = 0;
        while (heightY < height) {
          int heightCut = Math.min(mBitmapChunk, height - heightY);

          Bitmap chunk = Bitmap.createBitmap(bitmap, 0, heightY, width, heightCut);
          heightY += heightCut;

          // Send bitmap chunk
          printBitmapChunk(chunk);
        }
      } else {
        // Send entire bitmap (it is within chunk limits)
        printBitmapChunk(bitmap);
      }

      // A bitmap no taller than mBitmapChunk goes out as one command.
      result = true;
    }

    return result;
  }

  @Override
  public boolean printBitmapFiles(Context context, PrinterBitmapProvider source) {
    boolean result = true;

    // Returns false only when the provider is empty; results of the individual bitmaps are
    // ignored.
    if (!source.hasNext()) {
      result = false;
    } else {
      while (source.hasNext()) {
        // Each bitmap is only queued here; the single wait after the loop covers all of them.
        chunkAndPrintFlippedBitmap(source.next());
      }
      waitForDataSentFinished();
    }

    return result;
  }

  private void waitForDataSentFinished() {
    // Polls every 500 ms until the port manager reports that all queued data has gone out,
    // blocking the calling thread meanwhile.
    while (!getPortManager().isDataSentFinished()) {
      ALog.d(this, "Waiting for printer to finish all jobs...");
      SystemClock.sleep(500L);
    }
  }

  /**
   * The bitmap image chunk that we will print.
   * The image height depends on what the printer supports.
   *
   * @param imageMono - the image, in monochrome
   */
  private void printBitmapChunk(Bitmap imageMono) {
    long startTime = System.currentTimeMillis();

    // 1. Build raster data and the print width, height parameters
    byte[] rasterRowPixels = Utils.getRasterBitImage(imageMono);
    // The width and height go into the command header, so they must describe the same bitmap that
    // produced rasterRowPixels.
    byte[] paramBitImg = IFDx01Command.getParamRasterBitImagePrint((byte) 0, imageMono.getWidth(), imageMono.getHeight());

    ALog.d(this, "Prepare bitmap chunk (monochrome, raster): %sms", Utils.stopTime(startTime));

    // 2. Print raster bit image
    byte[] command = getCommand(IFDx01Command.IMAGE_RASTER_BIT_PRINT, paramBitImg);
    // The header is queued before the pixel data, so the printer reads the size before the rows;
    // reversing these two writes would send the pixels without their header.
    getPortManager().writeAsync(command);
    getPortManager().writeAsync(rasterRowPixels);
  }


  public void lineFeed() {
    executeCommand(IFDx01Command.PRINT_LINE_FEED, null);
  }

  public void lineFeed(int n) {
    // The line-feed bytes are built whole by IFDx01Command, so the one-argument executeCommand is
    // used with no separate parameter.
    final byte[] command = IFDx01Command.getLineFeedCommand(n);
    executeCommand(command);
  }

  public void setLineSpacing() {
    executeCommand(IFDx01Command.LINE_SPACING_SET_1_6_INCH, null);
  }

  public void setLineSpacing(int n) {
    // Values outside 0–255 are dropped without sending anything, because the spacing must fit in
    // one unsigned parameter byte.
    if (!(n < 0 || n > 255)) {
      byte[] param = {(byte) n};
      executeCommand(IFDx01Command.LINE_SPACING_SET, param);
    }
  }

  public void setCharacterFont(Command.FONT font) {
    final byte[] paramFont;
    // Only the two listed font sizes map to a parameter; any other value, including null, sends no
    // command.
    if (font == Command.FONT.SIZE_16_8) {
      paramFont = IFDx01Command.PARAM_CHARACTER_FONT_16_8;
    } else if (font == Command.FONT.SIZE_24_12) {
      paramFont = IFDx01Command.PARAM_CHARACTER_FONT_24_12;
    } else {
      paramFont = null;
    }
    if (paramFont != null) {
      executeCommand(IFDx01Command.CHARACTER_SET_FONT, paramFont);
    }
  }

  public void setBold(boolean isBold) {
    final byte[] paramBold = isBold ? IFDx01Command.PARAM_BOLD_ENABLE : IFDx01Command.PARAM_BOLD_DISABLE;
    executeCommand(IFDx01Command.CHARACTER_SET_PRINT_BOLD, paramBold);
  }

  public void setPrintMode(Command.PRINT_MODE printMode) {
    // Modes other than STANDARD and PAGE send nothing.
    if (printMode == Command.PRINT_MODE.STANDARD) {
      executeCommand(IFDx01Command.CHAR_POS_SET_STANDARD_MODE, null);
    } else if (printMode == Command.PRINT_MODE.PAGE) {
      executeCommand(IFDx01Command.CHAR_POS_SET_PAGE_MODE, null);
    }
  }

  public void setAlignment(Command.ALIGN align) {
    final byte[] paramAlignment = getAlignment(align);
    // getAlignment returns null for any value other than LEFT, CENTER or RIGHT, and then no
    // command is sent.
    if (paramAlignment != null) {
      executeCommand(IFDx01Command.CHAR_POS_SET_ALIGNMENT, paramAlignment);
    }
  }

  private byte[] getAlignment(Enum<Command.ALIGN> align) {
    byte[] align_byte = null;
    if (align == Command.ALIGN.LEFT) {
      align_byte = IFDx01Command.PARAM_CHAR_POS_ALIGN_LEFT;
    } else if (align == Command.ALIGN.CENTER) {
      align_byte = IFDx01Command.PARAM_CHAR_POS_ALIGN_CENTER;
    } else if (align == Command.ALIGN.RIGHT) {
      align_byte = IFDx01Command.PARAM_CHAR_POS_ALIGN_RIGHT;
    }
    return align_byte;
  }

  public void cutPaper(Command.CUT cutType) {
    // A null or empty cut sequence means the cut type has no command, so nothing is written.
    final byte[] cutCommand = IFDx01Command.getCutCommand(cutType);
    if (cutCommand != null && cutCommand.length > 0) {
      executeCommand(cutCommand, null);
    }
  }


  /**
   * Set the SW-DIP1 settings for the Printer.
   * Peripheral Device needs to be one of SWDIP1_FLAG_PERIPHERAL_*.
   *
   * @param isEnabledAutoCutter          - true if you have an auto cutter installed (cuts paper automatically), false otherwise
   * @param encodePeripheralDisablePrint - the bottom tray device installed (winder, drawer, disable, presenter)
   * @param enabledAutoLoading           - if paper is automatically loaded into printer
   * @param isPaperOptionSensor          - true to use the option sensor as mark sensor
   * @param enablePaperNearEnd           - if printer will notify if almost out of paper
   */
  public void setSwdip1(
      boolean isEnabledAutoCutter,
      int encodePeripheralDisablePrint,
      boolean enabledAutoLoading,
      boolean isPaperOptionSensor,
      boolean enablePaperNearEnd
  ) {
    // Each option sets a bit when its feature is off; for example, a drawer with no cutter, auto
    // loading off, option sensor and near-end on gives 0xC0|0x04|0x01|0x08|0x10 = 0xDD.
    int paramSm1 = 0xC0;
    // The peripheral code is ORed in unchanged, so it should be one of the
    // SWDIP1_FLAG_PERIPHERAL_* values, which all fall within bits 0x06.
    paramSm1 = paramSm1 | encodePeripheralDisablePrint;
    if (!isEnabledAutoCutter) {
      paramSm1 = paramSm1 | 0x01;
    }
    if (!enabledAutoLoading) {
      paramSm1 = paramSm1 | 0x08;
    }
    if (isPaperOptionSensor) {
      paramSm1 = paramSm1 | 0x10;
    }
    if (!enablePaperNearEnd) {
      paramSm1 = paramSm1 | 0x20;
    }
    // The leading byte matches this method's switch number (1), just as setSwdip3 and setSwdip5
    // send 3 and 5.
    byte[] param = {0x01, (byte) (paramSm1), 0x01, 0x00};
    executeCommand(IFDx01Command.AUX_SET_SWDIP, param);
  }

  /**
   * Set the SW-DIP 3.
   */
  public void setSwdip3(
      boolean isMarkModeEnabled,
      int encodedPaper
  ) {
    int paramSm1 = 0xC0;
    if (!isMarkModeEnabled) {
      paramSm1 = paramSm1 | 0x01;
    }
    // The paper code is shifted above the mark-mode bit into bits 1–5; for KIP470 (0x09) with mark
    // mode off, 0xC0|0x01|0x12 = 0xD3. Codes above 0x1F would reach into the 0xC0 bits.
    paramSm1 = paramSm1 | (encodedPaper << 1);
    byte[] param = {0x03, (byte) (paramSm1), 0x01, 0x00};
    executeCommand(IFDx01Command.AUX_SET_SWDIP, param);
  }

  public void setSwdip5(
      boolean enableAutoStatus,
      boolean enablePrintDataError,
      boolean enablePaperNearEndError,
      boolean enableInitPerformance
  ) {
    // initBoard passes (true, true, false, false), which adds 0x08 and 0x10 to give 0xFC.
    int paramSm1 = 0xE4;
    if (!enableAutoStatus) {
      paramSm1 = paramSm1 | 0x01;
    }
    if (!enablePrintDataError) {
      paramSm1 = paramSm1 | 0x02;
    }
    if (!enablePaperNearEndError) {
      paramSm1 = paramSm1 | 0x08;
    }
    if (!enableInitPerformance) {
      paramSm1 = paramSm1 | 0x10;
    }
    final byte[] param = {0x05, (byte) (paramSm1), 0x01, 0x00};
    executeCommand(IFDx01Command.AUX_SET_SWDIP, param);
  }

  public int[] parseSwdipStatus(byte[] buffer) {
    int[] swdip;
    // Any length other than 80 returns an empty array and nothing is logged.
    if (buffer.length != 80) {
      swdip = new int[0];
    } else {
      swdip = new int[10];
      for (int i = 0; i < 10; i++) {
        // Only the first 20 bytes are used, as ten pairs in which the odd byte is the high nibble
        // and the even byte the low nibble; bytes 0x0D and 0x0C give (byte)0xD0|0x0C, which reads
        // back as 0xDC once cast to byte.
        swdip[i] = ((byte) (buffer[1 + 2 * i] << 4)) | (buffer[2 * i]);
      }
      // Only the first five decoded values are printed; the array holds all ten.
      parseSwdip1((byte) swdip[0]);
      parseSwdip2((byte) swdip[1]);
      parseSwdip3((byte) swdip[2]);
      parseSwdip4((byte) swdip[3]);
      parseSwdip5((byte) swdip[4]);
    }
    return swdip;
  }

  public void parseSwdip1(byte swd) {
    System.out.println("parse swdip1: " + swd);
    // checkMask needs every bit of the mask to be set, which matters for the multi-bit masks used
    // below.
    boolean isAutoCutter = !checkMask(swd, SWDIP1_FLAG_AUTO_CUTTER_DISABLE);
    System.out.println("1.1 Autocutter: " + isAutoCutter);
    // DISABLE (0x06) is tested first because it contains both the drawer and winder bits; testing
    // it later would report 0x06 as a drawer.
    if (checkMask(swd, SWDIP1_FLAG_PERIPHERAL_DISABLE)) {
      System.out.println("Peripheral: disable");
    } else if (checkMask(swd, SWDIP1_FLAG_PERIPHERAL_DRAWER)) {
      System.out.println("Peripheral: drawer");
    } else if (checkMask(swd, SWDIP1_FLAG_PERIPHERAL_WINDER)) {
      System.out.println("Peripheral: winder");
    } else {
      // Reached when neither bit 0x02 nor bit 0x04 is set, which is the PERIPHERAL_PRESENTER code
      // 0x00.
      System.out.println("Peripheral: presenter");
    }
    boolean isAutoLoading = !checkMask(swd, SWDIP1_FLAG_AUTO_LOADING_DISABLE);
    System.out.println("Auto loading: " + isAutoLoading);
    if (checkMask(swd, SWDIP1_FLAG_MARK_SENSOR_OPTION)) {
      System.out.println("Mark Sensor: option sensor");
    } else {
      System.out.println("Mark Sensor: paper sensor");
    }
    // 0x20 is the same bit as SWDIP1_FLAG_PAPER_NEAR_END_DISABLE, so a clear bit means near-end
    // detection is on.
    boolean isPaperNearEnd = !checkMask(swd, (byte) 0x20);
    System.out.println("Paper near end: " + isPaperNearEnd);
  }

  public void parseSwdip2(byte swd) {
    int MASK_SWDIP2_HEAD_DRIVE = 0x01;
    if ((swd & MASK_SWDIP2_HEAD_DRIVE) == MASK_SWDIP2_HEAD_DRIVE) {
      System.out.println("2.1 Head drive: Dynamic division");
    } else {
      System.out.println("2.1 Head drive: Fixed division");
    }

    int MASK_SWDIP2_DIVISION_METHOD_144_1 = 0x02;
    int MASK_SWDIP2_DIVISION_METHOD_144_2 = 0x06;
    int MASK_SWDIP2_DIVISION_METHOD_288 = 0x08;
    String divisionMethod;
    // Any value with bit 0x02 set reads as 144; 288 needs 0x08 with 0x02 clear, and everything
    // else falls to 72.
    if ((checkMask(swd, MASK_SWDIP2_DIVISION_METHOD_144_1)) || (checkMask(swd, MASK_SWDIP2_DIVISION_METHOD_144_2))) {
      divisionMethod = "144";
    } else if (checkMask(swd, MASK_SWDIP2_DIVISION_METHOD_288)) {
      divisionMethod = "288";
    } else {
      divisionMethod = "72";
    }
    System.out.println("2.2-3 Division method: " + divisionMethod);
  }

  public void parseSwdip3(byte swd) {
    int MASK_SWDIP3_MARK_MODE_DISABLE = 0x01;
    boolean markModeEnabled = !checkMask(swd, MASK_SWDIP3_MARK_MODE_DISABLE);
    System.out.println("3.1 Mark mode: " + markModeEnabled);

    // The & 0x1F drops the bits that sign extension of the byte brings in; 0xD3 shifts to 0xE9 and
    // masks to 0x09, which names KIP470.
    int encodedPaper = (swd >> 1) & 0x1F;
    String thermalPaper = getPaperName(encodedPaper);
    System.out.println("3.2-6 Thermal paper: " + thermalPaper);
  }

  private String getPaperName(int encodedPaper) {
    final String paper;
    switch (encodedPaper) {
      case SWDIP3_PAPER_TF50KS_E2D:
        paper = "TF50KS_E2D";
        break;
      case SWDIP3_PAPER_TP50KJ_R:
        paper = "TP50KJ_R";
        break;
      case SWDIP3_PAPER_PD160R_63:
        paper = "PD160R_63";
        break;
      case SWDIP3_PAPER_TL69KS_LH:
        paper = "TL69KS_LH";
        break;
      case SWDIP3_PAPER_P220VBB_1:
        paper = "P220VBB_1";
        break;
      case SWDIP3_PAPER_P300:
        paper = "P300";
        break;
      case SWDIP3_PAPER_P350:
        paper = "P350";
        break;
      case SWDIP3_PAPER_KIP370:
        paper = "KIP370";
        break;
      case SWDIP3_PAPER_KIP470:
        paper = "KIP470";
        break;
      case SWDIP3_PAPER_PD160R_N:
        paper = "PD160R_N";
        break;
      case SWDIP3_PAPER_AF50KS_E:
        paper = "AF50KS_E";
        break;
      case SWDIP3_PAPER_ALPHA900_34:
        paper = "ALPHA900_34";
        break;
      case SWDIP3_PAPER_AKT55F20:
        paper = "AKT55F20";
        break;
      case SWDIP3_PAPER_F5041:
        paper = "F5041";
        break;
      case SWDIP3_PAPER_KF50:
        paper = "KF50";
        break;
      case SWDIP3_PAPER_AP50KS_D:
        paper = "AP50KS_D";
        break;
      case SWDIP3_PAPER_KPR440:
        paper = "KPR440";
        break;
      case SWDIP3_PAPER_AP50KS_FZ:
        paper = "AP50KS_FZ";
        break;
      case SWDIP3_PAPER_P5045:
        paper = "P5045";
        break;
      // Unlisted codes, including SWDIP3_PAPER_PROHIBIT and anything above 0x13, return null,
      // which parseSwdip3 prints as "null".
      default:
        paper = null;
    }
    return paper;
  }

  public void parseSwdip4(byte swd) {
    // The raw byte is printed as a signed value, so settings with bit 0x80 set appear negative.
    System.out.println("4. Printing density: " + swd);
  }

  public void parseSwdip5(byte swd) {
    boolean isAutoStatusResponse = !checkMask(swd, SWDIP5_FLAG_AUTO_STATUS_RESPONSE_DISABLE);
    System.out.println("5.1 Automatic status response: " + isAutoStatusResponse);
    boolean isPrintDataHandling = !checkMask(swd, SWDIP5_FLAG_PRINT_DATA_HANDLING_DISABLE);
    System.out.println("5.2 Print data handling: " + isPrintDataHandling);
    boolean isPaperNearEndSensorError = !checkMask(swd, SWDIP5_FLAG_PAPER_NEAR_END_SENSOR_ERROR_DISABLE);
    System.out.println("5.4 Paper near end sensor error: " + isPaperNearEndSensorError);
    boolean isInitPerformance = !checkMask(swd, SWDIP5_FLAG_INIT_PERFORMANCE_SELECT_AFTER_PAPER_SETTING_DISABLE);
    System.out.println("5.5 Init performance after paper setting: " + isInitPerformance);
  }

  public ArrayList<PrinterStatus> parseStatus(byte[] buffer) {
    ArrayList<PrinterStatus> statuses = new ArrayList<>();
    // A frame of the wrong length gives a list holding only NO_STATUS.
    if (buffer.length != 4) {
      statuses.add(PrinterStatus.NO_STATUS);
    } else {
      // UNIT INFORMATION
      int uinfo = buffer[0];
      final boolean isMotorWork = checkMask(uinfo, STATUS_UNIT_MOTOR_DRIVER_WORK);
      final boolean isDrawerSensorHigh = checkMask(uinfo, STATUS_UNIT_DRAWER_SENSOR_HIGH);
      final boolean isPaperFeedBySwitch = checkMask(uinfo, STATUS_UNIT_PAPER_FEED_BY_SWITCH_ON);

      final boolean isPlatenOpened = checkMask(uinfo, STATUS_UNIT_PLATEN_SENSOR_OPENED);
      // For a valid frame the first entry is always DOOR_OPEN or DOOR_CLOSED, and error and paper
      // entries follow in the order tested.
      statuses.add(isPlatenOpened ? PrinterStatus.DOOR_OPEN : PrinterStatus.DOOR_CLOSED);

      ALog.d(this, "PRINTER UNIT INFORMATION: ");
      ALog.d(this, "Motor work: %s", isMotorWork);
      ALog.d(this, "Drawer sensor high: %s", isDrawerSensorHigh);
      ALog.d(this, "Platen sensor opened: %s", isPlatenOpened);
      ALog.d(this, "Paper feed by the switch: %s", isPaperFeedBySwitch);

      // ERROR INFORMATION
      ALog.d(this, "ERROR INFORMATION:");
      int error = buffer[1];
      // Error bits are examined only when the byte is non-zero; several errors can be added from
      // one frame.
      if (error != 0) {
        final boolean paperJamError = checkMask(error, STATUS_ERROR_PAPER_JAM);
        if (paperJamError) {
          statuses.add(PrinterStatus.PAPER_JAM_ERROR);
        }

        final boolean autoCutterError = checkMask(error, STATUS_ERROR_AUTO_CUTTER);
        if (autoCutterError) {
          statuses.add(PrinterStatus.AUTO_CUTTER_ERROR);
        }

        final boolean headVoltageError = checkMask(error, STATUS_ERROR_HEAD_VOLTAGE);
        if (headVoltageError) {
          statuses.add(PrinterStatus.HEAD_VOLTAGE_ERROR);
        }

        final boolean headTemperatureError = checkMask(error, STATUS_ERROR_HEAD_TEMPERATURE);
        if (headTemperatureError) {
          statuses.add(PrinterStatus.HEAD_TEMPERATURE_ERROR);
        }

        ALog.d(this, "Error paper jam: %s", paperJamError);
        ALog.d(this, "Error auto cutter: %s", autoCutterError);
        ALog.d(this, "Error head voltage: %s", headVoltageError);
        ALog.d(this, "Error head temperature: %s", headTemperatureError);
      } else {
        ALog.d(this, "No Error");
      }

      // PAPER INFORMATION
      int pinfo = buffer[2];
      final boolean isPaperNearEnd = checkMask(pinfo, STATUS_PAPER_NEAR_END_SENSOR_NO_PAPER);
      if (isPaperNearEnd) {
        statuses.add(PrinterStatus.PAPER_NEAR_END);
      }

      final boolean isOutOfPaper = checkMask(pinfo, STATUS_PAPER_OUT_OF_PAPER_SENSOR_NO_PAPER);
      if (isOutOfPaper) {
        statuses.add(PrinterStatus.PAPER_OUT);
      }

      // The mark-sensor state is only logged and never added to the result.
      boolean isMarkSensorYes = checkMask(pinfo, STATUS_PAPER_MARK_SENSOR_YES);

      ALog.d(this, "PAPER SENSOR INFORMATION:");
      ALog.d(this, "Paper near end: %s", isPaperNearEnd);
      ALog.d(this, "Out of paper: %s", isOutOfPaper);
      ALog.d(this, "Mark sensor yes: %s", isMarkSensorYes);

      // PRESENTER
      int pres = buffer[3];
      ALog.d(this, "PRESENTER INFORMATION:");
      // Presenter bits are only logged; no presenter state goes into the returned list.
      if (pres == 0) {
        ALog.d(this, "Presenter: no paper");
        ALog.d(this, "Presenter: feed paper error - no");
        ALog.d(this, "Presenter: paper jam error - no");
      } else {
        final boolean presenter = checkMask(pres, STATUS_PRESENTER_PAPER_SENSOR_HAVE_PAPER);
        final boolean presFeedPaperError = checkMask(pres, STATUS_PRESENTER_FEED_PAPER_ERROR);
        final boolean presPaperJamError = checkMask(pres, STATUS_PRESENTER_PAPER_JAM_ERROR);
        ALog.d(this, "Presenter no paper: %s", !presenter);
        ALog.d(this, "Presenter feed paper error: %s", presFeedPaperError);
        ALog.d(this, "Presenter paper jam error: %s", presPaperJamError);
      }
    }
    return statuses;
  }

  private boolean checkMask(int data, int mask) {
    // True only when every bit of the mask is present; for example, 0x30 needs both 0x10 and 0x20
    // set.
    return (data & mask) == mask;
  }

  /** SwDip Mask */
  public static final int SWDIP1_FLAG_AUTO_CUTTER_DISABLE = 0x01;
  /**
   * The peripheral codes share bits 1–2: presenter 0x00, winder 0x02, drawer 0x04, disable 0x06.
   */
  public static final int SWDIP1_FLAG_PERIPHERAL_DISABLE = 0x06;
  public static final int SWDIP1_FLAG_PERIPHERAL_PRESENTER = 0x00;
  public static final int SWDIP1_FLAG_PERIPHERAL_WINDER = 0x02;
  public static final int SWDIP1_FLAG_PERIPHERAL_DRAWER = 0x04;
  public static final int SWDIP1_FLAG_AUTO_LOADING_DISABLE = 0x08;
  public static final int SWDIP1_FLAG_MARK_SENSOR_OPTION = 0x10;
  public static final int SWDIP1_FLAG_PAPER_NEAR_END_DISABLE = 0x20;
  /**
   * SW DIP3 thermal paper settings
   * OFF = bit high
   */
  public static final int SWDIP3_MARK_MODE_DISABLE = 0x01;
  /**
   * The same five-bit mask is applied in parseSwdip3; every paper code from 0x00 to 0x13 fits
   * within it.
   */
  public static final int SWDIP3_PAPER_CLEAR_MASK = 0x1F;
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
   * SW DIP5 error handling flags
   */
  public static final int SWDIP5_FLAG_AUTO_STATUS_RESPONSE_DISABLE = 0x01;
  public static final int SWDIP5_FLAG_PRINT_DATA_HANDLING_DISABLE = 0x02;
  public static final int SWDIP5_FLAG_PAPER_NEAR_END_SENSOR_ERROR_DISABLE = 0x08;
  public static final int SWDIP5_FLAG_INIT_PERFORMANCE_SELECT_AFTER_PAPER_SETTING_DISABLE = 0x10;

  /** Status Mask  (messages printer sends) */

  /** Drive status information */
  public static final int STATUS_UNIT_MOTOR_DRIVER_WORK = 0x12;             //  1 for yes
  public static final int STATUS_UNIT_DRAWER_SENSOR_HIGH = 0x14;
  /**
   * A multi-bit mask; checkMask reports opened only when both 0x10 and 0x20 are set, and the other
   * unit masks likewise need two bits.
   */
  public static final int STATUS_UNIT_PLATEN_SENSOR_OPENED = 0x30;          //  1 for opened
  public static final int STATUS_UNIT_PAPER_FEED_BY_SWITCH_ON = 0x50;

  /** Error information */
  public static final int STATUS_ERROR_PAPER_JAM = 0x04;
  public static final int STATUS_ERROR_AUTO_CUTTER = 0x08;
  public static final int STATUS_ERROR_HEAD_VOLTAGE = 0x20;
  public static final int STATUS_ERROR_HEAD_TEMPERATURE = 0x40;

  /** Paper Sensor Information */
  public static final int STATUS_PAPER_NEAR_END_SENSOR_NO_PAPER = 0x01;       //  1 if no paper
  public static final int STATUS_PAPER_OUT_OF_PAPER_SENSOR_NO_PAPER = 0x04;   //  1 if no paper
  public static final int STATUS_PAPER_MARK_SENSOR_YES = 0x40;                //  1 is on

  /** Presenter Information */
  public static final int STATUS_PRESENTER_PAPER_SENSOR_HAVE_PAPER = 0x01;     //  0 if no paper
  public static final int STATUS_PRESENTER_FEED_PAPER_ERROR = 0x04;            //  1 if error feeding paper
  public static final int STATUS_PRESENTER_PAPER_JAM_ERROR = 0x20;             //  1 if error encountered

  @Override
  public boolean processRead(byte[] data) {
    boolean handled = false;
    if (data != null) {
      int dataLen = data.length;
      // Both 4-byte status frames and 80-byte switch dumps count as handled, but only status
      // frames are parsed; dumps are consumed without calling parseSwdipStatus.
      if (dataLen == 4 || dataLen == 80) {
        handled = true;
        final OnPrinterStatusChangeListener listener = getOnPrinterStatusChangeListener();
        // Without a listener a status frame is still reported as handled, so that status is
        // dropped.
        if (listener != null && dataLen == 4) {
          ALog.d(this, "[read] status: %s %s", dataLen, Arrays.toString(data));
          ArrayList<PrinterStatus> printerStatus = parseStatus(data);
          listener.onPrinterStatusChange(printerStatus);
        }
      }
    }
    return handled;
  }
}
