package app.myproblem.testmode;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyProblemTestMode = 2131755641;

        private style() {
        }
    }

    private R() {
    }
}
