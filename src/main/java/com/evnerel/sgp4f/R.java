package com.evnerel.sgp4f;

public final class R {

    public static final class attr {
        public static final int buttonSize = 2130772335;
        public static final int circleCrop = 2130772265;
        public static final int colorScheme = 2130772336;
        public static final int imageAspectRatio = 2130772264;
        public static final int imageAspectRatioAdjust = 2130772263;
        public static final int scopeUris = 2130772337;
    }

    public static final class bool {
        public static final int com_appboy_handle_push_deep_links_automatically = 2131427333;
        public static final int com_appboy_inapp_show_inapp_messages_automatically = 2131427334;
        public static final int com_appboy_push_adm_messaging_registration_enabled = 2131427336;
        public static final int com_appboy_push_gcm_messaging_registration_enabled = 2131427337;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558558;
        public static final int common_google_signin_btn_text_dark_default = 2131558460;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558461;
        public static final int common_google_signin_btn_text_dark_focused = 2131558462;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558463;
        public static final int common_google_signin_btn_text_light = 2131558559;
        public static final int common_google_signin_btn_text_light_default = 2131558464;
        public static final int common_google_signin_btn_text_light_disabled = 2131558465;
        public static final int common_google_signin_btn_text_light_focused = 2131558466;
        public static final int common_google_signin_btn_text_light_pressed = 2131558467;
    }

    public static final class drawable {
        public static final int app_banner = 2130837619;
        public static final int app_icon = 2130837620;
        public static final int common_full_open_on_phone = 2130837659;
        public static final int common_google_signin_btn_icon_dark = 2130837660;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837661;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837662;
        public static final int common_google_signin_btn_icon_light = 2130837665;
        public static final int common_google_signin_btn_icon_light_focused = 2130837666;
        public static final int common_google_signin_btn_icon_light_normal = 2130837667;
        public static final int common_google_signin_btn_text_dark = 2130837669;
        public static final int common_google_signin_btn_text_dark_focused = 2130837670;
        public static final int common_google_signin_btn_text_dark_normal = 2130837671;
        public static final int common_google_signin_btn_text_light = 2130837674;
        public static final int common_google_signin_btn_text_light_focused = 2130837675;
        public static final int common_google_signin_btn_text_light_normal = 2130837676;
    }

    public static final class id {
        public static final int adjust_height = 2131689566;
        public static final int adjust_width = 2131689567;
        public static final int auto = 2131689542;
        public static final int com_appboy_inappmessage_overlay = 2131689799;
        public static final int dark = 2131689585;
        public static final int icon_only = 2131689582;
        public static final int light = 2131689586;
        public static final int none = 2131689519;
        public static final int standard = 2131689583;
        public static final int upsight_marketing_content_view_close_button = 2131690051;
        public static final int upsight_marketing_content_view_web_view = 2131690050;
        public static final int wide = 2131689584;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492875;
    }

    public static final class layout {
        public static final int com_appboy_inappmessage_overlay = 2130903107;
        public static final int upsight_activity_billboard_management = 2130903229;
        public static final int upsight_fragment_billboard = 2130903230;
        public static final int upsight_marketing_content_view = 2130903231;
    }

    public static final class raw {
        public static final int configurator_config = 2131165185;
        public static final int dispatcher_config = 2131165187;
        public static final int push_config = 2131165189;
        public static final int uxm_schema = 2131165190;
    }

    public static final class string {
        public static final int app_name = 2131231052;
        public static final int com_appboy_api_key = 2131231060;
        public static final int com_appboy_push_gcm_sender_id = 2131231062;
        public static final int com_appboy_sdk_flavor = 2131231063;
        public static final int common_google_play_services_enable_button = 2131230737;
        public static final int common_google_play_services_enable_text = 2131230738;
        public static final int common_google_play_services_enable_title = 2131230739;
        public static final int common_google_play_services_install_button = 2131230740;
        public static final int common_google_play_services_install_title = 2131230742;
        public static final int common_google_play_services_notification_ticker = 2131230743;
        public static final int common_google_play_services_unknown_issue = 2131230744;
        public static final int common_google_play_services_unsupported_text = 2131230745;
        public static final int common_google_play_services_update_button = 2131230746;
        public static final int common_google_play_services_update_text = 2131230747;
        public static final int common_google_play_services_update_title = 2131230748;
        public static final int common_google_play_services_updating_text = 2131230749;
        public static final int common_google_play_services_wear_update_text = 2131230750;
        public static final int common_open_on_phone = 2131230751;
        public static final int common_signin_button_text = 2131230752;
        public static final int common_signin_button_text_long = 2131230753;
        public static final int upsight_sdk_build = 2131231156;
        public static final int upsight_sdk_version = 2131231157;
    }

    public static final class style {
        public static final int Appboy_Theme_Transparent = 2131362110;
        public static final int Theme_DeviceDefault_Light_Dialog_NoActionBar_UpsightDialog = 2131362252;
        public static final int UnityThemeSelector = 2131361805;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772263, 2130772264, 2130772265};
        public static final int[] SignInButton = {2130772335, 2130772336, 2130772337};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
