package com.melranix.vpn;

public final class R {
    public static final class id {
        public static final int ad_view = 2130903040;
        public static final int detail = 2130903041;
        public static final int dlg_cancel = 2130903042;
        public static final int dlg_clear = 2130903043;
        public static final int dlg_fields = 2130903044;
        public static final int dlg_host = 2130903045;
        public static final int dlg_import = 2130903046;
        public static final int dlg_log = 2130903047;
        public static final int dlg_password = 2130903048;
        public static final int dlg_pause_switch = 2130903049;
        public static final int dlg_port = 2130903050;
        public static final int dlg_save = 2130903051;
        // Campos del dialogo de acceso compartido.
        public static final int dlg_share_hint = 2130903052;
        public static final int dlg_share_password = 2130903053;
        public static final int dlg_share_port = 2130903054;
        public static final int dlg_share_save = 2130903055;
        public static final int dlg_share_switch = 2130903056;
        public static final int dlg_sni = 2130903057;
        public static final int dlg_summary = 2130903058;
        public static final int dlg_summary_text = 2130903059;
        public static final int dlg_update = 2130903060;
        public static final int dlg_user = 2130903061;
        public static final int down_value = 2130903062;
        public static final int log_clear = 2130903063;
        public static final int log_close = 2130903064;
        public static final int log_copy = 2130903065;
        public static final int log_meta = 2130903066;
        public static final int log_scroll = 2130903067;
        public static final int log_text = 2130903068;
        public static final int power = 2130903069;
        public static final int settings = 2130903070;
        public static final int share_button = 2130903071;
        public static final int share_status = 2130903072;
        public static final int status = 2130903073;
        public static final int up_value = 2130903074;
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int dialog_log = 2130968577;
        public static final int dialog_settings = 2130968578;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
        public static final int ic_launcher_foreground = 2131034113;
        public static final int ic_launcher_round = 2131034114;
    }

    public static final class drawable {
        public static final int bg_screen = 2130837504;
        public static final int btn_ghost = 2130837505;
        public static final int btn_primary = 2130837506;
        public static final int card_bg = 2130837507;
        public static final int field_bg = 2130837508;
        public static final int ic_logo = 2130837509;
        public static final int ic_power = 2130837510;
        public static final int ic_settings = 2130837511;
        public static final int power_busy = 2130837512;
        public static final int power_off = 2130837513;
        public static final int power_on = 2130837514;
    }

    public static final class string {
        public static final int account = 2131099648;
        public static final int account_builtin_hint = 2131099649;
        public static final int account_ready = 2131099650;
        public static final int account_ready_hint = 2131099651;
        public static final int app_name = 2131099652;
        public static final int cancel = 2131099653;
        public static final int channel = 2131099654;
        public static final int clear_config = 2131099655;
        public static final int clear_log = 2131099656;
        public static final int close = 2131099657;
        public static final int connect = 2131099658;
        public static final int detail_connected = 2131099659;
        public static final int detail_connecting = 2131099660;
        public static final int detail_idle = 2131099661;
        public static final int device_ip = 2131099662;
        public static final int device_ip_none = 2131099663;
        public static final int disconnect = 2131099664;
        public static final int download = 2131099665;
        public static final int download_unit = 2131099666;
        public static final int edit = 2131099667;
        public static final int footer = 2131099668;
        public static final int hint_host = 2131099669;
        public static final int hint_password = 2131099670;
        public static final int hint_port = 2131099671;
        public static final int hint_sni = 2131099672;
        public static final int hint_user = 2131099673;
        public static final int host = 2131099674;
        public static final int import_config = 2131099675;
        public static final int import_link = 2131099676;
        public static final int log_cleared = 2131099677;
        public static final int log_copied = 2131099678;
        public static final int log_copy = 2131099679;
        public static final int log_empty = 2131099680;
        public static final int log_meta = 2131099681;
        public static final int log_meta_empty = 2131099682;
        public static final int log_title = 2131099683;
        public static final int manual = 2131099684;
        public static final int not_set = 2131099685;
        public static final int password = 2131099686;
        public static final int pause_off = 2131099687;
        public static final int pause_on = 2131099688;
        public static final int pause_status = 2131099689;
        public static final int pause_wifi_hint = 2131099690;
        public static final int pause_wifi_title = 2131099691;
        public static final int port = 2131099692;
        public static final int save = 2131099693;
        public static final int section_account = 2131099694;
        public static final int section_app = 2131099695;
        public static final int server = 2131099696;
        public static final int settings = 2131099697;
        public static final int settings_hint = 2131099698;
        public static final int settings_title = 2131099699;
        // Textos del acceso compartido.
        public static final int share_btn_disable = 2131099700;
        public static final int share_btn_enable = 2131099701;
        public static final int share_hint_no_wifi = 2131099702;
        public static final int share_hint_off = 2131099703;
        public static final int share_hint_on = 2131099704;
        public static final int share_password_label = 2131099705;
        public static final int share_port_label = 2131099706;
        public static final int share_save = 2131099707;
        public static final int share_status_disabled = 2131099708;
        public static final int share_status_no_wifi = 2131099709;
        public static final int share_status_off = 2131099710;
        public static final int share_status_on = 2131099711;
        public static final int share_title = 2131099712;
        public static final int share_toggle = 2131099713;
        public static final int sni = 2131099714;
        public static final int status_connected = 2131099715;
        public static final int status_connecting = 2131099716;
        public static final int status_idle = 2131099717;
        public static final int status_paused = 2131099718;
        public static final int tagline = 2131099719;
        public static final int update_allow = 2131099720;
        public static final int update_check = 2131099721;
        public static final int update_check_failed = 2131099722;
        public static final int update_checking = 2131099723;
        public static final int update_disconnect = 2131099724;
        public static final int update_download = 2131099725;
        public static final int update_failed = 2131099726;
        public static final int update_later = 2131099727;
        public static final int update_latest = 2131099728;
        public static final int update_message = 2131099729;
        public static final int update_started = 2131099730;
        public static final int update_title = 2131099731;
        public static final int update_vpn = 2131099732;
        public static final int update_wifi = 2131099733;
        public static final int upload = 2131099734;
        public static final int upload_unit = 2131099735;
        public static final int user = 2131099736;
        public static final int view_log = 2131099737;
        public static final int zero_bytes = 2131099738;
    }

    public static final class color {
        public static final int accent = 2130771968;
        public static final int accent_2 = 2130771969;
        public static final int bg = 2130771970;
        public static final int card = 2130771971;
        public static final int card_alt = 2130771972;
        public static final int danger = 2130771973;
        public static final int launcher_background = 2130771974;
        public static final int line = 2130771975;
        public static final int muted = 2130771976;
        public static final int off = 2130771977;
        public static final int text = 2130771978;
        public static final int warn = 2130771979;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int Card = 2131165185;
        public static final int Field = 2131165186;
        public static final int GhostButton = 2131165187;
        public static final int Label = 2131165188;
        public static final int PrimaryButton = 2131165189;
        public static final int SectionTitle = 2131165190;
        public static final int Value = 2131165191;
    }
}
