package com.qualator.lib.wdjsbridge;

/**
 * Auto-generated resources index
 */
public final class R {

    public static final class drawable {

        private drawable() {

        }

        public static final int plugin_loading = 0x44030001;

        public static final int plugin_loading_bg = 0x44030002;

        public static final int plugin_loading_icon = 0x44030003;

    }

    public static final class layout {

        private layout() {

        }

        public static final int plugin_loading_dialog = 0x44050000;

    }

    public static final class id {

        private id() {

        }

        public static final int loading_message = 0x4404000B;

    }

    public static final class string {

        private string() {

        }

        public static final int app_name = 0x44060000;

    }

    public static final class style {

        private style() {

        }

        public static final int TransparentDialog = 0x44070000;

    }

}
