package com.calvotro.sdk.v1.printer;

/**
 * The printer models the engine drives: the model name the server knows, the paper width in dots, whether
 * a cash drawer hangs on the printer, and the engine's driver services (an IntentService each, started by
 * an action that is its own class name) for receipt and for order jobs.
 */
public enum LegacyType {
  STAR_TSP100_ETHERNET("Star TSP100 Ethernet", 576, true, "Star.StarTSP100Ethernet", "Star.StarTSP100EthernetOrder"),
  STAR_TSP100_USB("Star TSP100 USB", 576, true, "Star.StarTSP100USB", "Star.StarTSP100USBOrder"),
  // a text (impact) kitchen printer: order tickets only
  STAR_TSP700_ETHERNET("Star SP700 Ethernet", 0, true, "Star.StarSP700EthernetOrder", "Star.StarSP700EthernetOrder"),
  SEIKO_USB("Seiko USB", 576, true, "seiko.Seiko", "seiko.SeikoOrder"),
  SEIKO_MINI_USB("Seiko Mini USB", 384, true, "seiko.SeikoMini", "seiko.SeikoMiniOrder"),
  SEIKO_REMOTE("Seiko Remote", 576, true, "seiko.SeikoRemote", "seiko.SeikoRemoteOrder"),
  BAYLEAF_USB("Bayleaf USB", 384, true, "bayleaf.Bayleaf", "bayleaf.BayleafOrder"),
  GOLDEN_OAK_USB("Golden Oak USB", 585, true, "goldenoak.Goldenoak", "goldenoak.GoldenoakOrder"),
  ACORN_USB("Acorn USB", 585, true, "goldenoak.Goldenoak", "goldenoak.GoldenoakOrder"),
  FIGLEAF_BT("Figleaf Bluetooth", 384, false, "figleaf.Figleaf", "figleaf.FigleafOrder"),
  // fiscal printers: one driver whatever the category
  HASAR_1GEN_USB("Hasar 1st Gen USB", 0, false, "hasar.Hasar1GenUSB", "hasar.Hasar1GenUSB"),
  HASAR_2GEN_USB("Hasar 2nd Gen USB", 0, false, "hasar.Hasar2GenUSB", "hasar.Hasar2GenUSB"),
  HASAR_2GEN_ETH("Hasar 2nd Gen Ethernet", 0, false, "hasar.Hasar2GenEthernet", "hasar.Hasar2GenEthernet"),
  // debug printers that write PNG files
  IMAGE_384("Image 384", 384, false, "image.Image", "image.ImageOrder"),
  IMAGE_576("Image 576", 576, false, "image.Image", "image.ImageOrder");

  private static final String DRIVER_PACKAGE = "com.calvotro.engine.services.ReceiptPrinterPlugins.";

  public final String model;
  public final int numDotsWidth;
  public final boolean supportsCashDrawer;
  private final String receiptDriver;
  private final String orderDriver;

  LegacyType(String model, int numDotsWidth, boolean supportsCashDrawer, String receiptDriver, String orderDriver) {
    this.model = model;
    this.numDotsWidth = numDotsWidth;
    this.supportsCashDrawer = supportsCashDrawer;
    this.receiptDriver = receiptDriver;
    this.orderDriver = orderDriver;
  }

  /** The driver service class for jobs of the category; a printer with no category gets the receipt driver. */
  public String getDriverClassName(Category category) {
    return DRIVER_PACKAGE + (category == Category.ORDER ? orderDriver : receiptDriver);
  }

  public Type toType() {
    return new Type(name());
  }

  public TypeDetails toTypeDetails() {
    return new TypeDetails(model, numDotsWidth, supportsCashDrawer);
  }

  public static LegacyType fromType(Type type) throws UnknownTypeException {
    if (type != null) {
      for (LegacyType legacyType : values()) {
        if (legacyType.name().equals(type.name())) {
          return legacyType;
        }
      }
    }
    throw new UnknownTypeException("unknown printer type: " + type);
  }

  public static LegacyType valueOfModel(String model) throws UnknownTypeException {
    for (LegacyType legacyType : values()) {
      if (legacyType.model.equals(model)) {
        return legacyType;
      }
    }
    throw new UnknownTypeException("unknown printer model: " + model);
  }
}
