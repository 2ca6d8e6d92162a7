package com.dranovel.cuttothechase;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_download;
        private drawable() {}

        static {
            ic_download = 2131165277;
        }
    }

    public static final class string {
        public static int app_name;
        private string() {}

        static {
            app_name = 2131558430;
        }
    }
}
