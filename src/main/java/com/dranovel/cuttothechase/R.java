package com.dranovel.cuttothechase;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_download = 2131165277;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131558430;
        private string() {}
    }
}
