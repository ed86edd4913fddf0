package net.taltenor.softethervpnclient;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int about_intro = 0x7f0b0009;
        public static int about_full_title = 0x7f0b0008;
        public static int about_full_body = 0x7f0b0006;
        public static int about_full_button = 0x7f0b0007;
        public static int about_version = 0x7f0b000e;
        public static int about_copyright = 0x7f0b0001;
        public static int about_title = 0x7f0b000d;
        public static int about_dep_openssl_desc = 0x7f0b0003;
        public static int about_dep_libsodium_desc = 0x7f0b0002;
        public static int about_dep_softether_desc = 0x7f0b0004;
        public static int about_contact_label = 0x7f0b0000;
        public static int about_disclaimer = 0x7f0b0005;
        public static int about_notices_title = 0x7f0b000c;
        public static int about_notices_body = 0x7f0b000b;
        public static int about_logo_desc = 0x7f0b000a;
        public static int status_connected = 0x7f0b00f0;
        public static int status_connecting = 0x7f0b00f1;
        public static int status_reconnecting = 0x7f0b00f5;
        public static int status_error = 0x7f0b00f3;
        public static int status_blocked = 0x7f0b00ee;
        public static int status_blocked_killswitch = 0x7f0b00ef;
        public static int status_paused = 0x7f0b00f4;
        public static int list_standby = 0x7f0b008d;
        public static int list_standby_ready = 0x7f0b008f;
        public static int list_connect = 0x7f0b007a;
        public static int list_disconnect = 0x7f0b007b;
        public static int list_new = 0x7f0b0089;
        public static int list_empty_title = 0x7f0b007f;
        public static int list_empty_body = 0x7f0b007c;
        public static int list_empty_scan = 0x7f0b007e;
        public static int list_empty_import = 0x7f0b007d;
        public static int list_address = 0x7f0b0075;
        public static int list_latency = 0x7f0b0080;
        public static int qr_scan_hint = 0x7f0b00d9;
        public static int auth_password = 0x7f0b0014;
        public static int auth_smart_card = 0x7f0b0016;
        public static int auth_certificate = 0x7f0b0013;
        public static int auth_anonymous = 0x7f0b0012;
        public static int app_name = 0x7f0b0010;

        public static int common_continue = 0x7f0b0025;
        public static int common_show = 0x7f0b002e;
        public static int common_hide = 0x7f0b0029;
        public static int common_close = 0x7f0b0024;
        public static int common_done = 0x7f0b0027;
        public static int common_back = 0x7f0b0020;
        public static int common_cancel = 0x7f0b0021;
        public static int list_section_configs = 0x7f0b008c;
        public static int list_pause = 0x7f0b008a;
        public static int list_resume = 0x7f0b008b;
        public static int list_cancel_reconnect = 0x7f0b0077;
        public static int list_traffic = 0x7f0b0090;
        public static int list_menu_scan_qr = 0x7f0b0086;
        public static int list_menu_show_qr = 0x7f0b0087;
        public static int list_menu_import_file = 0x7f0b0085;
        public static int list_menu_export_file = 0x7f0b0084;
        public static int list_menu_vpngate = 0x7f0b0088;
        public static int list_log_title = 0x7f0b0083;
        public static int list_card_endpoint = 0x7f0b0078;
        public static int list_card_user = 0x7f0b0079;
        public static int edit_card_none = 0x7f0b0038;
        public static int edit_card_cert = 0x7f0b0037;
        public static int edit_cert_note = 0x7f0b0041;
        public static int edit_cert_none = 0x7f0b0040;
        public static int edit_cert_selected = 0x7f0b0042;
        public static int edit_host_placeholder = 0x7f0b0054;
        public static int edit_name_placeholder = 0x7f0b005a;
        public static int edit_compat_dual_smartcard = 0x7f0b0046;
        public static int edit_compat_dual_manualip = 0x7f0b0044;
        public static int edit_compat_dual_same_port = 0x7f0b0045;
        public static int edit_password_saved_hint = 0x7f0b005e;
        public static int common_delete = 0x7f0b0026;
        public static int service_notif_blocked = 0x7f0b00de;
        public static int service_notif_paused_name = 0x7f0b00e1;
        public static int service_notif_connected_ip = 0x7f0b00df;
        public static int service_notif_disconnected = 0x7f0b00e0;
        public static int vpnfile_error_no_root = 0x7f0b00fe;
        public static int vpnfile_error_no_client_option = 0x7f0b00fc;
        public static int vpnfile_error_no_hostname = 0x7f0b00fd;
        public static int vpnfile_warn_unknown_auth = 0x7f0b0105;
        public static int vpnfile_warn_certificate_import = 0x7f0b0100;
        public static int vpnfile_warn_certificate_export = 0x7f0b00ff;
        public static int vpnfile_warn_secure_device_import = 0x7f0b0104;
        public static int vpnfile_warn_max_connection = 0x7f0b0101;
        public static int vpnfile_warn_password_missing = 0x7f0b0103;
        public static int vpnfile_warn_password_erased = 0x7f0b0102;
        public static int list_blocked_explanation = 0x7f0b0076;
        public static int smartcard_hold_prompt = 0x7f0b00e2;
        public static int vpn_channel_name = 0x7f0b00fb;
        public static int vpngate_stat_speed = 0x7f0b0124;
        public static int vpngate_stat_ping = 0x7f0b0122;
        public static int vpngate_stat_score = 0x7f0b0123;
        public static int vpngate_search_label = 0x7f0b011c;
        public static int vpngate_disclaimer_title = 0x7f0b010f;
        public static int vpngate_disclaimer_body = 0x7f0b010d;
        public static int vpngate_disclaimer_body2 = 0x7f0b010e;
        public static int vpngate_load_csv = 0x7f0b0116;
        public static int vpngate_no_operator_message = 0x7f0b0119;
        public static int vpngate_error_read_file = 0x7f0b0112;
        public static int vpngate_error_no_list = 0x7f0b0111;
        public static int vpngate_error_empty_file = 0x7f0b0110;
        public static int edit_title_new = 0x7f0b0062;
        public static int edit_title_edit = 0x7f0b0061;
        public static int edit_name_label = 0x7f0b0059;
        public static int edit_host_label = 0x7f0b0053;
        public static int edit_hub_label = 0x7f0b0055;
        public static int edit_username_optional = 0x7f0b0068;
        public static int auth_radius_nt = 0x7f0b0015;
        public static int common_change = 0x7f0b0022;
        public static int common_clear = 0x7f0b0023;
        public static int common_edit = 0x7f0b0028;
        public static int common_more = 0x7f0b002a;
        public static int common_ok = 0x7f0b002b;
        public static int common_retry = 0x7f0b002c;
        public static int common_save = 0x7f0b002d;
        public static int edit_anonymous_note = 0x7f0b0033;
        public static int edit_auth_label = 0x7f0b0034;
        public static int edit_autoreconnect_desc = 0x7f0b0035;
        public static int edit_autoreconnect_title = 0x7f0b0036;
        public static int edit_card_note = 0x7f0b0039;
        public static int edit_card_read = 0x7f0b003a;
        public static int edit_card_read_error = 0x7f0b003b;
        public static int edit_card_reread = 0x7f0b003c;
        public static int edit_card_stored = 0x7f0b003d;
        public static int edit_card_title = 0x7f0b003e;
        public static int edit_cert_choose = 0x7f0b003f;
        public static int edit_cert_title = 0x7f0b0043;
        public static int edit_danger_desc = 0x7f0b0047;
        public static int edit_danger_title = 0x7f0b0048;
        public static int edit_dns1_label = 0x7f0b0049;
        public static int edit_dns1_placeholder = 0x7f0b004a;
        public static int edit_dns2_label = 0x7f0b004b;
        public static int edit_dns2_placeholder = 0x7f0b004c;
        public static int edit_dns_note = 0x7f0b004d;
        public static int edit_dual_desc = 0x7f0b004e;
        public static int edit_dual_port_label = 0x7f0b004f;
        public static int edit_dual_title = 0x7f0b0050;
        public static int edit_gateway_label = 0x7f0b0051;
        public static int edit_gateway_support = 0x7f0b0052;
        public static int edit_ip_label = 0x7f0b0056;
        public static int edit_manualip_desc = 0x7f0b0057;
        public static int edit_manualip_title = 0x7f0b0058;
        public static int edit_parallel_desc = 0x7f0b005b;
        public static int edit_parallel_title = 0x7f0b005c;
        public static int edit_password_label = 0x7f0b005d;
        public static int edit_port_label = 0x7f0b005f;
        public static int edit_prefix_label = 0x7f0b0060;
        public static int edit_tunnelcrack_desc = 0x7f0b0063;
        public static int edit_tunnelcrack_title = 0x7f0b0064;
        public static int edit_udp_desc = 0x7f0b0065;
        public static int edit_udp_title = 0x7f0b0066;
        public static int edit_username = 0x7f0b0067;
        public static int list_about_desc = 0x7f0b0074;
        public static int list_latency_ms = 0x7f0b0081;
        public static int list_latency_no_response = 0x7f0b0082;
        public static int list_standby_connecting = 0x7f0b008e;
        public static int main_delete_body = 0x7f0b00ca;
        public static int main_delete_title = 0x7f0b00cb;
        public static int main_export_failed_body = 0x7f0b00cc;
        public static int main_export_failed_title = 0x7f0b00cd;
        public static int main_export_saved = 0x7f0b00ce;
        public static int main_export_success_title = 0x7f0b00cf;
        public static int main_import_added = 0x7f0b00d0;
        public static int main_import_failed_title = 0x7f0b00d1;
        public static int main_import_invalid = 0x7f0b00d2;
        public static int main_import_success_title = 0x7f0b00d3;
        public static int main_scan_prompt = 0x7f0b00d4;
        public static int qr_credentials_warning = 0x7f0b00d7;
        public static int qr_image_desc = 0x7f0b00d8;
        public static int qr_title = 0x7f0b00da;
        public static int smartcard_nfc_disabled = 0x7f0b00e3;
        public static int smartcard_nfc_unavailable_title = 0x7f0b00e4;
        public static int smartcard_no_nfc = 0x7f0b00e5;
        public static int smartcard_pin_label = 0x7f0b00e6;
        public static int smartcard_pin_prompt = 0x7f0b00e7;
        public static int smartcard_read_title = 0x7f0b00e8;
        public static int smartcard_sign_title = 0x7f0b00e9;
        public static int status_disconnected = 0x7f0b00f2;
        public static int vpngate_age_just_now = 0x7f0b0106;
        public static int vpngate_agree_connect = 0x7f0b0107;
        public static int vpngate_agree_import = 0x7f0b0108;
        public static int vpngate_banner_outdated = 0x7f0b0109;
        public static int vpngate_banner_saved = 0x7f0b010a;
        public static int vpngate_connect_title = 0x7f0b010b;
        public static int vpngate_dialog_place_ip = 0x7f0b010c;
        public static int vpngate_import = 0x7f0b0113;
        public static int vpngate_import_title = 0x7f0b0114;
        public static int vpngate_imported = 0x7f0b0115;
        public static int vpngate_load_file = 0x7f0b0117;
        public static int vpngate_no_match = 0x7f0b0118;
        public static int vpngate_operator_message_label = 0x7f0b011a;
        public static int vpngate_refresh_desc = 0x7f0b011b;
        public static int vpngate_server_endpoint = 0x7f0b011d;
        public static int vpngate_sort_country = 0x7f0b011e;
        public static int vpngate_sort_ping = 0x7f0b011f;
        public static int vpngate_sort_score = 0x7f0b0120;
        public static int vpngate_sort_speed = 0x7f0b0121;
        public static int vpngate_title = 0x7f0b0125;
        public static int vpngate_unknown_country = 0x7f0b0126;
    }

    public static final class color {
        private color() {
        }

        public static int brand_blue = 0x7f020003;
        public static int ic_launcher_background = 0x7f020006;
        public static int purple_200 = 0x7f020009;
        public static int purple_500 = 0x7f02000a;
        public static int purple_700 = 0x7f02000b;
        public static int teal_200 = 0x7f02000c;
        public static int teal_700 = 0x7f02000d;
        public static int black = 0x7f020002;
        public static int white = 0x7f020010;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f040020;
        public static int ic_launcher_foreground = 0x7f040021;
        public static int ic_launcher_monochrome = 0x7f040022;
        public static int my_softether_client_logo_b = 0x7f040025;
        public static int my_softether_client_logo_b_round = 0x7f040026;
        public static int my_softether_client_logo_c = 0x7f040027;
        public static int my_softether_client_logo_notify_b = 0x7f040028;
        public static int logo_v3 = 0x7f040023;
        public static int logo_v3_mono = 0x7f040024;
        public static int rnbr_dev_logo_text_only = 0x7f040036;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int locales_config = 0x7f0e0002;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SoftEtherVPNClient = 0x7f0c000a;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int vpngate_age_minutes = 0x7f090002;
        public static int vpngate_age_hours = 0x7f090001;
        public static int vpngate_age_days = 0x7f090000;
        public static int vpngate_server_count = 0x7f090003;
        public static int vpngate_server_count_filtered = 0x7f090004;
        public static int vpngate_stat_sessions = 0x7f090005;
    }
}
