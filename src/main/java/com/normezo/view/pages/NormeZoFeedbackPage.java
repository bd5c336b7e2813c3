/*
 * Builds and drives the feedback rule page that NormeZoActivity hosts. parseBundle reads the
 * target app package from the page params and reports whether it is usable. configurePage lays
 * style-specific colors, drawables and texts over shared defaults, using the per-event-type UI
 * conf, then hands the result to the base class. onClick finishes the activity and, depending on
 * the style id, reports the chosen result, lets a registered result listener take over, or opens a
 * feedback email intent for the stored package. appPackageToUse is the state shared between
 * parseBundle and onClick, so parseBundle has to succeed before a click can reach the email path.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoPageConf;
import com.normezo.sdk.NormeZoCustomEvent;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventType;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

final class NormeZoFeedbackPage extends NormeZoRulePageBase {

    /**
     * Package passed to the feedback email intent; parseBundle sets it and leaves it non-empty
     * whenever it returns true.
     */
    private String appPackageToUse;

    public NormeZoFeedbackPage(Bundle params, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
        super(params, eventType, (byte) 1);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void configurePage(NormeZoActivity activity) {
        // Any exception while building the configuration is logged and swallowed, and the final
        // configurePage(activity, pageConf) call is then skipped.
        try {

            // conf holds the UI settings for this event type; each setter below takes conf
            // together with a resource default, and NormeZoStyledPageConfiguration decides which
            // of the two applies.
            NormeZoPageConf conf = NormeZo.getConf().getUiConfByEventType(getEventType());

            NormeZoStyledPageConfiguration pageConf = new NormeZoStyledPageConfiguration();

            // Default configuration for all styles

            // Icon
            pageConf.setTopIconDrawable(conf, R.drawable.tap_reason_feedback_4, activity);
            // These defaults run before the switch so each style case only overrides what differs;
            // for example, style 2 replaces the option 2 text set a few lines below with the
            // remind-later string.
            pageConf.setSelectionBGColor(conf, R.color.tap_reason_default_selected_color, activity);

            // Default texts
            pageConf.setMainTitle(conf, R.string.tap_reason_feedback_dialog_main_title_text, activity, true);

            pageConf.setSecondaryTitle(conf, activity, R.string.tap_reason_feedback_dialog_secondary_title_text);

            // default button 1 - positive feedback
            pageConf.setOption1BtnTextShowIcon(conf.isOption1BtnTextShowIcon());
            pageConf.setOption1BtnText(conf, activity, R.string.tap_reason_feedback_dialog_leave_feedback);
            pageConf.setOption1BtnTextIsBold(conf.isOption1BtnTextIsBold());
            pageConf.setOption1BtnDrawable(conf, R.drawable.tap_reason_23, activity);

            // default button 2 - negative feedback
            pageConf.setOption2BtnText(conf, activity, R.string.tap_reason_feedback_dialog_leave_negative_feedback);
            pageConf.setOption2BtnTextIsBold(conf.isOption2BtnTextIsBold());
            pageConf.setShowOption2Btn(conf.isShowOption2Btn());

            // default button 3 - maybe later
            pageConf.setOption3BtnText(conf, activity, R.string.tap_reason_feedback_dialog_remind_later_option);
            pageConf.setOption3BtnTextIsBold(conf.isOption3BtnTextIsBold());
            pageConf.setShowOption3Btn(conf.isShowOption3Btn());

            // A style id outside 1 to 4 matches no case, so only the shared defaults above are
            // applied.
            switch (getStyleTypeId()) {
                case 1:
                    // Default configuration for style 1
                    pageConf.setShowTopIcon(conf.isShowTopIcon());
                    pageConf.setHeaderBGColor(conf, R.color.tap_reason_green, activity);
                    pageConf.setMainTitleTextColor(conf, R.color.tap_reason_white, activity);
                    pageConf.setSecondaryTitleTextColor(conf, R.color.tap_reason_white, activity);

                    pageConf.setOption1BtnBGColor(conf, R.color.tap_reason_white, activity);
                    pageConf.setOption1BtnTextColor(conf, R.color.tap_reason_black, activity);

                    pageConf.setOption2BtnBGColor(conf, R.color.tap_reason_white, activity);
                    pageConf.setOption2BtnTextColor(conf, R.color.tap_reason_black, activity);

                    pageConf.setOption3BtnBGColor(conf, R.color.tap_reason_white, activity);
                    pageConf.setOption3BtnTextColor(conf, R.color.tap_reason_black, activity);

                    break;

                // Style 2 relabels option 2 as remind-later and adds a separator text, which
                // matches onClick mapping its second button layout to onRemindMeLaterClick.
                case 2:
                    // Default configuration for style 2
                    pageConf.setShowTopIcon(conf.isShowTopIcon());

                    pageConf.setMainTitleTextColor(conf, R.color.tap_reason_white, activity);
                    pageConf.setSecondaryTitleTextColor(conf, R.color.tap_reason_black, activity);

                    pageConf.setHeaderBGColor(conf, R.color.tap_reason_green, activity);
                    pageConf.setBodyBGColor(conf, R.color.tap_reason_white, activity);

                    pageConf.setOption1BtnBGColor(conf, R.color.tap_reason_green, activity);
                    pageConf.setOption1BtnTextColor(conf, R.color.tap_reason_white, activity);

                    pageConf.setOption2BtnBGColor(conf, android.R.color.transparent, activity);
                    pageConf.setOption2BtnTextColor(conf, R.color.tap_reason_black, activity);
                    pageConf.setOption2BtnDrawable(conf, R.drawable.tap_reason_29, activity);

                    // Default texts
                    pageConf.setOption2BtnText(conf, activity, R.string.tap_reason_feedback_dialog_remind_later_option);
                    pageConf.setOptionsSeparatorText(conf, activity, R.string.tap_reason_options_separator_text);

                    break;

                case 3:
                    // Default configuration for style 3

                    // The top icon is always shown in this style
                    pageConf.setShowTopIcon(true);

                    pageConf.setHeaderBGColor(conf, android.R.color.transparent, activity);
                    pageConf.setBodyBGColor(conf, R.color.tap_reason_white, activity);

                    pageConf.setMainTitleTextColor(conf, R.color.tap_reason_pomegranate_red, activity);
                    pageConf.setSecondaryTitleTextColor(conf, R.color.tap_reason_concrete_grey, activity);

                    pageConf.setOption1BtnBGColor(conf, R.color.tap_reason_nephritis_green, activity);
                    pageConf.setOption1BtnTextColor(conf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);

                    pageConf.setOption2BtnBGColor(conf, R.color.tap_reason_orange_orange, activity);
                    pageConf.setOption2BtnTextColor(conf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);

                    pageConf.setOption3BtnBGColor(conf, R.color.tap_reason_midnight_blue_grey, activity);
                    pageConf.setOption3BtnTextColor(conf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);

                    break;

                case 4:
                    // Default configuration for style 4

                    // Set the main title again, this time with the flag off
                    pageConf.setMainTitle(conf, R.string.tap_reason_feedback_dialog_main_title_text, activity, false);

                    pageConf.setMainTitleTextColor(conf, R.color.tap_reason_black, activity);
                    pageConf.setSecondaryTitleTextColor(conf, R.color.tap_reason_black, activity);
                    pageConf.setHeaderBGColor(conf, android.R.color.transparent, activity);
                    pageConf.setBodyBGColor(conf, R.color.tap_reason_white, activity);

                    pageConf.setOption1BtnTextColor(conf, R.color.tap_reason_midnight_blue_grey, activity);
                    pageConf.setOption1BtnDrawable(conf, R.drawable.tap_reason_feedback_4, activity);

                    pageConf.setOption2BtnTextColor(conf, R.color.tap_reason_midnight_blue_grey, activity);
                    pageConf.setOption2BtnDrawable(conf, R.drawable.tap_reason_29, activity);
                    pageConf.setOption2BtnText(conf, activity, R.string.tap_reason_rate_dialog_remind_later_option);

                    break;
            }

            configurePage(activity, pageConf);
        } catch (Exception e) {
            Log.e("NormeZo", "Error parsing feedback page configuration", e);
        }
    }

    @Override
    public void onClick(NormeZoActivity rulePageToOpen, View v) {
        // Styles 1 and 3 react to the three option button ids, while styles 2 and 4 react to the
        // option 1 and 2 button layouts; any other style id does nothing, and the activity stays
        // open.
        switch (getStyleTypeId()) {
            case 1:
            case 3:

                // finish is called before the click is handled, so the dialog closes whether the
                // email opens, an error is reported or an exception is thrown.
                rulePageToOpen.finish();

                if (v.getId() == R.id.normeZoOption1Btn || v.getId() == R.id.normeZoOption2Btn) {

                    try {
                        // Options 1 and 2 both notify POSITIVE as the event result, and the
                        // sub-result reported next records which one was chosen; for example,
                        // option 2 yields POSITIVE with sub-result NEGATIVE plus a
                        // NEGATIVE_FEEDBACK custom event.
                        notifyEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT,
                                NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);

                        // Report the selection
                        if (v.getId() == R.id.normeZoOption1Btn) {
                            NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT,
                                    NormeZoAdvancedListener.NormeZoEventResult.POSITIVE, NormeZoAdvancedListener.NormeZoEventSubResult.POSITIVE);

                            // Report positive custom event
                            NormeZo.reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType.POSITIVE_FEEDBACK, rulePageToOpen);

                        } else if (v.getId() == R.id.normeZoOption2Btn) {
                            NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT,
                                    NormeZoAdvancedListener.NormeZoEventResult.POSITIVE, NormeZoAdvancedListener.NormeZoEventSubResult.NEGATIVE);

                            // Report negative custom event
                            NormeZo.reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType.NEGATIVE_FEEDBACK, rulePageToOpen);

                        }

                        // If the user listener handled this app event
                        boolean listenerHandled = NormeZo.getConf().getOnEventResultListener() != null
                                && NormeZo.getConf().getOnEventResultListener().onNormeZoUserFeedback(NormeZoAdvancedListener.NormeZoEventTypes.FEEDBACK_EVENT);

                        // The listener didn't handle it, open the feedback email
                        if (!listenerHandled) {
                            // The enclosing check admits only option 1 or option 2, so one of the
                            // two branches below always sets emailContent, and getString fills the
                            // configured app name into the chosen template.
                            String emailContent = null;

                            if (v.getId() == R.id.normeZoOption1Btn) {
                                emailContent = rulePageToOpen.getString(R.string.tap_reason_feedback_send_email_positive_feedback, NormeZo.getConf().getAppName());
                            } else if (v.getId() == R.id.normeZoOption2Btn) {
                                emailContent = rulePageToOpen.getString(R.string.tap_reason_feedback_send_email_negative_feedback, NormeZo.getConf().getAppName());
                            }

                            Intent intent = NormeZoUtils.generateFeedbackEmailIntent(rulePageToOpen.getPackageManager(), appPackageToUse,
                                    emailContent);

                            // A null intent starts no activity and is reported as ERROR with
                            // ERROR_APP_PACKAGE_DOESNT_EXIST, using getEventType() rather than the
                            // FEEDBACK_EVENT constant used above.
                            if (intent != null) {
                                rulePageToOpen.startActivity(intent);
                            } else {
                                NormeZo.reportEventResult(
                                        getEventType(),
                                        NormeZoAdvancedListener.NormeZoEventResult.ERROR,
                                        NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
                            }
                        }

                    } catch (Throwable e) {
                        // Throwable is caught, so a failure in reporting, in the listener or in
                        // startActivity is only logged; the activity has already been finished.
                        Log.e("NormeZo", "Error while trying to get feedback from user", e);
                    }
                } else if (v.getId() == R.id.normeZoOption3Btn) {

                    // Treat this as 'Remind me later'
                    onRemindMeLaterClick(rulePageToOpen);

                }

                break;

            case 2:
            case 4:

                rulePageToOpen.finish();

                // onLeaveFeedbackClick and onRemindMeLaterClick come from the base class; a tap on
                // any other view only finishes the activity.
                if (v.getId() == R.id.normeZoOption1BtnLayout) {
                    onLeaveFeedbackClick(rulePageToOpen);
                } else if (v.getId() == R.id.normeZoOption2BtnLayout) {
                    onRemindMeLaterClick(rulePageToOpen);
                }

                break;
        }
    }

    @Override
    public boolean parseBundle() {
        // result stays false unless the params are non-empty and yield a non-empty package string.
        boolean result = false;
        Bundle params = getParams();

        if (params != null && !params.isEmpty()) {
            // If the key is missing, appPackageToUse keeps its earlier value, which is null on a
            // new page, so the TextUtils.isEmpty check below rejects both a missing key and an
            // empty string.
            if (params.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM")) {
                appPackageToUse = params.getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");
            }

            if (TextUtils.isEmpty(appPackageToUse)) {
                Log.e("NormeZo", "FeedbackAppEvent - No app package was provided");
            } else {
                result = true;
            }

        } else {
            Log.e("NormeZo", "FeedbackAppEvent - Please make sure that params bundle exists in the intent");
        }

        // NormeZoActivity stores this as validData; on false it never calls the page's onCreate,
        // and every click then just finishes the activity.
        return result;
    }

}
