package com.google.android.gms.identity;

public final class R
{
  public static final class string
  {
    public static final int auth_google_play_services_client_facebook_display_name = 2131231482;
    public static final int auth_google_play_services_client_google_display_name = 2131231483;
    public static final int common_android_wear_notification_needs_update_text = 2131230720;
    public static final int common_android_wear_update_text = 2131230721;
    public static final int common_android_wear_update_title = 2131230722;
    public static final int common_google_play_services_api_unavailable_text = 2131230723;
    public static final int common_google_play_services_enable_button = 2131230724;
    public static final int common_google_play_services_enable_text = 2131230725;
    public static final int common_google_play_services_enable_title = 2131230726;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131230727;
    public static final int common_google_play_services_install_button = 2131230728;
    public static final int common_google_play_services_install_text_phone = 2131230729;
    public static final int common_google_play_services_install_text_tablet = 2131230730;
    public static final int common_google_play_services_install_title = 2131230731;
    public static final int common_google_play_services_invalid_account_text = 2131230732;
    public static final int common_google_play_services_invalid_account_title = 2131230733;
    public static final int common_google_play_services_needs_enabling_title = 2131230734;
    public static final int common_google_play_services_network_error_text = 2131230735;
    public static final int common_google_play_services_network_error_title = 2131230736;
    public static final int common_google_play_services_notification_needs_update_title = 2131230737;
    public static final int common_google_play_services_notification_ticker = 2131230738;
    public static final int common_google_play_services_sign_in_failed_text = 2131230739;
    public static final int common_google_play_services_sign_in_failed_title = 2131230740;
    public static final int common_google_play_services_unknown_issue = 2131230741;
    public static final int common_google_play_services_unsupported_text = 2131230742;
    public static final int common_google_play_services_unsupported_title = 2131230743;
    public static final int common_google_play_services_update_button = 2131230744;
    public static final int common_google_play_services_update_text = 2131230745;
    public static final int common_google_play_services_update_title = 2131230746;
    public static final int common_google_play_services_updating_text = 2131230747;
    public static final int common_google_play_services_updating_title = 2131230748;
    public static final int common_open_on_phone = 2131230749;
    public static final int common_signin_button_text = 2131230750;
    public static final int common_signin_button_text_long = 2131230751;
  }

  public static final class style
  {
  }

  public static final class raw
  {
    public static final int gtm_analytics = 2131165185;
  }

  public static final class attr
  {
    public static final int cameraBearing = 2130772072;
    public static final int cameraTargetLat = 2130772073;
    public static final int cameraTargetLng = 2130772074;
    public static final int cameraTilt = 2130772075;
    public static final int cameraZoom = 2130772076;
    public static final int circleCrop = 2130772070;
    public static final int imageAspectRatio = 2130772069;
    public static final int imageAspectRatioAdjust = 2130772068;
    public static final int liteMode = 2130772077;
    public static final int mapType = 2130772071;
    public static final int uiCompass = 2130772078;
    public static final int uiMapToolbar = 2130772086;
    public static final int uiRotateGestures = 2130772079;
    public static final int uiScrollGestures = 2130772080;
    public static final int uiTiltGestures = 2130772081;
    public static final int uiZoomControls = 2130772082;
    public static final int uiZoomGestures = 2130772083;
    public static final int useViewLifecycle = 2130772084;
    public static final int zOrderOnTop = 2130772085;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131755013;
  }

  public static final class id
  {
    public static final int adjust_height = 2131689501;
    public static final int adjust_width = 2131689502;
    public static final int hybrid = 2131689503;
    public static final int none = 2131689495;
    public static final int normal = 2131689489;
    public static final int satellite = 2131689504;
    public static final int terrain = 2131689505;
  }

  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2130837735;
    public static final int common_ic_googleplayservices = 2130837736;
    public static final int common_signin_btn_icon_dark = 2130837737;
    public static final int common_signin_btn_icon_disabled_dark = 2130837738;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837739;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837740;
    public static final int common_signin_btn_icon_disabled_light = 2130837741;
    public static final int common_signin_btn_icon_focus_dark = 2130837742;
    public static final int common_signin_btn_icon_focus_light = 2130837743;
    public static final int common_signin_btn_icon_light = 2130837744;
    public static final int common_signin_btn_icon_normal_dark = 2130837745;
    public static final int common_signin_btn_icon_normal_light = 2130837746;
    public static final int common_signin_btn_icon_pressed_dark = 2130837747;
    public static final int common_signin_btn_icon_pressed_light = 2130837748;
    public static final int common_signin_btn_text_dark = 2130837749;
    public static final int common_signin_btn_text_disabled_dark = 2130837750;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837751;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837752;
    public static final int common_signin_btn_text_disabled_light = 2130837753;
    public static final int common_signin_btn_text_focus_dark = 2130837754;
    public static final int common_signin_btn_text_focus_light = 2130837755;
    public static final int common_signin_btn_text_light = 2130837756;
    public static final int common_signin_btn_text_normal_dark = 2130837757;
    public static final int common_signin_btn_text_normal_light = 2130837758;
    public static final int common_signin_btn_text_pressed_dark = 2130837759;
    public static final int common_signin_btn_text_pressed_light = 2130837760;
    public static final int powered_by_google_dark = 2130837946;
    public static final int powered_by_google_light = 2130837947;
  }

  public static final class color
  {
    public static final int common_action_bar_splitter = 2131492882;
    public static final int common_signin_btn_dark_text_default = 2131492883;
    public static final int common_signin_btn_dark_text_disabled = 2131492884;
    public static final int common_signin_btn_dark_text_focused = 2131492885;
    public static final int common_signin_btn_dark_text_pressed = 2131492886;
    public static final int common_signin_btn_default_background = 2131492887;
    public static final int common_signin_btn_light_text_default = 2131492888;
    public static final int common_signin_btn_light_text_disabled = 2131492889;
    public static final int common_signin_btn_light_text_focused = 2131492890;
    public static final int common_signin_btn_light_text_pressed = 2131492891;
    public static final int common_signin_btn_text_dark = 2131492985;
    public static final int common_signin_btn_text_light = 2131492986;
  }

  public static final class styleable
  {
    public static final int[] LoadingImageView = { 2130772068, 2130772069, 2130772070 };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] MapAttrs = { 2130772071, 2130772072, 2130772073, 2130772074, 2130772075, 2130772076, 2130772077, 2130772078, 2130772079, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084, 2130772085, 2130772086 }
    ;
    public static final int MapAttrs_cameraBearing = 1;
    public static final int MapAttrs_cameraTargetLat = 2;
    public static final int MapAttrs_cameraTargetLng = 3;
    public static final int MapAttrs_cameraTilt = 4;
    public static final int MapAttrs_cameraZoom = 5;
    public static final int MapAttrs_liteMode = 6;
    public static final int MapAttrs_mapType = 0;
    public static final int MapAttrs_uiCompass = 7;
    public static final int MapAttrs_uiMapToolbar = 15;
    public static final int MapAttrs_uiRotateGestures = 8;
    public static final int MapAttrs_uiScrollGestures = 9;
    public static final int MapAttrs_uiTiltGestures = 10;
    public static final int MapAttrs_uiZoomControls = 11;
    public static final int MapAttrs_uiZoomGestures = 12;
    public static final int MapAttrs_useViewLifecycle = 13;
    public static final int MapAttrs_zOrderOnTop = 14;
  }
}
