package com.velvator.blogreader;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099762;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        public static int splash = 2131230977;
        public static int widget_action_button_bg = 2131230981;
        public static int widget_background = 2131230982;
        public static int widget_hero_frame = 2131230983;
        public static int widget_list_item_bg = 2131230984;
        public static int widget_scrim = 2131230985;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_header = 2131296780;
        public static int widget_more_1 = 2131296781;
        public static int widget_more_2 = 2131296782;
        public static int widget_more_3 = 2131296783;
        public static int widget_random = 2131296784;
        public static int widget_root = 2131296785;
        public static int widget_title = 2131296786;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;
        public static int widget_compact = 2131492981;
        public static int widget_medium = 2131492982;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820610;
        public static int gcm_defaultSenderId = 2131820628;
        public static int google_api_key = 2131820632;
        public static int google_app_id = 2131820633;
        public static int google_crash_reporting_api_key = 2131820634;
        public static int google_storage_bucket = 2131820635;
        public static int package_name = 2131820747;
        public static int project_id = 2131820753;
        public static int title_activity_main = 2131820762;
        public static int widget_header = 2131820763;
        public static int widget_label_compact = 2131820764;
        public static int widget_label_medium = 2131820765;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017154;
        public static int latest_story_widget_info = 2132017156;
        public static int widget_medium_info = 2132017161;

        private xml() {
        }
    }
}
