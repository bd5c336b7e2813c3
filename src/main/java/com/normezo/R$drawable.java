package com.normezo;

/**
 * Drawable resource IDs. Each must equal the generated ID for the drawable of the same name. The
 * numeric suffixes are part of the resource names and must be kept as they are.
 */
public final class R$drawable {

	public static final int tap_reason_9 = 2130838221;
	public static final int tap_reason_rate_stars = 2130838231;
	public static final int tap_reason_10 = 2130838216;
	public static final int tap_reason_pink_heart = 2130838230;
	public static final int tap_reason_19 = 2130838217;
	public static final int tap_reason_sms_1 = 2130838232;
	public static final int tap_reason_23 = 2130838218;
	public static final int tap_reason_line_2 = 2130838229;
	public static final int tap_reason_29 = 2130838219;
	public static final int tap_reason_google_play = 2130838226;
	public static final int tap_reason_google_hangouts_1 = 2130838225;
	public static final int tap_reason_facebook_6 = 2130838223;
	public static final int tap_reason_kakao_2 = 2130838227;
	public static final int tap_reason_whatsapp_3 = 2130838237;
	public static final int tap_reason_feedback_4 = 2130838224;
	public static final int tap_reason_viber_1 = 2130838234;
	public static final int tap_reason_wechat_2 = 2130838236;
	public static final int tap_reason_kik_1 = 2130838228;
	public static final int tap_reason_3_btn_style_2_header_border = 2130838220;
	public static final int tap_reason_btn_separator = 2130838222;
	public static final int tap_reason_style_2_dialog_zig_zag = 2130838233;
	public static final int tap_reason_vk_3 = 2130838235;
	
}
