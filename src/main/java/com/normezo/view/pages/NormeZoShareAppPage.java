/*
 * Shows a prompt asking the user to share content through a chosen messaging or social app, and
 * launches that app when they accept. parseBundle reads the target package, app type, text and
 * image path from the page params. configurePage then builds a styled configuration whose default
 * colors and icons depend on the parsed app type and on the base class style id. onClick sends
 * button presses to the share, feedback or remind-later handlers according to that same style id.
 * The share path reports a positive result before launching the app, and onActivityResult adds a
 * sub-result when the app returns RESULT_OK. parseBundle must set appType before configurePage
 * runs, because the default getters switch on it.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoPageConf;
import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

import java.io.File;

/**
 * Rule page for the share-app event; the event type is passed to the base class, and configuration
 * lookups and result reports reuse it through getEventType.
 */
final class NormeZoShareAppPage extends NormeZoRulePageBase {

	/**
	 * Passed to startActivityForResult in onShareAppClick so that onActivityResult can tell the
	 * share app's result apart from other results.
	 */
	private static final int SHARE_APP_REQUEST_CODE = 1;
	/**
	 * Filled by parseBundle; the four fields stay null when their keys are absent, and appType is
	 * read by every default color and icon getter.
	 */
	private String textToShare;
	private String imgPath;
	private String appPackageToUse;
	private NormeZoAppType appType;

	public NormeZoShareAppPage(Bundle params,
			NormeZoEventTypes eventType) {
		super(params, eventType, (byte) 2);
	}

    /**
     * Returns true only when the bundle is non-empty, the package is non-empty and the app type id
     * maps to a known type. Text and image path are optional and are read even when the result is
     * false. For example, a valid type with an empty package sets appType but returns false.
     */
    @Override
    public boolean parseBundle() {
        boolean res = false;
        Bundle bundle = getParams();
        if (bundle == null || bundle.isEmpty()) {
            Log.e("NormeZo",
                    "ShareAppEvent - Please make sure that params bundle exists in the intent");
        } else {
            // If the key is missing, appPackageToUse keeps its earlier value, which is null on
            // first use, so the emptiness check below fails.
            if (bundle.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM")) {
                appPackageToUse = bundle
                        .getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");
            }
            boolean hasPackage = true;
            if (TextUtils.isEmpty(appPackageToUse)) {
                Log.e("NormeZo",
                        "ShareAppEvent - no app package was provided");
                hasPackage = false;
            }
            if (bundle.containsKey("TR_INTENT_APP_TYPE_PARAM")) {
                // Bundle.getInt gives 0 when the value is not an int, so a wrongly typed value is
                // looked up as id 0.
                int appTypeId = bundle.getInt("TR_INTENT_APP_TYPE_PARAM");
                appType = NormeZoAppType.getById(appTypeId);
                if (appType == null) {
                    Log.e("NormeZo",
                            "ShareAppEvent - Unknown app type with id - " + appTypeId);
                } else {
                    // Equivalent to hasPackage: a known type alone is not enough to succeed.
                    res = true && hasPackage;
                }
            }
            if (bundle.containsKey("TR_INTENT_TEXT_TO_SHARE_PARAM")) {
                textToShare = bundle.getString("TR_INTENT_TEXT_TO_SHARE_PARAM");
            }
            if (bundle.containsKey("TR_INTENT_IMG_TO_SHARE_PARAM")) {
                imgPath = bundle.getString("TR_INTENT_IMG_TO_SHARE_PARAM");
            }
        }
        return res;
    }

	@SuppressLint({ "ResourceAsColor", "CutPasteId" })
	@Override
	protected void configurePage(NormeZoActivity activity) {
        // UI configuration for this event type, passed to each setter together with a default
        // resource id chosen here.
        final NormeZoPageConf cfg = NormeZo.getConf().getUiConfByEventType(getEventType());
        
        // These settings apply to every style; the style switch below sets some of the same
        // properties again (header color, option 1 text and drawable, main title), and those calls
        // run later.
        NormeZoStyledPageConfiguration pageConfiguration = new NormeZoStyledPageConfiguration();
        pageConfiguration.setTopIconDrawable(cfg, getDefaultTopIconByAppType(), activity);
        pageConfiguration.setSelectionBGColor(cfg, R.color.tap_reason_default_selected_color, activity);
        pageConfiguration.setMainTitle(cfg, getDefaultMainTitle(), activity, true);
        pageConfiguration.setSecondaryTitle(cfg, activity, getDefaultSecondaryTitle());
        
        pageConfiguration.setOption1BtnText(cfg, activity, R.string.tap_reason_share_app_option_btn);
        pageConfiguration.setOption1BtnTextIsBold(cfg.isOption1BtnTextIsBold());
        pageConfiguration.setOption1BtnDrawable(cfg, getDefaultTopIconByAppType(), activity);
        pageConfiguration.setOption1BtnTextShowIcon(cfg.isOption1BtnTextShowIcon());
        pageConfiguration.setHeaderBGColor(cfg, getDefaultHeaderColor(), activity);
        pageConfiguration.setBodyBGColor(cfg, getDefaultBackgroundColor(), activity);
        
        // Styles 1 and 3 set up three buttons (share, feedback, remind later), styles 2 and 4 set
        // up two, and any other id keeps only the common settings. onClick must match this split,
        // since it checks button ids for styles 1 and 3 and layout ids otherwise.
        switch (getStyleTypeId()) {
			case 1:
			{
				pageConfiguration.setShowTopIcon(cfg.isShowTopIcon());
				pageConfiguration.setMainTitleTextColor(cfg, R.color.tap_reason_white, activity);
				pageConfiguration.setSecondaryTitleTextColor(cfg, R.color.tap_reason_white, activity);
				
				pageConfiguration.setOption1BtnBGColor(cfg, R.color.tap_reason_white, activity);
				pageConfiguration.setOption1BtnTextColor(cfg, R.color.tap_reason_black, activity);
				
				// option 2 will be the feedback one
				pageConfiguration.setOption2BtnBGColor(cfg, R.color.tap_reason_white, activity);
				pageConfiguration.setOption2BtnTextColor(cfg, R.color.tap_reason_black, activity);
				pageConfiguration.setOption2BtnText(cfg, activity, R.string.tap_reason_share_app_leave_feedback);
				pageConfiguration.setOption2BtnTextIsBold(cfg.isOption2BtnTextIsBold());
				pageConfiguration.setShowOption2Btn(cfg.isShowOption2Btn());
				
				// 'Remind me later' option
				pageConfiguration.setOption3BtnBGColor(cfg, R.color.tap_reason_white, activity);
				pageConfiguration.setOption3BtnTextColor(cfg, R.color.tap_reason_black, activity);
				pageConfiguration.setOption3BtnText(cfg, activity, R.string.tap_reason_share_app_remind_later_option_btn);
				pageConfiguration.setOption3BtnTextIsBold(cfg.isOption3BtnTextIsBold());
				pageConfiguration.setShowOption3Btn(cfg.isShowOption3Btn());
				
				break;
			}
			case 2:
			{
				pageConfiguration.setShowTopIcon(cfg.isShowTopIcon());
				pageConfiguration.setMainTitleTextColor(cfg, R.color.tap_reason_white, activity);
				pageConfiguration.setSecondaryTitleTextColor(cfg, R.color.tap_reason_black, activity);
				
				// Option 1 reuses the app's header color as its background, so the share button
				// matches the header of the selected app.
				pageConfiguration.setOption1BtnBGColor(cfg, getDefaultHeaderColor(), activity);
				pageConfiguration.setOption1BtnTextColor(cfg, R.color.tap_reason_white, activity);
				pageConfiguration.setOption1BtnText(cfg, activity, getDefaultOption1Text());
				pageConfiguration.setOption1BtnDrawable(cfg, R.drawable.tap_reason_23, activity);
				
				pageConfiguration.setOption2BtnBGColor(cfg, android.R.color.transparent, activity);
				pageConfiguration.setOption2BtnTextColor(cfg, R.color.tap_reason_black, activity);
				pageConfiguration.setOption2BtnText(cfg, activity, getDefaultOption2Text());
				pageConfiguration.setOption2BtnTextIsBold(cfg.isOption2BtnTextIsBold());
				pageConfiguration.setOption2BtnDrawable(cfg, R.drawable.tap_reason_29, activity);
				
				pageConfiguration.setOptionsSeparatorText(cfg, activity, R.string.tap_reason_options_separator_text);
				
				break;
			}
			case 3:
			{
				// Style 3 forces the top icon on and clears the header background, ignoring cfg's
				// show-icon flag.
				pageConfiguration.setHeaderBGColor(cfg, android.R.color.transparent, activity);
				pageConfiguration.setShowTopIcon(true);
				pageConfiguration.setMainTitleTextColor(cfg, R.color.tap_reason_pomegranate_red, activity);
				pageConfiguration.setSecondaryTitleTextColor(cfg, R.color.tap_reason_concrete_grey, activity);
				
				pageConfiguration.setOption1BtnBGColor(cfg, R.color.tap_reason_nephritis_green, activity);
				pageConfiguration.setOption1BtnTextColor(cfg, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
				
				// option 2 will be the feedback one
				pageConfiguration.setOption2BtnBGColor(cfg, R.color.tap_reason_orange_orange, activity);
				pageConfiguration.setOption2BtnTextColor(cfg, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
				pageConfiguration.setOption2BtnText(cfg, activity, R.string.tap_reason_share_app_leave_feedback);
				pageConfiguration.setOption2BtnTextIsBold(cfg.isOption2BtnTextIsBold());
				pageConfiguration.setShowOption2Btn(cfg.isShowOption2Btn());
				
				// 'Remind me later' option
				pageConfiguration.setOption3BtnTextIsBold(cfg.isOption3BtnTextIsBold());
				pageConfiguration.setOption3BtnTextColor(cfg, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
				pageConfiguration.setOption3BtnText(cfg, activity, R.string.tap_reason_share_app_remind_later_option_btn);
				pageConfiguration.setOption3BtnBGColor(cfg, R.color.tap_reason_midnight_blue_grey, activity);
				pageConfiguration.setShowOption3Btn(cfg.isShowOption3Btn());
				
				break;
			}
			case 4:
			{
				// Style 4 replaces the app-specific top icon with a fixed heart drawable and calls
				// setMainTitle again with false instead of true.
				pageConfiguration.setTopIconDrawable(cfg, R.drawable.tap_reason_pink_heart, activity);
				pageConfiguration.setMainTitle(cfg, getDefaultMainTitle(), activity, false);
				pageConfiguration.setMainTitleTextColor(cfg, R.color.tap_reason_black, activity);
				pageConfiguration.setSecondaryTitleTextColor(cfg, R.color.tap_reason_black, activity);
				pageConfiguration.setHeaderBGColor(cfg, android.R.color.transparent, activity);
				pageConfiguration.setBodyBGColor(cfg, R.color.tap_reason_white, activity);
				
				pageConfiguration.setOption1BtnTextColor(cfg, R.color.tap_reason_midnight_blue_grey, activity);
				
				pageConfiguration.setOption2BtnTextColor(cfg, R.color.tap_reason_midnight_blue_grey, activity);
				pageConfiguration.setOption2BtnDrawable(cfg, R.drawable.tap_reason_29, activity);
				// Option 2 in this style uses the rate dialog's remind-later text, and onClick
				// treats it as remind later.
				pageConfiguration.setOption2BtnText(cfg, activity, R.string.tap_reason_rate_dialog_remind_later_option);
				
				break;
			}
			default:
				break;
		}
        // Hands the assembled configuration to the base class overload.
        configurePage(activity, pageConfiguration);
	}

	/**
	 * Maps appType to its body background color; a type not listed here keeps the white default.
	 * For example, FACEBOOK gives tap_reason_facebook_bg.
	 */
	private int getDefaultBackgroundColor() {
		int defaultId = R.color.tap_reason_white;
		switch (appType) {
		case TWITTER:
			defaultId = R.color.tap_reason_twitter_bg;
			break;
		case FACEBOOK:
			defaultId = R.color.tap_reason_facebook_bg;
			break;
		case WHATSAPP:
			defaultId = R.color.tap_reason_whatsapp_bg;
			break;
		case KAKAO:
			defaultId = R.color.tap_reason_kakao_bg;
			break;
		case VK:
			defaultId = R.color.tap_reason_vk_bg;
			break;
		case WECHAT:
			defaultId = R.color.tap_reason_wechat_bg;
			break;
		case KIK:
			defaultId = R.color.tap_reason_kik_bg;
			break;
		case LINE:
			defaultId = R.color.tap_reason_line_bg;
			break;
		case VIBER:
			defaultId = R.color.tap_reason_viber_bg;
			break;
		case SMS:
			defaultId = R.color.tap_reason_sms_bg;
			break;
		case HANGOUTS:
			defaultId = R.color.tap_reason_google_hangouts_bg;
			break;
		}
		return defaultId;
	}

	/**
	 * Same mapping as the background getter but with title colors; besides the header, style 2
	 * also uses it for the share button background.
	 */
	private int getDefaultHeaderColor() {
		int defaultId = R.color.tap_reason_white;
		switch (appType) {
		case TWITTER:
			defaultId = R.color.tap_reason_twitter_title;
			break;
		case FACEBOOK:
			defaultId = R.color.tap_reason_facebook_title;
			break;
		case WHATSAPP:
			defaultId = R.color.tap_reason_whatsapp_title;
			break;
		case KAKAO:
			defaultId = R.color.tap_reason_kakao_title;
			break;
		case VK:
			defaultId = R.color.tap_reason_vk_title;
			break;
		case WECHAT:
			defaultId = R.color.tap_reason_wechat_title;
			break;
		case KIK:
			defaultId = R.color.tap_reason_kik_title;
			break;
		case LINE:
			defaultId = R.color.tap_reason_line_title;
			break;
		case VIBER:
			defaultId = R.color.tap_reason_viber_title;
			break;
		case SMS:
			defaultId = R.color.tap_reason_sms_title;
			break;
		case HANGOUTS:
			defaultId = R.color.tap_reason_google_hangouts_title;
			break;
		}
		return defaultId;
	}

	private int getDefaultMainTitle() {
		int defaultId = R.string.tap_reason_share_app_main_title_text;
		return defaultId;
	}

	private int getDefaultSecondaryTitle() {
		int defaultId = R.string.tap_reason_share_app_secondary_title_text;
		return defaultId;
	}
	
	private int getDefaultOption1Text() {
		int defaultId = R.string.tap_reason_share_app_option_btn;
		return defaultId;
	}
	
	private int getDefaultOption2Text() {
		int defaultId = R.string.tap_reason_share_app_remind_later_option_btn;
		return defaultId;
	}

	/**
	 * Icon for the selected app, with tap_reason_10 for types not listed; used as both the top
	 * icon and the share button drawable.
	 */
	private int getDefaultTopIconByAppType() {
		int defaultId = R.drawable.tap_reason_10;
		switch (appType) {
		case TWITTER:
			defaultId = R.drawable.tap_reason_19;
			break;
		case FACEBOOK:
			defaultId = R.drawable.tap_reason_facebook_6;
			break;
		case WHATSAPP:
			defaultId = R.drawable.tap_reason_whatsapp_3;
			break;
		case KAKAO:
			defaultId = R.drawable.tap_reason_kakao_2;
			break;
		case VK:
			defaultId = R.drawable.tap_reason_vk_3;
			break;
		case WECHAT:
			defaultId = R.drawable.tap_reason_wechat_2;
			break;
		case KIK:
			defaultId = R.drawable.tap_reason_kik_1;
			break;
		case LINE:
			defaultId = R.drawable.tap_reason_line_2;
			break;
		case VIBER:
			defaultId = R.drawable.tap_reason_viber_1;
			break;
		case SMS:
			defaultId = R.drawable.tap_reason_sms_1;
			break;
		case HANGOUTS:
			defaultId = R.drawable.tap_reason_google_hangouts_1;
			break;
		}
		return defaultId;
	}

	@Override
	public void onClick(NormeZoActivity activity, View v) {
        // Styles 1 and 3 match the button views themselves, while the other styles match the
        // surrounding layouts. Remind-later closes the page here, whereas the share handler closes
        // it only on failure.
        int id = v.getId();
        switch (getStyleTypeId()) {
			case 1:
			case 3:
			{
				if (id == R.id.normeZoOption1Btn) {
					onShareAppClick(activity);
				}
				if (id == R.id.normeZoOption2Btn) {
					onLeaveFeedbackClick(activity);
				}
				if (id == R.id.normeZoOption3Btn) {
					onRemindMeLaterClick(activity);
					activity.finish();
				}
				break;
			}
			default:
			{
				if (id == R.id.normeZoOption1BtnLayout) {
					onShareAppClick(activity);
				}
				if (id == R.id.normeZoOption2BtnLayout) {
					onRemindMeLaterClick(activity);
					activity.finish();
				}
				break;
			}
        }
	}

	/**
	 * Looks up an intent that targets appPackageToUse. If none is found, an ERROR with the
	 * missing-package sub-result is reported and the page closes without launching anything.
	 */
	private void onShareAppClick(NormeZoActivity activity) {
        PackageManager packageManager = activity.getPackageManager();
        Intent shareIntent = NormeZoUtils.findIntentForPackage(packageManager, appPackageToUse);
        if (shareIntent == null) {
            NormeZo.reportEventResult(
            	getEventType(),
            	NormeZoEventResult.ERROR,
            	NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
            activity.finish();
        } else {
        	// add the text to share
        	shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        	// Set the appropriate MIME type and put the image path
        	try {
        		if (!TextUtils.isEmpty(imgPath) 
        				&& NormeZoUtils.isExternalStorageReadable(packageManager, activity.getPackageName())
        				&& (new File(imgPath)).exists()) 
        		{
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
                    shareIntent.setType("*/*");
        		}
        	} catch (Exception err) {
        	}

            // The positive result is reported and sent to the listener before the app starts, so
            // it counts even if the user then cancels inside the share app.
            NormeZo.reportEventResult(
            	getEventType(), 
            	NormeZoEventResult.POSITIVE);
            
            // Fire event listener notification
            notifyEventResult(getEventType(), NormeZoEventResult.POSITIVE);
            // The page stays open, so onActivityResult can add the RESULT_OK sub-result when the
            // share app returns.
            activity.startActivityForResult(shareIntent, SHARE_APP_REQUEST_CODE);
        }
	}

	@Override
	public void onActivityResult(NormeZoActivity activity, int requestCode,
			int resultCode, Intent data) {
		// Only the share request code is handled. Other codes, and any result other than
		// RESULT_OK, report nothing, and the page is not closed here.
		switch (requestCode) {
			case SHARE_APP_REQUEST_CODE: {
				if (resultCode == Activity.RESULT_OK) {
					NormeZo.reportEventResult(
	                    getEventType(),
	                    NormeZoEventResult.POSITIVE,
	                    NormeZoEventSubResult.TRIGGERED_ACTION_RESULT_OK);
				}
				break;
			}
			default:
				break;
		}
	}
}
