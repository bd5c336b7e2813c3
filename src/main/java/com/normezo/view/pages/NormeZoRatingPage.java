/*
 * Builds and drives the rating prompt page. configurePage looks up the UI configuration for this
 * page's event type and fills a NormeZoStyledPageConfiguration with shared defaults. It then
 * applies the overrides for the style id from getStyleTypeId and passes the result to the base
 * class overload. onClick closes the activity and picks an action from the clicked view's id:
 * styles 1 and 3 use three option buttons, while styles 2 and 4 use two button layouts.
 * onRateAppClicked opens the store link only when some activity can handle it, and reports either
 * a positive result or an error.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoPageConf;
import com.normezo.view.base.NormeZoActivity;

import java.util.List;

/**
 * Package-private and final, so it is created only inside this package; all its page behaviour
 * comes from overriding the base page hooks.
 */
final class NormeZoRatingPage extends NormeZoRulePageBase {

    public NormeZoRatingPage(Bundle data, NormeZoEventTypes eventType) {
        // Passes the bundle and event type unchanged, together with a fixed third argument that
        // every rating page shares.
        super(data, eventType, (byte) 1);
    }

    /**
     * The ResourceAsColor lint warning is suppressed because color resource ids are passed to the
     * setters below, which also take the page config and activity.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    protected void configurePage(NormeZoActivity normeZoActivity) {
        try {

            // If this lookup returns null, the direct call on pageConf a few lines down throws,
            // the catch below logs it, and the page is never configured.
            final NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());

            NormeZoStyledPageConfiguration pageConfiguration = new NormeZoStyledPageConfiguration();

            // These defaults apply to every style; a style case below may call the same setter
            // again afterwards, as style 3 does for the top icon.
            pageConfiguration.setTopIconDrawable(pageConf, R.drawable.tap_reason_rate_stars, normeZoActivity);
            pageConfiguration.setSelectionBGColor(pageConf, R.color.tap_reason_default_selected_color, normeZoActivity);

            //main title defaults
            pageConfiguration.setMainTitle(pageConf, R.string.tap_reason_rate_dialog_main_title_text, normeZoActivity, true);

            //secondary title defaults
            pageConfiguration.setSecondaryTitle(pageConf, normeZoActivity, R.string.tap_reason_rate_dialog_secondary_title_text);

            //option1 button defaults
            pageConfiguration.setOption1BtnText(pageConf, normeZoActivity, R.string.tap_reason_rate_dialog_rate_app);
            // Bold, show-icon and visibility flags are copied straight from the config, so they
            // have no resource fallback.
            pageConfiguration.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());
            pageConfiguration.setOption1BtnTextShowIcon(pageConf.isOption1BtnTextShowIcon());
            pageConfiguration.setOption1BtnDrawable(pageConf, R.drawable.tap_reason_google_play, normeZoActivity);

            //option2 button defaults
            pageConfiguration.setOption2BtnText(pageConf, normeZoActivity, R.string.tap_reason_rate_dialog_needs_improvement);
            pageConfiguration.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
            pageConfiguration.setShowOption2Btn(pageConf.isShowOption2Btn());


            //option3 button defaults
            pageConfiguration.setOption3BtnText(pageConf, normeZoActivity, R.string.tap_reason_rate_dialog_remind_later_option);
            pageConfiguration.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
            pageConfiguration.setShowOption3Btn(pageConf.isShowOption3Btn());

            // Style ids other than 1 to 4 match no case, so only the shared defaults above reach
            // configurePage.
            switch (getStyleTypeId()) {
                // Style 1 sets colors for all three option buttons, matching onClick, where style
                // 1 handles option 3 as well.
                case 1:
                    //set show top icon
                    pageConfiguration.setShowTopIcon(pageConf.isShowTopIcon());
                    //header background color
                    pageConfiguration.setHeaderBGColor(pageConf, R.color.tap_reason_green, normeZoActivity);
                    //main title color
                    pageConfiguration.setMainTitleTextColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //secondary title color
                    pageConfiguration.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //option1 button background color
                    pageConfiguration.setOption1BtnBGColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //option1 button text color
                    pageConfiguration.setOption1BtnTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    //option2 button background color
                    pageConfiguration.setOption2BtnBGColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //option2 button text color
                    pageConfiguration.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    //option3 button background color
                    pageConfiguration.setOption3BtnBGColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //option3 button text color
                    pageConfiguration.setOption3BtnTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    break;

                // Style 2 sets no option 3 colors and relabels option 2 with the remind-later text
                // and an icon; onClick agrees, treating the second layout as remind-later.
                case 2:
                    //---set show top icon
                    pageConfiguration.setShowTopIcon(pageConf.isShowTopIcon());
                    //---main title text color
                    pageConfiguration.setMainTitleTextColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //---secondary title text color
                    pageConfiguration.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    //---header background color
                    pageConfiguration.setHeaderBGColor(pageConf, R.color.tap_reason_green, normeZoActivity);
                    //---body background color
                    pageConfiguration.setBodyBGColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //---option1 btn background color
                    pageConfiguration.setOption1BtnBGColor(pageConf, R.color.tap_reason_green, normeZoActivity);
                    //---option1 btn text color
                    pageConfiguration.setOption1BtnTextColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //---option2 btn background color
                    pageConfiguration.setOption2BtnBGColor(pageConf, android.R.color.transparent, normeZoActivity);
                    //---option2 btn text color
                    pageConfiguration.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    //---option2 btn drawable
                    pageConfiguration.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, normeZoActivity);
                    //---option2 btn text
                    pageConfiguration.setOption2BtnText(pageConf, normeZoActivity, R.string.tap_reason_rate_dialog_remind_later_option);
                    //---option separator text
                    pageConfiguration.setOptionsSeparatorText(pageConf, normeZoActivity, R.string.tap_reason_options_separator_text);
                    break;

                // Style 3 replaces the default top icon and shows it regardless of the config's
                // show-top-icon flag.
                case 3:
                    //top icon
                    pageConfiguration.setTopIconDrawable(pageConf, R.drawable.tap_reason_9, normeZoActivity);
                    // Hard-coded true instead of pageConf.isShowTopIcon(), unlike styles 1 and 2.
                    pageConfiguration.setShowTopIcon(true);
                    pageConfiguration.setHeaderBGColor(pageConf, android.R.color.transparent, normeZoActivity);
                    //body
                    pageConfiguration.setBodyBGColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //title
                    pageConfiguration.setMainTitleTextColor(pageConf, R.color.tap_reason_pomegranate_red, normeZoActivity);
                    pageConfiguration.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_concrete_grey, normeZoActivity);
                    //buttons
                    pageConfiguration.setOption1BtnBGColor(pageConf, R.color.tap_reason_nephritis_green, normeZoActivity);
                    // All three buttons in style 3 share one text color resource and differ only
                    // in background.
                    pageConfiguration.setOption1BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, normeZoActivity);
                    pageConfiguration.setOption2BtnBGColor(pageConf, R.color.tap_reason_orange_orange, normeZoActivity);
                    pageConfiguration.setOption2BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, normeZoActivity);
                    pageConfiguration.setOption3BtnBGColor(pageConf, R.color.tap_reason_midnight_blue_grey, normeZoActivity);
                    pageConfiguration.setOption3BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, normeZoActivity);
                    break;

                // Like style 2, style 4 relabels option 2 as remind-later with an icon, and
                // onClick maps its second layout to that action.
                case 4:
                    //top icon
                    pageConfiguration.setTopIconDrawable(pageConf, R.drawable.tap_reason_pink_heart, normeZoActivity);
                    // Sets the main title a second time, now with false as the last argument where
                    // the shared default passed true.
                    pageConfiguration.setMainTitle(pageConf, R.string.tap_reason_rate_dialog_main_title_text, normeZoActivity, false);
                    pageConfiguration.setMainTitleTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    pageConfiguration.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, normeZoActivity);
                    //header
                    pageConfiguration.setHeaderBGColor(pageConf, android.R.color.transparent, normeZoActivity);
                    //body
                    pageConfiguration.setBodyBGColor(pageConf, R.color.tap_reason_white, normeZoActivity);
                    //btns
                    pageConfiguration.setOption1BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, normeZoActivity);
                    pageConfiguration.setOption2BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, normeZoActivity);
                    pageConfiguration.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, normeZoActivity);
                    pageConfiguration.setOption2BtnText(pageConf, normeZoActivity, R.string.tap_reason_rate_dialog_remind_later_option);
                    break;
            }

            // Reached only if every setter above completed; the base overload receives the fully
            // built configuration.
            this.configurePage(normeZoActivity, pageConfiguration);
        } catch (Exception e) {
            // Any exception during configuration ends up here and is only logged under the
            // "NormeZo" tag; nothing is rethrown.
            Log.e("NormeZo", "Error parsing rating page configuration",
                    e);
        }
    }

    @Override
    public void onClick(NormeZoActivity activity, View v) {
        // For a style id outside 1 to 4 a click does nothing at all, and the activity stays open.
        switch (getStyleTypeId()) {
            case 1:
            case 3: {
                // The activity is finished before the id is checked, so a click on any view in
                // this style closes the page, even one that matches no branch.
                activity.finish();

                // library resource ids are not constant, so no switch here
                int viewId = v.getId();
                // In styles 1 and 3 option 1 rates the app, option 2 leads to feedback, and option
                // 3 means remind later.
                if (viewId == R.id.normeZoOption1Btn) {
                    this.onRateAppClicked(activity);
                } else if (viewId == R.id.normeZoOption2Btn) {
                    this.onLeaveFeedbackClick(activity);
                } else if (viewId == R.id.normeZoOption3Btn) {
                    this.onRemindMeLaterClick(activity);
                }
                break;
            }

            case 2:
            case 4: {
                // As with styles 1 and 3, the activity closes before dispatch.
                activity.finish();

                int viewId = v.getId();
                // Styles 2 and 4 compare against the layout ids rather than the button ids, and
                // they have only two actions: the second layout triggers remind-later, consistent
                // with the relabelled option 2 text.
                if (viewId == R.id.normeZoOption1BtnLayout) {
                    this.onRateAppClicked(activity);
                } else if (viewId == R.id.normeZoOption2BtnLayout) {
                    this.onRemindMeLaterClick(activity);
                }
                break;
            }
        }
    }


    /**
     * Builds an ACTION_VIEW intent for the store URI that the config builds for this activity.
     */
    private void onRateAppClicked(NormeZoActivity activity) {
        Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(NormeZo.getConf().getGooglePlayIntentUri(activity)));

        // With flags 0, queryIntentActivities lists every activity able to handle the intent,
        // which tells whether startActivity has a target.
        List<ResolveInfo> prefApps = activity.getPackageManager().queryIntentActivities(i, 0);
        // Both null and an empty list count as "no handler" and take the error branch.
        if (prefApps != null && !prefApps.isEmpty()) {

            // The positive result is notified locally and reported to NormeZo before the store is
            // launched, so both happen even if starting the activity fails.
            notifyEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
                    NormeZoEventResult.POSITIVE);
            NormeZo.reportEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
                    NormeZoEventResult.POSITIVE);
            activity.startActivity(i);
        } else {
            // With no handler the page only reports ERROR with the app-store sub-result;
            // notifyEventResult is not called here and nothing is launched. Because onClick
            // already finished the activity, the user sees no further screen.
            NormeZo.reportEventResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT,
                    NormeZoEventResult.ERROR, NormeZoEventSubResult.ERROR_OPENING_APPSTORE);
        }
    }

    /**
     * Reads nothing from the bundle and always returns true, since this page needs no extra
     * fields.
     */
    @Override
    public boolean parseBundle() {
        return true;
    }
}
