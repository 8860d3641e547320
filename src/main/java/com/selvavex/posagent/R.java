package com.selvavex.posagent;

public final class R {
    private R() {
    }

    public static final class string {
        public static int accessibility_service_label = 2131755035;
        public static int action_enter_manually = 2131755036;
        public static int action_pick_from_list = 2131755037;
        public static int app_name = 2131755039;
        public static int category_api = 2131755054;
        public static int category_notification = 2131755055;
        public static int category_pos = 2131755056;
        public static int category_service = 2131755057;
        public static int dialog_message_api_base_url = 2131755063;
        public static int dialog_message_api_key = 2131755064;
        public static int dialog_message_watch_all_apps = 2131755065;
        public static int dialog_title_pos_package_manual = 2131755066;
        public static int dialog_title_test_notification = 2131755067;
        public static int dialog_title_watch_all_apps = 2131755068;
        public static int error_accessibility_required_for_test = 2131755070;
        public static int error_api_key_format = 2131755071;
        public static int error_pos_package_format = 2131755073;
        public static int error_url_format = 2131755074;
        public static int help_pause_scanning = 2131755079;
        public static int hint_pos_package_manual = 2131755081;
        public static int label_badge_position = 2131755084;
        public static int label_notification_duration = 2131755085;
        public static int label_pause_scanning = 2131755086;
        public static int label_pos_scan_mode = 2131755087;
        public static int label_test_notification = 2131755088;
        public static int link_get_api_key = 2131755089;
        public static int picker_empty = 2131755196;
        public static int picker_loading = 2131755197;
        public static int picker_title = 2131755198;
        public static int summary_accessibility_active = 2131755207;
        public static int summary_accessibility_active_paused = 2131755208;
        public static int summary_accessibility_inactive = 2131755209;
        public static int summary_api_key_set = 2131755210;
        public static int summary_api_key_unset = 2131755211;
        public static int summary_pos_package_set = 2131755213;
        public static int summary_pos_package_unset = 2131755214;
        public static int summary_pos_scan_mode_all = 2131755215;
        public static int summary_test_notification = 2131755216;
        public static int summary_update_available = 2131755217;
        public static int title_accessibility_status = 2131755218;
        public static int title_api_base_url = 2131755219;
        public static int title_api_key = 2131755220;
        public static int title_pos_package = 2131755221;
        public static int title_update_available = 2131755222;
        public static int toast_test_report_preview = 2131755223;

        private string() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131951616;
        public static int root_preferences = 2131951617;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_brand_mark = 2131230856;
        public static int ic_brand_mark_dark = 2131230857;
        public static int ic_launcher_background = 2131230867;
        public static int ic_launcher_foreground = 2131230868;

        private drawable() {
        }
    }

    public static final class array {
        public static int badge_position_entries = 2130903040;
        public static int badge_position_values = 2130903041;
        public static int notification_duration_entries = 2130903042;
        public static int notification_duration_values = 2130903043;
        public static int pos_scan_mode_entries = 2130903044;
        public static int pos_scan_mode_values = 2130903045;

        private array() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int list_item_app = 2131492913;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class color {
        public static int badge_text = 2131099681;
        public static int primary = 2131100401;
        public static int risk_cleared = 2131100412;
        public static int risk_elevated = 2131100413;
        public static int risk_high = 2131100414;
        public static int risk_none = 2131100415;
        public static int risk_private = 2131100416;
        public static int risk_unconfirmed = 2131100417;

        private color() {
        }
    }

    public static final class id {
        public static int app_icon = 2131296331;
        public static int app_label = 2131296332;
        public static int app_package_name = 2131296333;
        public static int settings_container = 2131296625;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_SelvaVexPosAgent = 2131821204;

        private style() {
        }
    }
}
