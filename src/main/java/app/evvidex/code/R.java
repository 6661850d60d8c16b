package app.evvidex.code;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int move_from_right = 2130772007;

        private anim() {
        }
    }

    public static final class attr {
        public static int fullscreenBackgroundColor = 2130903542;
        public static int fullscreenTextColor = 2130903543;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int black_overlay = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorSecondary = 2131034163;
        public static int default_background = 2131034175;
        public static int light_blue_600 = 2131034224;
        public static int light_blue_900 = 2131034225;
        public static int light_blue_A200 = 2131034226;
        public static int light_blue_A400 = 2131034227;
        public static int notif_color = 2131034851;
        public static int purple_200 = 2131034862;
        public static int purple_500 = 2131034863;
        public static int purple_700 = 2131034864;
        public static int splash_text_color = 2131034871;
        public static int teal_200 = 2131034878;
        public static int teal_700 = 2131034879;
        public static int white = 2131034882;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_text_padding = 2131100390;
        public static int fab_margin = 2131100453;
        public static int margin_vertical_small = 2131100829;
        public static int padding_horizontal = 2131101078;
        public static int padding_vertical = 2131101079;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int button_round = 2131165313;
        public static int frame_layout_round = 2131165339;
        public static int ic_launcher = 2131165352;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_launcher_monochrome = 2131165355;
        public static int ic_refresh = 2131165366;
        public static int introduction_button_drawable = 2131165368;
        public static int introduction_slide_1 = 2131165369;
        public static int introduction_slide_2 = 2131165370;
        public static int introduction_slide_3 = 2131165371;
        public static int lets_go_button_round = 2131165372;
        public static int move_from_right = 2131165394;
        public static int notif_icon = 2131165433;
        public static int offline_button_background = 2131165447;
        public static int offline_error = 2131165448;
        public static int splash_logo = 2131165449;
        public static int toast_background = 2131165453;
        public static int toast_icon = 2131165454;
        public static int vpn_error = 2131165457;
        public static int vpn_text_background = 2131165458;

        private drawable() {
        }
    }

    public static final class font {
        public static int dmsans_bold = 2131230720;
        public static int dmsans_bolditalic = 2131230721;
        public static int dmsans_light = 2131230722;
        public static int dmsans_lightitalic = 2131230723;
        public static int dmsans_medium = 2131230724;
        public static int dmsans_mediumitalic = 2131230725;
        public static int dmsans_regular = 2131230726;
        public static int dmsans_regularitalic = 2131230727;

        private font() {
        }
    }

    public static final class id {
        public static int buttons_container = 2131296347;
        public static int container = 2131296367;
        public static int content_root = 2131296370;
        public static int descriptionTextView = 2131296386;
        public static int dotsIndicator = 2131296400;
        public static int fragment_container = 2131296437;
        public static int imageView = 2131296464;
        public static int lets_go_button = 2131296478;
        public static int retry_button = 2131296582;
        public static int splash_container = 2131296640;
        public static int splash_loader = 2131296641;
        public static int splash_slogan_text = 2131296642;
        public static int titleTextView = 2131296696;
        public static int toast_container = 2131296698;
        public static int toast_text = 2131296699;
        public static int viewPager = 2131296717;
        public static int web_view = 2131296725;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int fragment_introduction = 2131492911;
        public static int fragment_introduction_item = 2131492912;
        public static int fragment_network_error = 2131492913;
        public static int fragment_splash = 2131492914;
        public static int fragment_webview = 2131492915;
        public static int toast_dialog = 2131492981;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820593;
        public static int default_notification_channel_id = 2131820612;
        public static int default_notification_channel_name = 2131820613;
        public static int gcm_defaultSenderId = 2131820620;
        public static int google_api_key = 2131820621;
        public static int google_app_id = 2131820622;
        public static int google_crash_reporting_api_key = 2131820623;
        public static int google_storage_bucket = 2131820624;
        public static int project_id = 2131820732;
        public static int splash_title = 2131820739;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_Lyan_FullscreenContainer = 2131886713;
        public static int Theme_Lyan = 2131886624;
        public static int Theme_Lyan_AppBarOverlay = 2131886625;
        public static int Theme_Lyan_Fullscreen = 2131886626;
        public static int Theme_Lyan_NoActionBar = 2131886627;
        public static int Theme_Lyan_PopupOverlay = 2131886628;
        public static int Widget_Theme_Lyan_ActionBar_Fullscreen = 2131887189;
        public static int Widget_Theme_Lyan_ButtonBar_Fullscreen = 2131887190;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] FullscreenAttrs;
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;

        static {
            FullscreenAttrs = new int[]{R.attr.fullscreenBackgroundColor, R.attr.fullscreenTextColor};
        }

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
