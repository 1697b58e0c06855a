package com.calvotro.common.common;

public final class R {
  public static final class string {
    private string() {}
    public static final int app_name = 2131755134;
    public static final int print_label = 2131755813;
    public static final int register_uri = 2131755948;
    public static final int returnToMerchant = 2131755968;
    public static final int returnToMerchantTitle = 2131755971;
    public static final int returnToMerchantPaymentSuccessful = 2131755970;
    public static final int rotateInstructions = 2131755975;
    public static final int returnToMerchantFontFamily = 2131755969;
    public static final int backToRegisterDescription = 2131755171;
    public static final int title_activity_account_chooser = 2131756106;
  }

  public static final class layout {
    private layout() {}
    public static final int return_to_merchant_dialog_fragment = 2131493010;
    public static final int rotate_to_customer_dialog_fragment = 2131493011;
    public static final int rotate_to_merchant_dialog_fragment = 2131493012;
  }

  public static final class id {
    private id() {}
    public static final int rotateInstructions = 2131296754;
    public static final int mainLayout = 2131296547;
    public static final int title = 2131296874;
    public static final int instruction = 2131296507;
  }

  public static final class drawable {
    private drawable() {}
    public static final int return_to_merchant = 2131231171;
    public static final int rotate_merchant_to_customer = 2131231173;
    public static final int rotate_customer_to_merchant = 2131231172;
  }

  public static final class color {
    private color() {}
    public static final int return_to_merchant_text = 2131099948;
    public static final int background_return_to_merchant = 2131099681;
  }
  
  public static final class dimen {
    private dimen() {}
    public static final int return_to_merchant_icon_margin_left = 2131165460;
    public static final int return_to_merchant_title_text_size = 2131165464;
    public static final int return_to_merchant_title_margin_top = 2131165463;
    public static final int return_to_merchant_instr_text_size = 2131165461;
    public static final int return_to_merchant_title_margin_bottom = 2131165462;
  }
  
  public static final class bool {
    private bool() {}

    public static final int return_to_merchant_single_line = 2131034125;
    public static final int return_to_merchant_all_caps = 2131034124;
  }

  public static final class attr {
    private attr() {}
    public static final int rotateToMerchantDialogTheme = 2130969017;
  }

  public static final class style {
    private style() {}
    public static final int DialogThemeNoWindow = 2131820845;
    public static final int Instructions = 2131820894;
    public static final int ReturnToMerchantInstructions = 2131821161;
    public static final int ReturnToMerchantTitle = 2131821162;
    public static final int RotateToCustomer = 2131821163;
    public static final int RotateToMerchant = 2131821164;
  }
}
