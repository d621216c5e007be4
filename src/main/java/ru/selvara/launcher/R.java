package ru.selvara.launcher;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_action_back = 2130968576;
        public static int ic_action_check = 2130968577;
        public static int ic_action_default = 2130968578;
        public static int ic_action_delete = 2130968579;
        public static int ic_action_edit = 2130968580;
        public static int ic_action_filter = 2130968581;
        public static int ic_action_info = 2130968582;
        public static int ic_action_link = 2130968583;
        public static int ic_action_login = 2130968584;
        public static int ic_action_logout = 2130968585;
        public static int ic_action_menu = 2130968586;
        public static int ic_action_message = 2130968587;
        public static int ic_action_minecraft = 2130968588;
        public static int ic_action_notifications = 2130968589;
        public static int ic_action_play = 2130968590;
        public static int ic_action_refresh = 2130968591;
        public static int ic_action_search = 2130968592;
        public static int ic_action_stop = 2130968593;
        public static int ic_details_close = 2130968600;
        public static int ic_details_copy = 2130968601;
        public static int ic_details_signal = 2130968602;
        public static int ic_details_star = 2130968603;
        public static int ic_launcher = 2130968604;
        public static int ic_nav_profile = 2130968605;
        public static int ic_nav_servers = 2130968606;
        public static int ic_nav_settings = 2130968607;
        public static int ic_voice_microphone = 2130968608;
        public static int ic_voice_microphone_muted_modern = 2130968609;
        public static int ic_voice_speaker = 2130968610;
        public static int ic_voice_speaker_muted = 2130968611;
        public static int launcher_logo = 2130968612;
        public static int launcher_neon_atmosphere = 2130968613;
        public static int player_launcher_icon = 2130968627;
        public static int voice_chat_disabled = 2130968628;
        public static int voice_chat_unavailable = 2130968629;
        public static int voice_microphone_muted = 2130968630;
        public static int voice_remote_talking = 2130968631;
        public static int voice_remote_whispering = 2130968632;
        public static int voice_self_talking = 2130968633;
        public static int voice_self_whispering = 2130968634;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() { }
    }

    public static final class style {
        public static int Theme_SelvaRa = 2131296261;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131427328;
        public static int update_file_paths = 2131427329;

        private xml() { }
    }

    public static final class color {
        public static int cyan = 2130837508;
        public static int navy = 2130837509;
        public static int navy_card = 2130837510;
        public static int purple = 2130837513;
        public static int white = 2130837514;

        private color() { }
    }
}
