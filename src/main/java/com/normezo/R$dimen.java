package com.normezo;

/**
 * Dimension resource IDs. Each must equal the ID generated for the dimension of the same name.
 * Callers compiled against these constants keep the old numbers, so an edit here must be matched
 * by a rebuild of the code that reads them.
 */
public final class R$dimen {
	public static final int tap_reason_dialog_main_img_margin_top = 2131230956;
	public static final int tap_reason_dialog_main_img_height = 2131230955;
	public static final int tap_reason_default_touchable_height = 2131230951;
	public static final int tap_reason_style_2_dialog_width = 2131230960;
	public static final int tap_reason_default_dialog_width = 2131230949;
	/**
	 * The 2-button style-2 dimensions run in a block of consecutive IDs, but that order comes from
	 * the resource table, not from the order of the lines here.
	 */
	public static final int tap_reason_2_btn_style2_body_margin_top = 2131230933;
	public static final int tap_reason_2_btn_style2_main_img_wrapper_width = 2131230943;
	public static final int tap_reason_2_btn_style2_main_img_wrapper_height = 2131230941;
	public static final int tap_reason_2_btn_style2_main_img_wrapper_padding = 2131230942;
	public static final int tap_reason_2_btn_style2_main_img_width = 2131230940;
	public static final int tap_reason_2_btn_style2_main_img_height = 2131230939;
	public static final int tap_reason_2_btn_style2_body_padding_top = 2131230934;
	public static final int tap_reason_2_btn_style2_btn_img_width = 2131230936;
	public static final int tap_reason_2_btn_style2_btn_img_height = 2131230935;
	public static final int tap_reason_2_btn_style2_call_for_action_main_text_size = 2131230937;
	public static final int tap_reason_2_btn_style2_call_for_action_secondary_text_size = 2131230938;
	/**
	 * The 3-button style-2 entries follow the same naming, so a lookup for one layout variant can
	 * be mirrored in the other.
	 */
	public static final int tap_reason_3_btn_style2_main_img_wrapper_width = 2131230948;
	public static final int tap_reason_3_btn_style2_main_img_wrapper_height = 2131230946;
	public static final int tap_reason_3_btn_style2_main_img_wrapper_padding = 2131230947;
	public static final int tap_reason_3_btn_style2_main_img_half_height = 2131230945;
	public static final int tap_reason_3_btn_style2_call_for_action_text_size = 2131230944;
	public static final int tap_reason_dialog_call_for_action_text_size = 2131230954;
	public static final int tap_reason_default_text_size = 2131230950;
	public static final int tap_reason_dialog_btn_icn_width = 2131230953;
	public static final int tap_reason_dialog_btn_icn_height = 2131230952;
	public static final int tap_reason_list_view_border_width = 2131230957;
	public static final int tap_reason_style_2_header_height = 2131230961;
	public static final int tap_reason_style_2_btn_img_width = 2131230959;
	public static final int tap_reason_style_2_btn_img_height = 2131230958;
}
