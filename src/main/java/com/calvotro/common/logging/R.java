package com.calvotro.common.logging;

public final class R {
    public final static class style {
        public final static int DialogThemeNoWindow = 2131820845;
        public final static int Instructions = 2131820894;
        public final static int ReturnToMerchantTitle = 2131821162;
        public final static int ReturnToMerchantInstructions = 2131821161;
        public final static int RotateToCustomer = 2131821163;
        public final static int RotateToMerchant = 2131821164;

        private style() {}
    }

    public final static class string {
        public final static int app_name = 2131755134;
        public final static int backToRegisterDescription = 2131755171;
        public final static int print_label = 2131755813;
        public final static int title_activity_account_chooser = 2131756106;
        public final static int returnToMerchant = 2131755968;
        public final static int returnToMerchantFontFamily = 2131755969;
        public final static int returnToMerchantPaymentSuccessful = 2131755970;
        public final static int returnToMerchantTitle = 2131755971;
        public final static int rotateInstructions = 2131755975;
        public final static int register_uri = 2131755948;

        private string() {}
    }

    public final static class layout {
        public final static int return_to_merchant_dialog_fragment = 2131493010;
        public final static int rotate_to_customer_dialog_fragment = 2131493011;
        public final static int rotate_to_merchant_dialog_fragment = 2131493012;

        private layout() {}
    }

    public final static class id {
        public final static int instruction = 2131296507;
        public final static int title = 2131296874;
        public final static int rotateInstructions = 2131296754;
        public final static int mainLayout = 2131296547;

        private id() {}
    }

    public final static class drawable {
        public final static int return_to_merchant = 2131231171;
        public final static int rotate_customer_to_merchant = 2131231172;
        public final static int rotate_merchant_to_customer = 2131231173;

        private drawable() {}
    }

    public final static class dimen {
        public final static int return_to_merchant_icon_margin_left = 2131165460;
        public final static int return_to_merchant_title_text_size = 2131165464;
        public final static int return_to_merchant_instr_text_size = 2131165461;
        public final static int return_to_merchant_title_margin_bottom = 2131165462;
        public final static int return_to_merchant_title_margin_top = 2131165463;

        private dimen() {}
    }

    public final static class color {
        public final static int return_to_merchant_text = 2131099948;
        public final static int background_return_to_merchant = 2131099681;

        private color() {}
    }

    public final static class bool {
        public final static int return_to_merchant_all_caps = 2131034124;
        public final static int return_to_merchant_single_line = 2131034125;

        private bool() {}
    }

    public final static class attr {
        public final static int rotateToMerchantDialogTheme = 2130969017;

        private attr() {}
    }
}
