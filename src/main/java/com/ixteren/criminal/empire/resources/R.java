package com.ixteren.criminal.empire.resources;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static final int ncmop_good_reviews_feedback_type_code = 2130837504;
        public static final int ncmop_good_reviews_feedback_type_name = 2130837505;
    }

    public static final class dimen {
        private dimen() {}
        public static final int ncmop_campaign_dialog_title_bar_height = 2131099755;
        public static final int ncmop_dp_12_5 = 2131099756;
        public static final int ncmop_dp_6 = 2131099757;
        public static final int ncmop_dp_8 = 2131099758;
    }

    public static final class drawable {
        private drawable() {}
        public static final int anvil1 = 2131165267;
        public static final int anvil2 = 2131165268;
        public static final int app_icon = 2131165269;
        public static final int atk = 2131165270;
        public static final int borrowbtn = 2131165271;
        public static final int buy_gas = 2131165272;
        public static final int buyjewelbtn = 2131165273;
        public static final int drive = 2131165321;
        public static final int f1 = 2131165322;
        public static final int f2 = 2131165323;
        public static final int f3 = 2131165324;
        public static final int free = 2131165325;
        public static final int games_achievements_green = 2131165326;
        public static final int games_controller = 2131165327;
        public static final int games_leaderboards_green = 2131165328;
        public static final int gas0 = 2131165329;
        public static final int gas1 = 2131165330;
        public static final int gas2 = 2131165331;
        public static final int gas3 = 2131165332;
        public static final int gas4 = 2131165333;
        public static final int gas_inf = 2131165334;
        public static final int ic_background = 2131165337;
        public static final int ic_foreground = 2131165338;
        public static final int ic_push_noti_1 = 2131165343;
        public static final int ic_push_noti_2 = 2131165344;
        public static final int ic_small = 2131165345;
        public static final int infinite_gas = 2131165346;
        public static final int jewel = 2131165347;
        public static final int ncmop_btn_01_bg = 2131165348;
        public static final int ncmop_btn_02_bg = 2131165349;
        public static final int ncmop_btn_agreement_close = 2131165350;
        public static final int ncmop_btn_agreement_disable = 2131165351;
        public static final int ncmop_btn_agreement_enable = 2131165352;
        public static final int ncmop_btn_bg_gold = 2131165353;
        public static final int ncmop_btn_facebook = 2131165354;
        public static final int ncmop_btn_floation01 = 2131165355;
        public static final int ncmop_btn_floation01_over = 2131165356;
        public static final int ncmop_btn_floation02 = 2131165357;
        public static final int ncmop_btn_google = 2131165358;
        public static final int ncmop_btn_login = 2131165361;
        public static final int ncmop_btn_plaync = 2131165375;
        public static final int ncmop_btn_popupclose = 2131165376;
        public static final int ncmop_btn_videoplay = 2131165381;
        public static final int ncmop_cb_campaign = 2131165382;
        public static final int ncmop_checkbox_agreement = 2131165383;
        public static final int ncmop_ic_campaign_close = 2131165384;
        public static final int ncmop_ic_cancel = 2131165385;
        public static final int ncmop_ic_check_off = 2131165386;
        public static final int ncmop_ic_check_on = 2131165387;
        public static final int ncmop_ic_close = 2131165388;
        public static final int ncmop_ic_ok = 2131165389;
        public static final int ncmop_ic_open = 2131165390;
        public static final int ncmop_ic_prohibition = 2131165391;
        public static final int ncmop_ic_star_off = 2131165392;
        public static final int ncmop_ic_star_on = 2131165393;
        public static final int ncmop_ic_webviewer = 2131165394;
        public static final int ncmop_image_border = 2131165395;
        public static final int ncmop_img_agreement_check_off = 2131165396;
        public static final int ncmop_img_agreement_check_on = 2131165397;
        public static final int ncmop_img_agreement_link = 2131165398;
        public static final int ncmop_img_bg = 2131165399;
        public static final int ncmop_img_bg_floation = 2131165400;
        public static final int ncmop_img_close = 2131165401;
        public static final int ncmop_img_gradient_bottom = 2131165402;
        public static final int ncmop_img_login_close = 2131165403;
        public static final int ncmop_img_login_facebook = 2131165404;
        public static final int ncmop_img_login_google = 2131165405;
        public static final int ncmop_img_login_google_play_game = 2131165406;
        public static final int ncmop_img_login_guest = 2131165407;
        public static final int ncmop_img_login_plaync = 2131165408;
        public static final int ncmop_img_logo = 2131165409;
        public static final int ncmop_img_or = 2131165410;
        public static final int ncmop_input_text_background = 2131165413;
        public static final int ncmop_share_video_default_thumbnail = 2131165417;
        public static final int premium = 2131165430;
        public static final int reinforcebtn = 2131165431;
        public static final int sw1 = 2131165432;
        public static final int title = 2131165433;
        public static final int upgrade_app = 2131165436;
        public static final int upgradebtn = 2131165437;
        public static final int wait = 2131165438;
    }

    public static final class id {
        private id() {}
        public static final int btn_agreement_and_start = 2131230759;
        public static final int btn_agreement_close = 2131230760;
        public static final int btn_cancel = 2131230763;
        public static final int btn_close = 2131230764;
        public static final int btn_confirm = 2131230765;
        public static final int btn_start = 2131230782;
        public static final int chk_agreement_0 = 2131230789;
        public static final int chk_agreement_1 = 2131230790;
        public static final int chk_agreement_2 = 2131230791;
        public static final int close = 2131230794;
        public static final int dialog_message = 2131230815;
        public static final int dialog_title = 2131230816;
        public static final int facebook_login = 2131230826;
        public static final int google_login = 2131230828;
        public static final int guest_login = 2131230829;
        public static final int layout_login_area = 2131230841;
        public static final int ncmop_btn_close = 2131230862;
        public static final int ncmop_campaign_bar_container = 2131230863;
        public static final int ncmop_campaign_check_n_date = 2131230864;
        public static final int ncmop_campaign_close = 2131230865;
        public static final int ncmop_campaign_title = 2131230866;
        public static final int ncmop_campaign_webview = 2131230867;
        public static final int ncmop_close = 2131230868;
        public static final int ncmop_done = 2131230869;
        public static final int ncmop_feedback_content = 2131230870;
        public static final int ncmop_feedback_type = 2131230871;
        public static final int ncmop_rating_view = 2131230877;
        public static final int ncmop_review_status = 2131230878;
        public static final int ncmop_share_video_contents_container = 2131230879;
        public static final int ncmop_share_video_default_thumbnail = 2131230880;
        public static final int ncmop_share_video_dialog_close_button = 2131230881;
        public static final int ncmop_share_video_dialog_file_name = 2131230882;
        public static final int ncmop_share_video_dialog_share_button = 2131230883;
        public static final int ncmop_share_video_duration = 2131230884;
        public static final int ncmop_share_video_play_button = 2131230885;
        public static final int ncmop_share_video_thumbnail_area = 2131230886;
        public static final int ncmop_share_video_title_area = 2131230887;
        public static final int ncmop_video_thumbnail_view = 2131230888;
        public static final int plaync_login = 2131230899;
        public static final int txt_agreement_0 = 2131230953;
        public static final int txt_agreement_1 = 2131230954;
        public static final int txt_agreement_2 = 2131230955;
        public static final int txt_title = 2131230965;
        public static final int webview = 2131230970;
    }

    public static final class layout {
        private layout() {}
        public static final int ncmop_campaign_n_date_bar = 2131361823;
        public static final int ncmop_campaign_title_bar = 2131361824;
        public static final int ncmop_campaign_webview_dialog_down_bar = 2131361825;
        public static final int ncmop_campaign_webview_dialog_up_bar = 2131361826;
        public static final int ncmop_fragment_webview = 2131361827;
        public static final int ncmop_share_video_dialog = 2131361828;
        public static final int ncmop_video_thumbnail_view = 2131361829;
        public static final int ncmop_view_agreement = 2131361830;
        public static final int ncmop_view_alert_dialog = 2131361832;
        public static final int ncmop_view_good_reviews = 2131361833;
        public static final int ncmop_view_integrated_login_select = 2131361837;
        public static final int ncmop_view_login_select = 2131361841;
        public static final int ncmop_web_error_view = 2131361851;
    }

    public static final class string {
        private string() {}
        public static final int appcenter_app_secret = 2131427358;
        public static final int appcenter_initial_log_level = 2131427359;
        public static final int appcenter_startup_type = 2131427360;
        public static final int appcenter_use_crashes = 2131427361;
        public static final int default_web_client_id = 2131427403;
        public static final int firebase_database_url = 2131427405;
        public static final int gcm_defaultSenderId = 2131427407;
        public static final int google_api_key = 2131427408;
        public static final int google_app_id = 2131427409;
        public static final int google_crash_reporting_api_key = 2131427410;
        public static final int google_storage_bucket = 2131427411;
        public static final int nc_unity_sdk_version = 2131427412;
        public static final int ncmop_account_not_found = 2131427415;
        public static final int ncmop_accs_permission_denied = 2131427417;
        public static final int ncmop_agreement_ui_type_1_btn_all_check_and_start = 2131427440;
        public static final int ncmop_agreement_ui_type_1_btn_start = 2131427441;
        public static final int ncmop_agreement_ui_type_1_item_0 = 2131427442;
        public static final int ncmop_agreement_ui_type_1_item_0_sub = 2131427443;
        public static final int ncmop_agreement_ui_type_1_item_1 = 2131427444;
        public static final int ncmop_agreement_ui_type_1_item_2 = 2131427445;
        public static final int ncmop_agreement_ui_type_1_title = 2131427446;
        public static final int ncmop_agreement_ui_type_1_toast_push_ad = 2131427447;
        public static final int ncmop_agreement_ui_type_1_toast_push_night = 2131427448;
        public static final int ncmop_agreement_ui_type_2_btn_all_check_and_start = 2131427449;
        public static final int ncmop_agreement_ui_type_2_btn_start = 2131427450;
        public static final int ncmop_agreement_ui_type_2_item_0 = 2131427451;
        public static final int ncmop_agreement_ui_type_2_item_0_sub = 2131427452;
        public static final int ncmop_agreement_ui_type_2_item_1 = 2131427453;
        public static final int ncmop_agreement_ui_type_2_item_2 = 2131427454;
        public static final int ncmop_agreement_ui_type_2_title = 2131427455;
        public static final int ncmop_agreement_ui_type_3_btn_all_check_and_start = 2131427456;
        public static final int ncmop_agreement_ui_type_3_btn_start = 2131427457;
        public static final int ncmop_agreement_ui_type_3_item_0 = 2131427458;
        public static final int ncmop_agreement_ui_type_3_item_0_sub = 2131427459;
        public static final int ncmop_agreement_ui_type_3_item_1 = 2131427460;
        public static final int ncmop_agreement_ui_type_3_item_2 = 2131427461;
        public static final int ncmop_agreement_ui_type_3_title = 2131427462;
        public static final int ncmop_agreement_ui_type_date_format = 2131427463;
        public static final int ncmop_banned = 2131427465;
        public static final int ncmop_common_cancel = 2131427467;
        public static final int ncmop_common_confirm = 2131427468;
        public static final int ncmop_common_leave = 2131427469;
        public static final int ncmop_common_maintenance = 2131427470;
        public static final int ncmop_common_notice = 2131427472;
        public static final int ncmop_dormant_user = 2131427475;
        public static final int ncmop_double_login = 2131427476;
        public static final int ncmop_facebook_app_id = 2131427477;
        public static final int ncmop_facebook_content_provider = 2131427478;
        public static final int ncmop_game_banned = 2131427479;
        public static final int ncmop_good_reviews_dialog_content = 2131427481;
        public static final int ncmop_good_reviews_dialog_interest = 2131427482;
        public static final int ncmop_good_reviews_dialog_postpone = 2131427483;
        public static final int ncmop_good_reviews_dialog_reject = 2131427484;
        public static final int ncmop_good_reviews_dialog_sorry = 2131427485;
        public static final int ncmop_good_reviews_dialog_title = 2131427486;
        public static final int ncmop_good_reviews_feedback_cancel_dialog_content = 2131427487;
        public static final int ncmop_good_reviews_feedback_content_hint = 2131427488;
        public static final int ncmop_good_reviews_feedback_submit_done_dialog_content = 2131427489;
        public static final int ncmop_good_reviews_feedback_submit_empty_dialog_content = 2131427490;
        public static final int ncmop_good_reviews_feedback_title = 2131427491;
        public static final int ncmop_good_reviews_feedback_type_control = 2131427492;
        public static final int ncmop_good_reviews_feedback_type_convenience = 2131427493;
        public static final int ncmop_good_reviews_feedback_type_graphic = 2131427494;
        public static final int ncmop_good_reviews_feedback_type_interest = 2131427495;
        public static final int ncmop_good_reviews_feedback_type_tutorial = 2131427496;
        public static final int ncmop_good_reviews_review_status_sorry = 2131427497;
        public static final int ncmop_google_app_id = 2131427498;
        public static final int ncmop_google_play_services_not_available_message = 2131427499;
        public static final int ncmop_google_web_client_id = 2131427500;
        public static final int ncmop_guest_game_service_info_cancel = 2131427523;
        public static final int ncmop_guest_game_service_info_confirm = 2131427524;
        public static final int ncmop_guest_game_service_info_content = 2131427525;
        public static final int ncmop_home_dc_login_required = 2131427526;
        public static final int ncmop_invalid_password = 2131427531;
        public static final int ncmop_invite_message = 2131427532;
        public static final int ncmop_invite_title = 2131427533;
        public static final int ncmop_key_not_found = 2131427534;
        public static final int ncmop_limited_age = 2131427535;
        public static final int ncmop_login_error_message = 2131427539;
        public static final int ncmop_login_select_message = 2131427547;
        public static final int ncmop_member_under_age_14 = 2131427551;
        public static final int ncmop_need_email_validated = 2131427552;
        public static final int ncmop_need_game_agreement = 2131427553;
        public static final int ncmop_not_allowed_ip = 2131427554;
        public static final int ncmop_not_enough_storage = 2131427555;
        public static final int ncmop_paused_screen_recording = 2131427556;
        public static final int ncmop_share_video_dialog_share_button = 2131427588;
        public static final int ncmop_share_video_dialog_title = 2131427589;
        public static final int ncmop_tentative_user = 2131427591;
        public static final int ncmop_user_of_withdrawal = 2131427593;
        public static final int project_id = 2131427595;
    }

    public static final class style {
        private style() {}
        public static final int Nc_Translucent = 2131493032;


    }
}
