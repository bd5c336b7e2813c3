/*
 * Builds the dialog-like pages that a NormeZoActivity shows for a rule event, and routes the
 * user's answer back out. The static factory picks a concrete page for an event type. The
 * constructor settles the style id, which the page config can override. onCreate reports DISPLAYED
 * and inflates the layout for that style id, wiring the click listener to its buttons. Each
 * onResume then calls configurePage, and the overload that takes a NormeZoStyledPageConfiguration
 * fills in text, colors and icons on the views of that same layout. Shared handlers report each
 * outcome both through NormeZo.reportEventResult and to the client's result listener.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoPageConf;
import com.normezo.sdk.NormeZoNetworkImageView;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

public abstract class NormeZoRulePageBase
{

	/**
	 * Fixed at construction; every report, notification and the page-config lookup use this value.
	 */
	private NormeZoAdvancedListener.NormeZoEventTypes eventType;
	private Bundle params;
	/**
	 * Selects both the layout in registerListenersForPageStyle and the branch in configurePage;
	 * only 1 to 4 are handled, so any other id sets no content view and configures nothing.
	 */
	private byte styleTypeId;

	/**
	 * eventType is assigned before the config lookup because the lookup reads it through
	 * getEventType(). For example, a default of 2 with a config template id of 3 gives 3, while a
	 * null config or an id of -1 keeps 2.
	 */
	protected NormeZoRulePageBase(Bundle params, NormeZoEventTypes eventType, byte defaultStyleTypeId)
	{
		this.params = params;
		this.eventType = eventType;
		this.styleTypeId = defaultStyleTypeId;

		// get ui style from the configuration
		NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());
		// -1 is the value that means the config sets no template, so the subclass default stays.
		if (pageConf != null && pageConf.getUITemplateId() != -1)
		{
			this.styleTypeId = pageConf.getUITemplateId();
		}
	}

	public abstract boolean parseBundle();

	public abstract void onClick(NormeZoActivity activity, View btnClicked);

	/**
	 * Called from onResume, so a subclass's setup runs again each time the activity returns to the
	 * foreground.
	 */
	@SuppressLint("ResourceAsColor")
	protected abstract void configurePage(NormeZoActivity activity);

	/**
	 * Returns null for any event type not listed, so callers must check the result before using
	 * it. A null eventType throws NullPointerException at the switch.
	 */
	public static NormeZoRulePageBase createPageByEventType(NormeZoEventTypes eventType, Bundle params)
	{
		NormeZoRulePageBase page = null;
		// All eleven share events map to the same share page class, which receives the specific
		// type so it can tell them apart.
		switch (eventType)
		{
		case FEEDBACK_EVENT:
			page = new NormeZoFeedbackPage(params, eventType);
			break;
		case REQUEST_FOR_RATE_EVENT:
			page = new NormeZoRatingPage(params, eventType);
			break;
		case SHARE_APP_TO_FACEBOOK_EVENT:
		case SHARE_APP_TO_GOOGLE_HANGOUTS:
		case SHARE_APP_TO_KAKAO_EVENT:
		case SHARE_APP_TO_KIK_EVENT:
		case SHARE_APP_TO_LINE_EVENT:
		case SHARE_APP_TO_SMS_EVENT:
		case SHARE_APP_TO_TWITTER_EVENT:
		case SHARE_APP_TO_VIBER_EVENT:
		case SHARE_APP_TO_VK_EVENT:
		case SHARE_APP_TO_WECHAT_EVENT:
		case SHARE_APP_TO_WHATSAPP_EVENT:
			page = new NormeZoShareAppPage(params, eventType);
			break;
		default:
			// do nothing
			break;
		}

		return page;
	}

	/**
	 * Passes the result to the client's listener only if one is configured. Any Throwable the
	 * listener throws is logged and swallowed, so a failing client callback never breaks the page
	 * flow.
	 */
	protected void notifyEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType,
			NormeZoEventResult eventResult)
	{
		// Notify the client about the interaction with the page
		try
		{
			// The listener is read from the config twice, once for the null check and once for the
			// call.
			if (NormeZo.getConf().getOnEventResultListener() != null)
			{
				NormeZo.getConf().getOnEventResultListener().onNormeZoEventResult(eventType, eventResult);
			}

		}
		catch (Throwable e)
		{
			Log.e("NormeZo", "Error notifying about event result", e);
		}
	}

	// Getters

	protected Bundle getParams()
	{
		return params;
	}

	protected NormeZoAdvancedListener.NormeZoEventTypes getEventType()
	{
		return eventType;
	}

	// Lifecycle

	public void onCreate(NormeZoActivity activity, OnClickListener clickListener)
	{

		// set event result as displayed
		NormeZo.reportEventResult(getEventType(), NormeZoEventResult.DISPLAYED);

		// register btn listeners
		registerListenersForPageStyle(activity, clickListener);
	}

	/**
	 * Re-applies the page configuration on every resume, not only the first one, so values are
	 * refreshed after the activity comes back.
	 */
	public void onResume(NormeZoActivity activity)
	{
		// config page
		configurePage(activity);
	}

	/**
	 * Empty hook; pages that launch other activities can override it to handle their results.
	 */
	public void onActivityResult(NormeZoActivity activity, int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * On back, the dismissal is reported and then sent to the client listener. Other keys are
	 * ignored. The method returns nothing and does not finish the activity, so it neither consumes
	 * the key nor closes the page.
	 */
	public void onKeyDown(NormeZoActivity activity, int keyCode, KeyEvent event)
	{
		// listen to back button
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			NormeZo.reportEventResult(eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
			notifyEventResult(eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
		}
	}

	// Utils methods

	protected byte getStyleTypeId()
	{
		return styleTypeId;
	}

	/**
	 * The layout is chosen in onCreate from this id, so a change made afterwards is not matched by
	 * the inflated views, and configurePage would then look up views of a different layout. Set it
	 * before onCreate.
	 */
	protected void setStyleTypeId(byte styleTypeId)
	{
		this.styleTypeId = styleTypeId;
	}

	// Shared Page logic

	protected void onLeaveFeedbackClick(NormeZoActivity activity)
	{

		// The event result had completed
		notifyEventResult(getEventType(), NormeZoEventResult.FEEDBACK);

		// Report the event result
		NormeZo.reportEventResult(getEventType(), NormeZoEventResult.FEEDBACK);

		// The client listener gets the first chance to handle feedback. If onNormeZoUserFeedback
		// returns true, no email is started; if there is no listener or it returns false, the page
		// falls back to an email intent. Note that FEEDBACK has already been notified and reported
		// above, in that order, before either path runs.
		try
		{
			boolean isHandledByListener = false;
			if (NormeZo.getConf().getOnEventResultListener() != null)
			{
				isHandledByListener = NormeZo.getConf().getOnEventResultListener().onNormeZoUserFeedback(
						getEventType());
			}

			// Listener didn't take the feedback, fall back to an email.
			if (!isHandledByListener)
			{
				// The app name from the config is passed as the format argument of the title
				// string resource.
				String title = activity.getString(R.string.tap_reason_feedback_send_email_general_feedback,
						NormeZo.getConf().getAppName());
				String defaultEmailPackageName = NormeZoUtils.getDefaultEmailPackage(activity.getPackageManager());
				// With no default email app, an ERROR with the missing-package sub-result is
				// reported and the activity is closed. The client listener is not notified of this
				// error.
				if (defaultEmailPackageName == null)
				{
					// There is no email package on this device.
					NormeZo.reportEventResult(getEventType(), NormeZoEventResult.ERROR,
							NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
					activity.finish();
				}
				else
				{
					Intent feedbackEmailIntent = NormeZoUtils.generateFeedbackEmailIntent(activity.getPackageManager(),
							defaultEmailPackageName, title);
					// A null intent from the helper is handled the same way as a missing email
					// package.
					if (feedbackEmailIntent == null)
					{
						NormeZo.reportEventResult(getEventType(), NormeZoEventResult.ERROR,
								NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
						activity.finish();
					}
					else
					{
						// On this success path the page activity stays open underneath the email
						// app.
						activity.startActivity(feedbackEmailIntent);
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Any Throwable here, including one from the client's feedback callback, is only
			// logged, and the FEEDBACK results sent earlier stand.
			Log.e("NormeZo", "Error while trying to get feedback from user", e);
		}

	}

	/**
	 * Reports POSTPONED first and then notifies the client; this method does not close the
	 * activity itself.
	 */
	protected void onRemindMeLaterClick(NormeZoActivity activity)
	{
		// Report the event result
		NormeZo.reportEventResult(getEventType(), NormeZoEventResult.POSTPONED);

		// The event result had completed
		notifyEventResult(getEventType(), NormeZoEventResult.POSTPONED);
	}

	/**
	 * Inflates the layout for the style id and attaches the one shared click listener. The
	 * three-button styles wire ids ending in Btn, while the two-button styles wire the
	 * ...BtnLayout containers, so onClick implementations must compare against those ids. An
	 * unknown id leaves the content view unset.
	 */
	protected void registerListenersForPageStyle(NormeZoActivity activity, OnClickListener clickListener)
	{
		switch (getStyleTypeId())
		{
		case 1: // three buttons, style 1
			activity.setContentView(R.layout.tap_reason_three_btn_style1_dialog);

			// Set buttons listeners
			activity.findViewById(R.id.normeZoOption1Btn).setOnClickListener(clickListener);
			activity.findViewById(R.id.normeZoOption2Btn).setOnClickListener(clickListener);
			activity.findViewById(R.id.normeZoOption3Btn).setOnClickListener(clickListener);
			break;
		case 2: // two buttons, style 1
			activity.setContentView(R.layout.tap_reason_two_btn_style1_dialog);

			// Set buttons listeners
			activity.findViewById(R.id.normeZoOption1BtnLayout).setOnClickListener(clickListener);
			activity.findViewById(R.id.normeZoOption2BtnLayout).setOnClickListener(clickListener);
			break;
		case 3: // three buttons, style 2
			activity.setContentView(R.layout.tap_reason_three_btn_style2_dialog);
			// Styles 3 and 4 make the window background transparent, so only the layout's own
			// backgrounds are drawn.
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			// Set buttons listeners
			activity.findViewById(R.id.normeZoOption1Btn).setOnClickListener(clickListener);
			activity.findViewById(R.id.normeZoOption2Btn).setOnClickListener(clickListener);
			activity.findViewById(R.id.normeZoOption3Btn).setOnClickListener(clickListener);
			break;
		case 4: // two buttons, style 2
			activity.setContentView(R.layout.tap_reason_two_btn_style2_dialog);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			// Set buttons listeners
			activity.findViewById(R.id.normeZoOption1BtnLayout).setOnClickListener(clickListener);
			activity.findViewById(R.id.normeZoOption2BtnLayout).setOnClickListener(clickListener);
			break;
		}
	}

	/**
	 * Must run after registerListenersForPageStyle with the same style id, because every view is
	 * looked up in the layout inflated there. Any Exception, such as a NullPointerException from a
	 * missing view or a null configuration, is logged. The views already set keep their values and
	 * the rest stay as the layout defines them.
	 */
	@SuppressLint({ "ResourceAsColor", "DefaultLocale", "CutPasteId" })
	protected void configurePage(NormeZoActivity activity, NormeZoStyledPageConfiguration pageConfiguration)
	{
		try
		{
			switch (getStyleTypeId())
			{
			case 1: // three buttons, style 1
			{
				NormeZoNetworkImageView topImg = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoTopImg);
				// In this style the top icon is shown or hidden by the config flag; when shown, it
				// loads from the URL with the resource id passed alongside.
				if (pageConfiguration.isShowTopIcon()) {
					topImg.setVisibility(View.VISIBLE);
					topImg.loadUrl(pageConfiguration.getTopIconUrl(),
							pageConfiguration.getTopIconResourceId());
				} else {
					topImg.setVisibility(View.GONE);
				}

				TextView mainHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoMainHeaderTxt);
				mainHeaderTxt.setText(pageConfiguration.getMainTitle());
				mainHeaderTxt.setTextColor(pageConfiguration
						.getMainTitleTextColor());

				TextView secondaryHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondaryHeaderTxt.setText(pageConfiguration
						.getSecondaryTitle());
				secondaryHeaderTxt.setTextColor(pageConfiguration
						.getSecondaryTitleTextColor());

				// The header background here is set on the main message layout.
				NormeZoUtils
						.setBackgroundColor(
								activity
										.findViewById(R.id.normeZoMainMsgLayout),
								pageConfiguration.getHeaderBGColor(), 0);

				TextView option1BtnTxt = (TextView) activity
						.findViewById(R.id.normeZoOption1BtnTxt);
				option1BtnTxt.setText(pageConfiguration.getOption1BtnText());
				NormeZoUtils
						.setTextViewStyle(
								option1BtnTxt,
								pageConfiguration
										.isOption1BtnTextIsBold());
				// Option 1 gets its own normal color plus the shared selection color and a
				// trailing 0. Options 2 and 3 below pass a border color resource in that position
				// instead.
				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoOption1Btn),
						pageConfiguration.getOption1BtnBGColor(),
						pageConfiguration.getSelectionBGColor(), 0);
				option1BtnTxt.setTextColor(pageConfiguration
						.getOption1BtnTextColor());

				NormeZoNetworkImageView option1BtnIcn = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoOption1BtnIcn);
				if (pageConfiguration.isOption1BtnTextShowIcon()) {
					option1BtnIcn.loadUrl(
							pageConfiguration.getOption1BtnUrl(),
							pageConfiguration
									.getOption1BtnResourceId());
					option1BtnIcn.setVisibility(View.VISIBLE);

					// The new params are built from the icon's current ones, which keep the width
					// and height but carry no rules, so the centering and side rule are added
					// fresh each time. In RTL the icon sits right of the text; otherwise it sits
					// left of it.
					RelativeLayout.LayoutParams icnLayoutParms = new RelativeLayout.LayoutParams(
							option1BtnIcn.getLayoutParams());
					icnLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
					if (NormeZo.getConf().isRtl()) {
						icnLayoutParms.addRule(RelativeLayout.RIGHT_OF,
								R.id.normeZoOption1BtnTxt);
					} else {
						icnLayoutParms.addRule(RelativeLayout.LEFT_OF,
								R.id.normeZoOption1BtnTxt);
					}

					option1BtnIcn.setLayoutParams(icnLayoutParms);
				} else {
					option1BtnIcn.setVisibility(View.GONE);
				}
				View option2Btn = activity
						.findViewById(R.id.normeZoOption2Btn);
				// Options 2 and 3 are hidden with GONE when disabled; their text and colors are
				// only set when they are shown.
				if (pageConfiguration.isShowOption2Btn()) {
					option2Btn.setVisibility(View.VISIBLE);

					TextView option2BtnTxt = (TextView) activity
							.findViewById(R.id.normeZoOption2BtnTxt);
					option2BtnTxt.setText(pageConfiguration
							.getOption2BtnText());

					// set text style
					NormeZoUtils
							.setTextViewStyle(
									option2BtnTxt,
									pageConfiguration
											.isOption2BtnTextIsBold());

					NormeZoUtils
							.setBackgroundColor(
									option2Btn,
									pageConfiguration
											.getOption2BtnBGColor(),
									pageConfiguration
											.getSelectionBGColor(),
									R.color.tap_reason_border_color);
					option2BtnTxt.setTextColor(pageConfiguration
							.getOption2BtnTextColor());
				} else {
					option2Btn.setVisibility(View.GONE);
				}

				View option3Btn = activity
						.findViewById(R.id.normeZoOption3Btn);
				if (pageConfiguration.isShowOption3Btn()) {
					option3Btn.setVisibility(View.VISIBLE);

					TextView option3BtnTxt = (TextView) activity
							.findViewById(R.id.normeZoOption3BtnTxt);
					option3BtnTxt.setText(pageConfiguration
							.getOption3BtnText());

					// set text style
					NormeZoUtils
							.setTextViewStyle(
									option3BtnTxt,
									pageConfiguration
											.isOption3BtnTextIsBold());

					NormeZoUtils
							.setBackgroundColor(
									option3Btn,
									pageConfiguration
											.getOption3BtnBGColor(),
									pageConfiguration
											.getSelectionBGColor(),
									R.color.tap_reason_border_color);
					option3BtnTxt.setTextColor(pageConfiguration
							.getOption3BtnTextColor());
				} else {
					option3Btn.setVisibility(View.GONE);
				}
			}
				break;
			// Both buttons are always shown in this style and their icons always load, with no
			// visibility flags checked.
			case 2: { // two buttons, style 1

				NormeZoNetworkImageView topImg = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoTopImg);
				if (pageConfiguration.isShowTopIcon()) {
					topImg.setVisibility(View.VISIBLE);
					topImg.loadUrl(pageConfiguration.getTopIconUrl(),
							pageConfiguration.getTopIconResourceId());
				} else {
					topImg.setVisibility(View.GONE);
				}

				TextView mainHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoMainHeaderTxt);
				mainHeaderTxt.setText(pageConfiguration.getMainTitle());
				mainHeaderTxt.setTextColor(pageConfiguration
						.getMainTitleTextColor());

				TextView secondaryHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondaryHeaderTxt.setText(pageConfiguration
						.getSecondaryTitle());
				secondaryHeaderTxt.setTextColor(pageConfiguration
						.getSecondaryTitleTextColor());

				View mainHeaderLayout = activity
						.findViewById(R.id.normeZoMainHeaderLayout);
				ImageView separatorImg = (ImageView) activity
						.findViewById(R.id.normeZoHeaderSeparaterImg);
				NormeZoUtils.setBackgroundColor(mainHeaderLayout,
						pageConfiguration.getHeaderBGColor());
				// The separator image's drawable is recolored with the header color so it blends
				// with the header layout set just above.
				NormeZoUtils.changeDrawableColor(
						separatorImg.getDrawable(),
						pageConfiguration.getHeaderBGColor());

				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoBodyLayout),
						pageConfiguration.getBodyBGColor());

				TextView option1BtnTxt = (TextView) activity
						.findViewById(R.id.normeZoOption1BtnTxt);
				NormeZoNetworkImageView option1BtnIcn = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoOption1BtnIcn);
				View option1BtnLayout = activity
						.findViewById(R.id.normeZoOption1BtnLayout);
				option1BtnTxt.setText(pageConfiguration.getOption1BtnText());

				// set text style
				NormeZoUtils.setTextViewStyle(option1BtnTxt,
						pageConfiguration.isOption1BtnTextIsBold());

				NormeZoUtils
						.setBackgroundColor(
								option1BtnLayout,
								pageConfiguration
										.getOption1BtnBGColor(),
								pageConfiguration
										.getSelectionBGColor(),
								R.color.tap_reason_style2_border_color);
				option1BtnTxt.setTextColor(pageConfiguration
						.getOption1BtnTextColor());
				option1BtnIcn.loadUrl(pageConfiguration.getOption1BtnUrl(),
						pageConfiguration.getOption1BtnResourceId());

				// Option 2's layout uses the transparent color resource as its base instead of a
				// configured background, keeping only the selection color and border.
				TextView option2BtnTxt = (TextView) activity
						.findViewById(R.id.normeZoOption2BtnTxt);
				NormeZoNetworkImageView option2BtnIcn = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoOption2BtnIcn);

				// set Background
				NormeZoUtils
						.setBackgroundColor(
								activity.findViewById(R.id.normeZoOption2BtnLayout),
								android.R.color.transparent,
								pageConfiguration
										.getSelectionBGColor(),
								R.color.tap_reason_style2_border_color);

				option2BtnTxt.setText(pageConfiguration.getOption2BtnText());

				// set text style
				NormeZoUtils.setTextViewStyle(option2BtnTxt,
						pageConfiguration.isOption2BtnTextIsBold());

				option2BtnTxt.setTextColor(pageConfiguration
						.getOption2BtnTextColor());
				option2BtnIcn.loadUrl(
						pageConfiguration.getOption2BtnUrl(),
						pageConfiguration.getOption2BtnResourceId());

				// Set the oval in the middle.
				NormeZoUtils.createRoundView(
						activity.findViewById(R.id.normeZoOptionsSeparatorLayout),
						pageConfiguration.getHeaderBGColor(),
						pageConfiguration.getBodyBGColor());

				// The separator text is drawn in the body background color, the same value passed
				// to createRoundView for the oval just above.
				TextView optionsSeparatorTxt = (TextView) activity
						.findViewById(R.id.normeZoOptionsSeparatorTxt);
				optionsSeparatorTxt.setText(pageConfiguration
						.getOptionsSeparatorText());
				optionsSeparatorTxt.setTextColor(pageConfiguration
						.getBodyBGColor());
			}

				break;
			// The top image is always made visible here, whatever isShowTopIcon says, and sits in
			// a round wrapper drawn with the header color.
			case 3: { // three buttons, style 2

				NormeZoNetworkImageView topImg = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoTopImg);
				topImg.setVisibility(View.VISIBLE);
				topImg.loadUrl(pageConfiguration.getTopIconUrl(),
						pageConfiguration.getTopIconResourceId());
				NormeZoUtils.createRoundView(
						activity.findViewById(R.id.normeZoTopImgWrapper),
						pageConfiguration.getHeaderBGColor(), 0);

				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoBodyLayout),
						pageConfiguration.getBodyBGColor());

				TextView mainHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoMainHeaderTxt);
				mainHeaderTxt.setText(pageConfiguration.getMainTitle());
				mainHeaderTxt.setTextColor(pageConfiguration
						.getMainTitleTextColor());

				TextView secondaryHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondaryHeaderTxt.setText(pageConfiguration
						.getSecondaryTitle());
				secondaryHeaderTxt.setTextColor(pageConfiguration
						.getSecondaryTitleTextColor());

				TextView option1BtnTxt = (TextView) activity
						.findViewById(R.id.normeZoOption1BtnTxt);
				option1BtnTxt.setText(pageConfiguration.getOption1BtnText());
				NormeZoUtils
						.setTextViewStyle(
								option1BtnTxt,
								pageConfiguration
										.isOption1BtnTextIsBold());
				// In this style each option's configured color goes on a separate color view. The
				// button itself gets a base of 0 with the selection color and a border.
				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoOption1ColorView),
						pageConfiguration.getOption1BtnBGColor(),
						pageConfiguration.getSelectionBGColor());

				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoOption1Btn),
						0,
						pageConfiguration.getSelectionBGColor(),
						R.color.tap_reason_3_btn_style2_border_color);

				option1BtnTxt.setTextColor(pageConfiguration
						.getOption1BtnTextColor());

				NormeZoNetworkImageView option1BtnIcn = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoOption1BtnIcn);
				if (pageConfiguration.isOption1BtnTextShowIcon()) {
					option1BtnIcn.loadUrl(
							pageConfiguration.getOption1BtnUrl(),
							pageConfiguration
									.getOption1BtnResourceId());
					option1BtnIcn.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams icnLayoutParms = new RelativeLayout.LayoutParams(
							option1BtnIcn.getLayoutParams());
					icnLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
					if (NormeZo.getConf().isRtl()) {
						icnLayoutParms.addRule(RelativeLayout.RIGHT_OF,
								R.id.normeZoOption1BtnTxt);
					} else {
						icnLayoutParms.addRule(RelativeLayout.LEFT_OF,
								R.id.normeZoOption1BtnTxt);
					}
					option1BtnIcn.setLayoutParams(icnLayoutParms);
				} else {
					option1BtnIcn.setVisibility(View.GONE);
				}

				View option2Btn = activity
						.findViewById(R.id.normeZoOption2Btn);
				if (pageConfiguration.isShowOption2Btn()) {
					option2Btn.setVisibility(View.VISIBLE);

					TextView option2BtnTxt = (TextView) activity
							.findViewById(R.id.normeZoOption2BtnTxt);
					option2BtnTxt.setText(pageConfiguration
							.getOption2BtnText());

					// set text style
					NormeZoUtils
							.setTextViewStyle(
									option2BtnTxt,
									pageConfiguration
											.isOption2BtnTextIsBold());

					NormeZoUtils
							.setBackgroundColor(
									activity.findViewById(R.id.normeZoOption2ColorView),
									pageConfiguration
											.getOption2BtnBGColor(),
									pageConfiguration
											.getSelectionBGColor());

					NormeZoUtils
							.setBackgroundColor(
									option2Btn,
									0,
									pageConfiguration
											.getSelectionBGColor(),
									R.color.tap_reason_3_btn_style2_border_color);

					option2BtnTxt.setTextColor(pageConfiguration
							.getOption2BtnTextColor());
				} else {
					option2Btn.setVisibility(View.GONE);
				}

				View option3Btn = activity
						.findViewById(R.id.normeZoOption3Btn);
				if (pageConfiguration.isShowOption3Btn()) {
					option3Btn.setVisibility(View.VISIBLE);

					TextView option3BtnTxt = (TextView) activity
							.findViewById(R.id.normeZoOption3BtnTxt);
					option3BtnTxt.setText(pageConfiguration
							.getOption3BtnText());

					// set text style
					NormeZoUtils
							.setTextViewStyle(
									option3BtnTxt,
									pageConfiguration
											.isOption3BtnTextIsBold());

					NormeZoUtils
							.setBackgroundColor(
									activity.findViewById(R.id.normeZoOption3ColorView),
									pageConfiguration
											.getOption3BtnBGColor(),
									pageConfiguration
											.getSelectionBGColor());

					NormeZoUtils
							.setBackgroundColor(
									option3Btn,
									0,
									pageConfiguration
											.getSelectionBGColor(),
									R.color.tap_reason_3_btn_style2_border_color);

					option3BtnTxt.setTextColor(pageConfiguration
							.getOption3BtnTextColor());
				} else {
					option3Btn.setVisibility(View.GONE);
				}
			}

				break;
			// The top image loads without any visibility change, so it keeps whatever visibility
			// the layout gives it.
			case 4: { // two buttons, style 2

				NormeZoNetworkImageView topImg = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoTopImg);
				topImg.loadUrl(pageConfiguration.getTopIconUrl(),
						pageConfiguration.getTopIconResourceId());

				// A header color of 0 skips the round wrapper, leaving the wrapper's
				// layout-defined background.
				if (pageConfiguration.getHeaderBGColor() != 0) {
					NormeZoUtils
							.createRoundView(
									activity.findViewById(R.id.normeZoTopImgWrapper),
									pageConfiguration
											.getHeaderBGColor(), 0);
				}

				TextView mainHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoMainHeaderTxt);
				mainHeaderTxt.setText(pageConfiguration.getMainTitle());
				mainHeaderTxt.setTextColor(pageConfiguration
						.getMainTitleTextColor());

				TextView secondaryHeaderTxt = (TextView) activity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondaryHeaderTxt.setText(pageConfiguration
						.getSecondaryTitle());
				secondaryHeaderTxt.setTextColor(pageConfiguration
						.getSecondaryTitleTextColor());

				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoBodyLayout),
						pageConfiguration.getBodyBGColor());

				TextView option1BtnTxt = (TextView) activity
						.findViewById(R.id.normeZoOption1BtnTxt);
				NormeZoNetworkImageView option1BtnIcn = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoOption1BtnIcn);
				View option1BtnLayout = activity
						.findViewById(R.id.normeZoOption1BtnLayout);
				option1BtnTxt.setText(pageConfiguration.getOption1BtnText());

				// set text style
				NormeZoUtils.setTextViewStyle(option1BtnTxt,
						pageConfiguration.isOption1BtnTextIsBold());

				// Both option layouts in this style get a base of 0 with the selection color and
				// no border argument.
				NormeZoUtils.setBackgroundColor(option1BtnLayout, 0,
						pageConfiguration.getSelectionBGColor());
				option1BtnTxt.setTextColor(pageConfiguration
						.getOption1BtnTextColor());
				option1BtnIcn.loadUrl(pageConfiguration.getOption1BtnUrl(),
						pageConfiguration.getOption1BtnResourceId());

				TextView option2BtnTxt = (TextView) activity
						.findViewById(R.id.normeZoOption2BtnTxt);
				NormeZoNetworkImageView option2BtnIcn = (NormeZoNetworkImageView) activity
						.findViewById(R.id.normeZoOption2BtnIcn);

				// set Background
				NormeZoUtils.setBackgroundColor(
						activity.findViewById(R.id.normeZoOption2BtnLayout), 0,
						pageConfiguration.getSelectionBGColor());

				option2BtnTxt.setText(pageConfiguration.getOption2BtnText());

				// set text style
				NormeZoUtils.setTextViewStyle(option2BtnTxt,
						pageConfiguration.isOption2BtnTextIsBold());

				option2BtnTxt.setTextColor(pageConfiguration
						.getOption2BtnTextColor());
				option2BtnIcn.loadUrl(
						pageConfiguration.getOption2BtnUrl(),
						pageConfiguration.getOption2BtnResourceId());
			}

				break;
			}
		}
		catch (Exception e)
		{
			// Catches Exception, not Throwable, unlike the other handlers here, so Errors raised
			// while configuring still propagate.
			Log.e("NormeZo", "Error configuring page", e);
		}

	}
}
