/*
 * Holds the resolved look of one page: titles, colours, the top icon and three option buttons.
 * Most setters take a page conf, a resource id and a Context. They keep the conf's value when it
 * is set (a non-empty string or a non-zero colour) and otherwise load the resource from the
 * Context. The getters return nothing useful until the matching setter has run: strings stay null
 * and colours stay 0. The plain boolean flags are set directly and start from the constructor's
 * defaults.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoPageConf;

/**
 * Package-private, so only code in the same package can build one and fill it in before drawing a
 * page.
 */
final class NormeZoStyledPageConfiguration {
    // styling configuration
    private boolean showTopIcon = true;
    /**
     * Kept whether or not a URL was given, so a resource id is on hand when topIconUrl is null.
     */
    private int topIconResourceId;
    /**
     * Null when the conf has no top icon URL, including when it gives an empty string.
     */
    private String topIconUrl;
    private String mainTitle;
    private int mainTitleTextColor;
    private String secondaryTitle;
    private int secondaryTitleTextColor;
    // general
    private int headerBGColor;
    private int selectionBGColor;
    private int bodyBGColor;
    private int defaultTextColor;
    /**
     * Text shown between the option buttons, resolved by setOptionsSeparatorText.
     */
    private String optionsSeparatorText;
    // option 1 button
    private String option1BtnText;
    private boolean option1BtnTextIsBold;
    private boolean option1BtnTextShowIcon;
    private int option1BtnTextColor;
    private int option1BtnBGColor;
    private int option1BtnResourceId;
    private String option1BtnUrl;
    // option 2 button
    private String option2BtnText;
    private boolean option2BtnTextIsBold;
    private boolean showOption2Btn;
    private int option2BtnTextColor;
    private int option2BtnBGColor;
    private int option2BtnResourceId;
    private String option2BtnUrl;
    // option 3 button
    private String option3BtnText;
    private boolean option3BtnTextIsBold;
    private boolean showOption3Btn;
    private int option3BtnTextColor;
    private int option3BtnBGColor;

    /**
     * The zeroed colours match Java's field defaults and mean "not resolved yet". The flags differ
     * per button: option 1 starts bold and with its icon, while options 2 and 3 start shown and in
     * regular weight. showTopIcon is already true from its declaration.
     */
    NormeZoStyledPageConfiguration() {
        mainTitleTextColor = 0;
        secondaryTitleTextColor = 0;
        headerBGColor = 0;
        selectionBGColor = 0;
        bodyBGColor = 0;
        defaultTextColor = 0;

        option1BtnTextIsBold = true;
        option1BtnTextShowIcon = true;
        option1BtnTextColor = 0;
        option1BtnBGColor = 0;

        option2BtnTextIsBold = false;
        showOption2Btn = true;
        option2BtnTextColor = 0;
        option2BtnBGColor = 0;

        option3BtnTextIsBold = false;
        showOption3Btn = true;
        option3BtnTextColor = 0;
        option3BtnBGColor = 0;
    }

    boolean isShowTopIcon() {
        return showTopIcon;
    }

    void setShowTopIcon(boolean showTopIcon) {
        this.showTopIcon = showTopIcon;
    }

    int getTopIconResourceId() {
        return topIconResourceId;
    }

    String getTopIconUrl() {
        return topIconUrl;
    }

    /**
     * An empty URL is stored as null rather than as "", so a caller only needs a null check. The
     * resource id is stored on every call, whichever branch runs.
     */
    void setTopIconDrawable(final NormeZoPageConf conf, final int topIconResourceId, final Context context) {
        if (!TextUtils.isEmpty(conf.getTopIconDrawableUrl())) {
            topIconUrl = conf.getTopIconDrawableUrl();
        } else {
            topIconUrl = null;
        }
        this.topIconResourceId = topIconResourceId;
    }

    String getMainTitle() {
        return mainTitle;
    }

    /**
     * With no conf title, the string resource is formatted with the app name from the global
     * configuration as its argument, so the resource is expected to contain a format slot such as
     * %s.
     */
    @SuppressLint("DefaultLocale")
    void setMainTitle(final NormeZoPageConf conf, final int titleResId, final Context context, final boolean isDialog) {
        if (TextUtils.isEmpty(conf.getMainTitle())) {
            mainTitle = context.getString(titleResId, NormeZo.getConf().getAppName());
        } else {
            mainTitle = conf.getMainTitle();
        }
        // Upper-casing runs after both branches, so a dialog also upper-cases a title supplied by
        // the conf. "Rate us" becomes "RATE US".
        if (isDialog) {
            mainTitle = mainTitle.toUpperCase();
        }
    }

    int getMainTitleTextColor() {
        return mainTitleTextColor;
    }

    /**
     * 0 is the "unset" marker. If the conf returns 0, the colour is read from colorResId. Any
     * other value, such as 0xFF112233, is used as-is. A fully transparent black (0x00000000) can
     * therefore never be requested through the conf.
     */
    void setMainTitleTextColor(final NormeZoPageConf conf, final int colorResId, final Context context) {
        if (conf.getMainTitleTextColor() == 0) {
            mainTitleTextColor = context.getResources().getColor(colorResId);
        } else {
            mainTitleTextColor = conf.getMainTitleTextColor();
        }
    }

    String getSecondaryTitle() {
        return secondaryTitle;
    }

    /**
     * Works like setMainTitle: the fallback resource is formatted with the app name. There is no
     * dialog upper-casing here. The parameter order is conf, context, id, unlike the colour
     * setters.
     */
    void setSecondaryTitle(final NormeZoPageConf conf,
                           final Context context,
                           final int titleResId) {
        if (TextUtils.isEmpty(conf.getSecondaryTitle())) {
            secondaryTitle = context.getString(titleResId, NormeZo.getConf().getAppName());
        } else {
            secondaryTitle = conf.getSecondaryTitle();
        }
    }

    int getSecondaryTitleTextColor() {
        return secondaryTitleTextColor;
    }

    void setSecondaryTitleTextColor(final NormeZoPageConf conf, final int colorResId, final Context context) {
        if (conf.getSecondaryTitleTextColor() == 0) {
            secondaryTitleTextColor = context.getResources().getColor(colorResId);
        } else {
            secondaryTitleTextColor = conf.getSecondaryTitleTextColor();
        }
    }

    int getHeaderBGColor() {
        return headerBGColor;
    }

    /**
     * Same 0-means-unset rule as setMainTitleTextColor. The header colour is replaced only by a
     * non-zero conf value.
     */
    void setHeaderBGColor(final NormeZoPageConf conf, final int colorResId, final Context context) {
        if (conf.getHeaderBGColor() == 0) {
            headerBGColor = context.getResources().getColor(colorResId);
        } else {
            headerBGColor = conf.getHeaderBGColor();
        }
    }

    int getSelectionBGColor() {
        return selectionBGColor;
    }

    /**
     * Same fallback rule. The selection colour is loaded from colorResId only when the conf
     * reports 0.
     */
    void setSelectionBGColor(final NormeZoPageConf conf,
                             final int colorResId,
                             final Context context) {
        if (conf.getSelectionBGColor() == 0) {
            selectionBGColor = context.getResources().getColor(colorResId);
        } else {
            selectionBGColor = conf.getSelectionBGColor();
        }
    }

    int getBodyBGColor() {
        return bodyBGColor;
    }

    /**
     * Same fallback rule applied to the page body's background.
     */
    void setBodyBGColor(final NormeZoPageConf conf, final int colorResId, final Context context) {
        if (conf.getBodyBGColor() == 0) {
            bodyBGColor = context.getResources().getColor(colorResId);
        } else {
            bodyBGColor = conf.getBodyBGColor();
        }
    }

    String getOptionsSeparatorText() {
        return optionsSeparatorText;
    }

    /**
     * Unlike the titles, the fallback resource is read without format arguments, so it must not
     * rely on a format slot.
     */
    void setOptionsSeparatorText(final NormeZoPageConf conf,
                                 final Context context,
                                 final int textResId) {
        if (TextUtils.isEmpty(conf.getOptionsSeparatorText())) {
            optionsSeparatorText = context.getString(textResId);
        } else {
            optionsSeparatorText = conf.getOptionsSeparatorText();
        }
    }

    int getDefaultTextColor() {
        return defaultTextColor;
    }

    /**
     * Same fallback rule for the text colour used where no element-specific colour applies.
     */
    void setDefaultTextColor(final NormeZoPageConf conf,
                             final int colorResId,
                             final Context context) {
        if (conf.getDefaultTextColor() == 0) {
            defaultTextColor = context.getResources().getColor(colorResId);
        } else {
            defaultTextColor = conf.getDefaultTextColor();
        }
    }

    String getOption1BtnText() {
        return option1BtnText;
    }

    /**
     * A null or empty conf text falls back to the plain string resource. The bold and icon flags
     * are set separately and are not touched here.
     */
    void setOption1BtnText(final NormeZoPageConf conf,
                           final Context context,
                           final int textResId) {
        if (TextUtils.isEmpty(conf.getOption1BtnText())) {
            option1BtnText = context.getString(textResId);
        } else {
            option1BtnText = conf.getOption1BtnText();
        }
    }

    boolean isOption1BtnTextIsBold() {
        return option1BtnTextIsBold;
    }

    void setOption1BtnTextIsBold(boolean option1BtnTextIsBold) {
        this.option1BtnTextIsBold = option1BtnTextIsBold;
    }

    boolean isOption1BtnTextShowIcon() {
        return option1BtnTextShowIcon;
    }

    void setOption1BtnTextShowIcon(boolean option1BtnTextShowIcon) {
        this.option1BtnTextShowIcon = option1BtnTextShowIcon;
    }

    int getOption1BtnTextColor() {
        return option1BtnTextColor;
    }

    /**
     * Same fallback rule. For example, if the conf gives 0, the colour comes from colorResId.
     */
    void setOption1BtnTextColor(final NormeZoPageConf conf,
                                final int colorResId,
                                final Context context) {
        if (conf.getOption1BtnTextColor() == 0) {
            option1BtnTextColor = context.getResources().getColor(colorResId);
        } else {
            option1BtnTextColor = conf.getOption1BtnTextColor();
        }
    }

    int getOption1BtnBGColor() {
        return option1BtnBGColor;
    }

    /**
     * Same fallback rule for option 1's background colour.
     */
    void setOption1BtnBGColor(final NormeZoPageConf conf,
                              final int colorResId,
                              final Context context) {
        if (conf.getOption1BtnBGColor() == 0) {
            option1BtnBGColor = context.getResources().getColor(colorResId);
        } else {
            option1BtnBGColor = conf.getOption1BtnBGColor();
        }
    }

    int getOption1BtnResourceId() {
        return option1BtnResourceId;
    }

    String getOption1BtnUrl() {
        return option1BtnUrl;
    }

    /**
     * Mirrors setTopIconDrawable: an empty conf URL becomes null, and the given resource id is
     * always stored next to it.
     */
    void setOption1BtnDrawable(final NormeZoPageConf conf,
                               final int option1BtnResourceId,
                               final Context context) {
        if (!TextUtils.isEmpty(conf.getOption1BtnDrawableUrl())) {
            option1BtnUrl = conf.getOption1BtnDrawableUrl();
        } else {
            option1BtnUrl = null;
        }
        this.option1BtnResourceId = option1BtnResourceId;
    }

    String getOption2BtnText() {
        return option2BtnText;
    }

    /**
     * Same text fallback as option 1, read from the conf's option 2 text.
     */
    void setOption2BtnText(final NormeZoPageConf conf,
                           final Context context,
                           final int textResId) {
        if (TextUtils.isEmpty(conf.getOption2BtnText())) {
            option2BtnText = context.getString(textResId);
        } else {
            option2BtnText = conf.getOption2BtnText();
        }
    }

    boolean isOption2BtnTextIsBold() {
        return option2BtnTextIsBold;
    }

    void setOption2BtnTextIsBold(final boolean option2BtnTextIsBold) {
        this.option2BtnTextIsBold = option2BtnTextIsBold;
    }

    boolean isShowOption2Btn() {
        return showOption2Btn;
    }

    void setShowOption2Btn(final boolean showOption2Btn) {
        this.showOption2Btn = showOption2Btn;
    }

    int getOption2BtnTextColor() {
        return option2BtnTextColor;
    }

    /**
     * Same 0-means-unset fallback for option 2's text colour.
     */
    void setOption2BtnTextColor(final NormeZoPageConf conf,
                                final int colorResId,
                                final Context context) {
        if (conf.getOption2BtnTextColor() == 0) {
            option2BtnTextColor = context.getResources().getColor(colorResId);
        } else {
            option2BtnTextColor = conf.getOption2BtnTextColor();
        }
    }

    int getOption2BtnBGColor() {
        return option2BtnBGColor;
    }

    /**
     * Same fallback rule for option 2's background colour.
     */
    void setOption2BtnBGColor(final NormeZoPageConf conf,
                              final int colorResId,
                              final Context context) {
        if (conf.getOption2BtnBGColor() == 0) {
            option2BtnBGColor = context.getResources().getColor(colorResId);
        } else {
            option2BtnBGColor = conf.getOption2BtnBGColor();
        }
    }

    int getOption2BtnResourceId() {
        return option2BtnResourceId;
    }

    String getOption2BtnUrl() {
        return option2BtnUrl;
    }

    /**
     * Same URL-or-null handling as the other drawables. The option 2 resource id is stored on
     * every call.
     */
    void setOption2BtnDrawable(final NormeZoPageConf conf,
                               final int option2BtnResourceId,
                               final Context context) {
        if (!TextUtils.isEmpty(conf.getOption2BtnDrawableUrl())) {
            option2BtnUrl = conf.getOption2BtnDrawableUrl();
        } else {
            option2BtnUrl = null;
        }
        this.option2BtnResourceId = option2BtnResourceId;
    }

    String getOption3BtnText() {
        return option3BtnText;
    }

    /**
     * Option 3 has text, colours, bold and visibility state, but no drawable or URL.
     */
    void setOption3BtnText(final NormeZoPageConf conf,
                           final Context context,
                           final int textResId) {
        if (TextUtils.isEmpty(conf.getOption3BtnText())) {
            option3BtnText = context.getString(textResId);
        } else {
            option3BtnText = conf.getOption3BtnText();
        }
    }

    boolean isOption3BtnTextIsBold() {
        return option3BtnTextIsBold;
    }

    void setOption3BtnTextIsBold(final boolean option3BtnTextIsBold) {
        this.option3BtnTextIsBold = option3BtnTextIsBold;
    }

    boolean isShowOption3Btn() {
        return showOption3Btn;
    }

    void setShowOption3Btn(final boolean showOption3Btn) {
        this.showOption3Btn = showOption3Btn;
    }

    int getOption3BtnTextColor() {
        return option3BtnTextColor;
    }

    /**
     * Same 0-means-unset fallback for option 3's text colour.
     */
    void setOption3BtnTextColor(final NormeZoPageConf conf,
                                final int colorResId,
                                final Context context) {
        if (conf.getOption3BtnTextColor() == 0) {
            option3BtnTextColor = context.getResources().getColor(colorResId);
        } else {
            option3BtnTextColor = conf.getOption3BtnTextColor();
        }
    }

    int getOption3BtnBGColor() {
        return option3BtnBGColor;
    }

    /**
     * Same fallback rule for option 3's background colour. This is the last resolving setter.
     */
    void setOption3BtnBGColor(final NormeZoPageConf conf,
                              final int colorResId,
                              final Context context) {
        if (conf.getOption3BtnBGColor() == 0) {
            option3BtnBGColor = context.getResources().getColor(colorResId);
        } else {
            option3BtnBGColor = conf.getOption3BtnBGColor();
        }
    }
}
