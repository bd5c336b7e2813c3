package com.normezo;

/**
 * String resource IDs. Each must equal the generated ID for the string of the same name. Because
 * these are compile-time constants, callers built against older values keep those values until
 * they are recompiled. Rate, feedback and share strings share a prefix so each dialog's texts stay
 * grouped.
 */
public final class R$string {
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
