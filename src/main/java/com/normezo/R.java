package com.normezo;

public final class R {
	/**
	 * Color resource IDs for this package. Each value must match the ID the resource table assigns to
	 * the color of the same name. Because these are static final ints, Java copies them into calling
	 * code at compile time, so changing a value here does not reach callers that were compiled
	 * earlier.
	 */
	public static final class color {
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

	/**
	 * Dimension resource IDs. Each must equal the ID generated for the dimension of the same name.
	 * Callers compiled against these constants keep the old numbers, so an edit here must be matched
	 * by a rebuild of the code that reads them.
	 */
	public static final class dimen {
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

	/**
	 * Drawable resource IDs. Each must equal the generated ID for the drawable of the same name. The
	 * numeric suffixes are part of the resource names and must be kept as they are.
	 */
	public static final class drawable {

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

	/**
	 * View IDs used to find widgets inside the dialog layouts. A lookup with one of these returns null
	 * if the inflated layout has no view with that ID. Each value must match the generated ID, and the
	 * names must keep their spelling.
	 */
	public static final class id {
		public static final int normeZoOption1BtnTxt = 2131625119;
		public static final int normeZoOption2BtnTxt = 2131625122;
		public static final int normeZoTopImgWrapper = 2131625130;
		public static final int normeZoTopImg = 2131625114;
		public static final int normeZoOption1ColorView = 2131625127;
		public static final int normeZoOption2ColorView = 2131625128;
		public static final int normeZoOption3ColorView = 2131625129;
		public static final int normeZoBodyLayout = 2131625126;
		public static final int normeZoOption3Btn = 2131625124;
		public static final int normeZoOption3BtnTxt = 2131625125;
		public static final int normeZoMainHeaderTxt = 2131625115;
		public static final int normeZoSecondaryHeaderTxt = 2131625116;
		public static final int normeZoHeaderSeparaterImg = 2131625132;
		public static final int normeZoMainMsgLayout = 2131625113;
		public static final int normeZoMainHeaderLayout = 2131625131;
		public static final int normeZoBtnsLayout = 2131625133;
		public static final int normeZoOption1Btn = 2131625117;
		public static final int normeZoOption2Btn = 2131625121;
		public static final int normeZoOption2BtnSeparator = 2131625123;
		public static final int normeZoOption1BtnLayout = 2131625134;
		public static final int normeZoOption2BtnLayout = 2131625135;
		public static final int normeZoOption1BtnSeparator = 2131625120;
		public static final int normeZoOption1BtnIcn = 2131625118;
		public static final int normeZoOption2BtnIcn = 2131625136;
		public static final int normeZoOptionsSeparatorLayout = 2131625137;
		public static final int normeZoOptionsSeparatorTxt = 2131625138;
		
	}

	/**
	 * Layout IDs, one for each dialog variant (two or three buttons, style 1 or 2).
	 */
	public static final class layout {

	    public static final int tap_reason_two_btn_style1_dialog = 2130903367;
	    public static final int tap_reason_three_btn_style1_dialog = 2130903365;
	    public static final int tap_reason_three_btn_style2_dialog = 2130903366;
	    public static final int tap_reason_two_btn_style2_dialog = 2130903368;
	    
	}

	/**
	 * String resource IDs. Each must equal the generated ID for the string of the same name. Because
	 * these are compile-time constants, callers built against older values keep those values until
	 * they are recompiled. Rate, feedback and share strings share a prefix so each dialog's texts stay
	 * grouped.
	 */
	public static final class string {
	    public static final int tap_reason_rate_dialog_rate_app = 2131166188;
		public static final int tap_reason_rate_dialog_needs_improvement = 2131166187;
		public static final int tap_reason_rate_dialog_remind_later_option = 2131166189;
		public static final int tap_reason_rate_dialog_main_title_text = 2131166186;
		public static final int tap_reason_rate_dialog_secondary_title_text = 2131166190;
		public static final int tap_reason_feedback_dialog_leave_feedback = 2131166176;
		public static final int tap_reason_feedback_dialog_leave_negative_feedback = 2131166177;
		public static final int tap_reason_feedback_dialog_main_title_text = 2131166178;
		public static final int tap_reason_feedback_dialog_remind_later_option = 2131166179;
		public static final int tap_reason_feedback_dialog_secondary_title_text = 2131166180;
		public static final int tap_reason_feedback_send_email_general_feedback = 2131166181;
		public static final int tap_reason_feedback_send_email_negative_feedback = 2131166182;
		public static final int tap_reason_feedback_send_email_positive_feedback = 2131166183;
		public static final int tap_reason_feedback_send_mail_using_app = 2131166184;
		public static final int tap_reason_options_separator_text = 2131166185;
		public static final int tap_reason_share_app_leave_feedback = 2131166191;
		public static final int tap_reason_share_app_main_title_text = 2131166192;
		public static final int tap_reason_share_app_option_btn = 2131166193;
		public static final int tap_reason_share_app_remind_later_option_btn = 2131166194;
		public static final int tap_reason_share_app_secondary_title_text = 2131166195;
		
	}

	/**
	 * Style resource IDs applied to the dialog views. Each must equal the generated ID for the style
	 * of the same name. Callers compiled earlier keep the numbers they were built with, so a change
	 * here needs a rebuild of those callers.
	 */
	public static final class style {
	    public static final int normeZoStyle2DialogPageStyle = 2131296739;
	    /**
	     * The 2-button style-2 entries cover the main layout, image wrapper, titles, buttons and
	     * separator. The 3-button entries cover the same kinds of parts, so a change to one variant
	     * usually needs a matching change to the other.
	     */
	    public static final int normeZo2BtnStyle2DialogMainLayout = 2131296706;
	    public static final int normeZo3BtnStyle2BtnLayout = 2131296717;
	    public static final int normeZoDialogPageStyle = 2131296729;
	    public static final int normeZo3BtnStyle2BtnColorView = 2131296716;
	    public static final int normeZoPageStyle = 2131296732;
	    public static final int normeZo3BtnStyle2DialogMainLayout = 2131296718;
	    public static final int normeZoTextGeneralLayout = 2131296747;
	    public static final int normeZo2BtnStyle2LeftButtonLayout = 2131296707;
	    public static final int normeZo2BtnStyle2RightButtonLayout = 2131296714;
	    public static final int normeZo2BtnStyle2ButtonLayout = 2131296704;
	    public static final int normeZoTextBoldGeneralLayout = 2131296746;
	    public static final int normeZoDialogBtnLayout = 2131296724;
	    public static final int normeZoDialogBtnLastBtnLayout = 2131296723;
		/**
		 * The left and right button layouts are separate styles so each side can be styled on its own.
		 */
		public static final int normeZoStyle2LeftButtonLayout = 2131296740;
		public static final int normeZoStyle2RightButtonLayout = 2131296744;
	    public static final int normeZoDialogBtnWithIconTxt = 2131296726;
		public static final int normeZo3BtnStyle2MainImgWrapper = 2131296720;
		public static final int normeZo3BtnStyle2MainImg = 2131296719;
		public static final int normeZo3BtnStyle2MainMsgLayout = 2131296721;
		public static final int normeZo3BtnStyle2MainTitleTxt = 2131296722;
		public static final int normeZo2BtnStyle2MainImgWrapper = 2131296709;
		public static final int normeZo2BtnStyle2MainImg = 2131296708;
		public static final int normeZo2BtnStyle2MainMsgLayout = 2131296710;
		public static final int normeZo2BtnStyle2MainTitleTxt = 2131296711;
		public static final int normeZo2BtnStyle2SecondaryTitleTxt = 2131296715;
		public static final int normeZo2BtnStyle2ButtonsLayout = 2131296705;
		public static final int normeZo2BtnStyle2ButtonImg = 2131296703;
		public static final int normeZo2BtnStyle2OptionSeparator = 2131296713;
		public static final int normeZo2BtnStyle2OptionButtonText = 2131296712;
		public static final int normeZoStyle2ButtonLayout = 2131296734;
		public static final int normeZoStyle2ButtonImg = 2131296733;
		public static final int normeZoStyle2ButtonsLayout = 2131296735;
		public static final int normeZoStyle2DialogBodyLayout = 2131296736;
		public static final int normeZoStyle2DialogMainHeaderTxt = 2131296738;
		public static final int normeZoStyle2DialogMainHeaderLayout = 2131296737;
		public static final int normeZoStyle2OptionButtonText = 2131296741;
		public static final int normeZoStyle2SecondaryHeaderText = 2131296745;
		public static final int normeZoStyle2OptionSeparatorLayout = 2131296742;
		public static final int normeZoStyle2OptionSeparatorText = 2131296743;
		public static final int normeZoMainMsgLayout = 2131296731;
		public static final int normeZoDialogSecondaryTitleTxt = 2131296730;
		public static final int normeZoDialogBtnTxt = 2131296725;
		public static final int normeZoDialogMainTitleTxt = 2131296728;
		public static final int normeZoDialogMainImg = 2131296727;
	}
}
