package com.normezo;

/**
 * Color resource IDs for this package. Each value must match the ID the resource table assigns to
 * the color of the same name. Because these are static final ints, Java copies them into calling
 * code at compile time, so changing a value here does not reach callers that were compiled
 * earlier.
 */
public final class R$color {
    public static final int tap_reason_belize_hole_blue = 2131558896;
	public static final int tap_reason_border_color = 2131558898;
	public static final int tap_reason_cloud_grey = 2131558899;
	public static final int tap_reason_pumkin_orange = 2131558917;
	public static final int tap_reason_silver_grey = 2131558918;
	public static final int tap_reason_style2_default_text_color = 2131558922;
	public static final int tap_reason_style2_selection_color = 2131558923;
	
	/**
	 * The entries are not in numeric order. Any new entry needs its own ID that no other color
	 * here already uses.
	 */
	public static final int tap_reason_orange_orange = 2131558915;
	public static final int tap_reason_pomegranate_red = 2131558916;
	public static final int tap_reason_twitter_bg = 2131558924;
	public static final int tap_reason_google_hangouts_bg = 2131558904;
	public static final int tap_reason_whatsapp_bg = 2131558932;
	public static final int tap_reason_facebook_bg = 2131558902;
	public static final int tap_reason_line_bg = 2131558911;
	public static final int tap_reason_wechat_bg = 2131558930;
	public static final int tap_reason_kik_bg = 2131558909;
	public static final int tap_reason_kakao_bg = 2131558907;
	public static final int tap_reason_vk_bg = 2131558928;
	public static final int tap_reason_viber_bg = 2131558926;
	public static final int tap_reason_sms_bg = 2131558919;
	public static final int tap_reason_3_btn_style2_border_color = 2131558894;
	public static final int tap_reason_style2_border_color = 2131558921;
	public static final int tap_reason_3_btn_style2_btn_text_color = 2131558895;
	/**
	 * The background and title colors come in pairs, one of each per share target.
	 */
	public static final int tap_reason_whatsapp_title = 2131558933;
	public static final int tap_reason_facebook_title = 2131558903;
	public static final int tap_reason_wechat_title = 2131558931;
	public static final int tap_reason_kakao_title = 2131558908;
	public static final int tap_reason_kik_title = 2131558910;
	public static final int tap_reason_sms_title = 2131558920;
	public static final int tap_reason_twitter_title = 2131558925;
	public static final int tap_reason_vk_title = 2131558929;
	public static final int tap_reason_viber_title = 2131558927;
	public static final int tap_reason_white = 2131558934;
	public static final int tap_reason_black = 2131558897;
	public static final int tap_reason_line_title = 2131558912;
	public static final int tap_reason_google_hangouts_title = 2131558905;
	public static final int tap_reason_default_selected_color = 2131558901;
	public static final int tap_reason_nephritis_green = 2131558914;
	public static final int tap_reason_midnight_blue_grey = 2131558913;
	public static final int tap_reason_green = 2131558906;
	public static final int tap_reason_concrete_grey = 2131558900;
}
