package at.dalnerex.helmpal;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int alarm_red = 0x7f040000;
        public static int anchor_blue = 0x7f040001;
        public static int anchor_green = 0x7f040002;
        public static int anchor_orange = 0x7f040003;
        public static int anchor_red = 0x7f040004;
        public static int background = 0x7f040007;
        public static int primary = 0x7f04001c;
        public static int secondary = 0x7f04001d;
        public static int text_muted = 0x7f04001e;
        public static int text_primary = 0x7f04001f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int alarm_active = 0x7f0b0000;
        public static int anchor_lift = 0x7f0b0001;
        public static int anchor_radius = 0x7f0b0002;
        public static int anchor_set = 0x7f0b0003;
        public static int app_name = 0x7f0b0005;
        public static int login_button = 0x7f0b0026;
        public static int login_error_credentials = 0x7f0b0027;
        public static int login_error_network = 0x7f0b0028;
        public static int login_password = 0x7f0b0029;
        public static int login_title = 0x7f0b002a;
        public static int login_username = 0x7f0b002b;
        public static int logout = 0x7f0b002c;
        public static int nav_alarm = 0x7f0b006c;
        public static int nav_boot = 0x7f0b006d;
        public static int notification_channel_id = 0x7f0b0070;
        public static int notification_channel_name = 0x7f0b0071;
        public static int notification_gps_active = 0x7f0b0072;
        public static int notification_gps_desc = 0x7f0b0073;
    }

    public static final class style {
        private style() {}
        public static int Theme_HelmPal = 0x7f0c0008;
    }
}
