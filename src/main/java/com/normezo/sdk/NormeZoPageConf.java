/*
 * Holds the look of one feedback page: header icon and titles, background and text colors, up to
 * three option buttons with their drawables, and a UI template id, each with a default set in the
 * constructor. Values arrive either through the chained setters used by the developer or through
 * parseFromJson, which applies a server list of code/value pairs. Each setter records its property
 * code in a shared set, and parseFromJson skips any code in that set. So a developer value
 * survives later server updates whatever the call order. prefetchNetworkDrawables hands the
 * non-empty drawable URLs to the image loader.
 */
package com.normezo.sdk;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NormeZoConfiguration.getUiConfByEventType creates one instance per event type, passing itself
 * in, and returns that same instance on later calls for the type.
 */
public class NormeZoPageConf {
    /**
     * Template ids are bytes, and -1 means neither the developer nor the server has chosen one;
     * parseFromJson never sets 0 because it ignores a zero C value.
     */
    public static final byte UI_TEMPLATE_NOT_SPECIFIED = (byte) -1;
    public static final byte UI_TEMPLATE_THREE_BUTTONS_STYLE_1 = 1;
    public static final byte UI_TEMPLATE_TWO_BUTTONS_STYLE_1 = 2;    
    public static final byte UI_TEMPLATE_THREE_BUTTONS_STYLE_2 = 3;
    public static final byte UI_TEMPLATE_TWO_BUTTONS_STYLE_2 = 4;
    
    /**
     * setUiTemplateId records its change under this code in propertiesChangedByUser; being
     * negative, it cannot collide with any of the positive property codes below.
     */
    private static final long INTERNAL_UI_TEMPLATE_ID = -1; 
    /**
     * Property codes are matched against the A field of each server entry and double as keys in
     * propertiesChangedByUser; all of them are distinct, and each maps to exactly one field.
     */
    private static final long SHOW_TOP_ICON_CODE = 0x0001;
    private static final long TOP_ICON_DRAWABLE_NAME = 0x0002;
    private static final long MAIN_TITLE = 0x0003;
    private static final long SECONDARY_TITLE = 0x0004;
    private static final long HEADER_BG_COLOR = 0x0005;
    private static final long BODY_BG_COLOR = 0x0016;
    private static final long MAIN_TITLE_TEXT_COLOR = (long) 0x001B;
    private static final long SECONDARY_TITLE_TEXT_COLOR = 0x001C;        
    private static final long OPTION1_TEXT = 0x0006;
    private static final long OPTION1_TEXT_COLOR = 0x0012;
    private static final long OPTION1_BTN_BG_COLOR = 0x000F;
    private static final long OPTION1_TEXT_IS_BOLD = 0x0007;
    private static final long OPTION1_TEXT_SHOW_ICON = 0x0008;
    private static final long OPTION2_IND_SHOW = 0x000B;
    private static final long OPTION2_TEXT_IS_BOLD = 0x000A;
    private static final long OPTION2_TEXT = 0x0009;
    private static final long OPTION2_TEXT_COLOR = 0x0013;
    private static final long OPTION2_BG_COLOR = 0x0010;
    private static final long OPTION3_IND_SHOW = 0x000E;
    private static final long OPTION3_TEXT_IS_BOLD = 0x000D;
    private static final long OPTION3_TEXT = 0x000C;
    private static final long OPTION3_TEXT_COLOR = 0x0014;
    private static final long OPTION3_BG_COLOR = 0x0011;
    private static final long SELECTION_COLOR = 0x0015;
    private static final long DEFAULT_TEXT_COLOR = 0x001A;
    private static final long OPTION_SEPARATOR_TEXT = (long) 0x0019;
    private static final long OPTION1_DRAWABLE_NAME = (long) 0x0017;
    private static final long OPTION2_DRAWABLE_NAME = (long) 0x0018;
    
    /**
     * Id of the server configuration last applied; stays 0 until parseFromJson finds a json with
     * both id and B.
     */
    private long confId;
    /**
     * Owning configuration, read here only for its app name when server title texts are parsed.
     */
    final NormeZoConfiguration configuration;
    /**
     * When false, parseFromJson leaves every field alone and returns false, and isCustomizedByUser
     * reports true.
     */
    private boolean allowNormeZoCustomization;
    private byte uiTemplateId;
    // top icon
    private boolean showTopIcon;
    /**
     * Texts and URLs are held as bytes from String.getBytes in the platform default charset, and
     * the getters decode them the same way; null means not set.
     */
    private byte[] topIconDrawableUrl;
    // titles
    private byte[] mainTitle;
    private byte[] secondaryTitle;
    // colors
    private int mainTitleTextColor;
    private int secondaryTitleTextColor ;
    private int headerBGColor;
    private int selectionBGColor;
    private int bodyBGColor;
    private int defaultTextColor;
    
    // main option
    private byte[] option1BtnText;
    private boolean option1BtnTextIsBold;
    private boolean option1BtnTextShowIcon;
    
    private int option1BtnTextColor;
    private int option1BtnBGColor;
    
    // second option
    
    private byte[] option2BtnDrawableUrl;
    private byte[] option1BtnDrawableUrl;
    private byte[] option2BtnText;
    private boolean option2BtnTextIsBold;
    private boolean showOption2Btn;
    private byte[] optionsSeparatorText;
    
    private int option2BtnTextColor;
    private int option2BtnBGColor;
    
    // third option
    
    private boolean option3BtnTextIsBold;
    private boolean showOption3Btn;
    
    private byte[] option3BtnText;
    
    private int option3BtnTextColor;
    private int option3BtnBGColor;
    
    /**
     * Codes of the properties the developer has set; the set is created on the first setter call,
     * and parseFromJson consults it so server values do not overwrite them.
     */
    private Set<Long> propertiesChangedByUser;
    

    /**
     * Only assigns defaults: icon shown, option 1 bold with its icon, options 2 and 3 shown and
     * not bold, every color transparent, and all texts and URLs left null.
     */
    public NormeZoPageConf(NormeZoConfiguration config) {
        configuration = config;
        allowNormeZoCustomization = true;
        confId = 0;
        // UI_TEMPLATE_NOT_SPECIFIED lets callers of getUITemplateId tell that no template has been
        // chosen yet.
        uiTemplateId = UI_TEMPLATE_NOT_SPECIFIED;
        
        showTopIcon = true;
        
        // Color.TRANSPARENT is 0, so an unset color reads as zero with zero alpha.
        mainTitleTextColor = Color.TRANSPARENT;
        secondaryTitleTextColor = Color.TRANSPARENT;
        headerBGColor = Color.TRANSPARENT;
        selectionBGColor = Color.TRANSPARENT;
        bodyBGColor = Color.TRANSPARENT;
        defaultTextColor= Color.TRANSPARENT; 
        
        option1BtnTextIsBold = true;
        option1BtnTextShowIcon = true;
        
        option1BtnTextColor = Color.TRANSPARENT;
        option1BtnBGColor = Color.TRANSPARENT;
        
        option2BtnTextIsBold = false;
        showOption2Btn = true;
        
        
        option2BtnTextColor = Color.TRANSPARENT;
        option2BtnBGColor = Color.TRANSPARENT;
        
        option3BtnTextIsBold = false;
        showOption3Btn = true;
        
        option3BtnTextColor = Color.TRANSPARENT;
        option3BtnBGColor = Color.TRANSPARENT;
    }
    
    /**
     * Like the other setters here, it stores the value, marks its code as developer-set and
     * returns this so calls can be chained.
     */
    public final NormeZoPageConf setDefaultTextColor(int v) {
        defaultTextColor= v;
        updatePropertyChangedByUser(DEFAULT_TEXT_COLOR);
        return this;
    }
    
    long getConfId() {
        return confId;
    }
    
    /**
     * True once any setter has run or server customization is turned off; a setter that cleared a
     * text to null still counts.
     */
    boolean isCustomizedByUser() {
        return (propertiesChangedByUser!=null && !propertiesChangedByUser.isEmpty()) || !allowNormeZoCustomization;
    }
    
    /**
     * Applies a server page description shaped as {id, B: [{A: code, B: value}, ...], C:
     * template}. Returns true only when customization is allowed, id and B are present and the
     * loop completes; any exception is logged and gives false, but fields assigned before the
     * failure keep their new values.
     */
    boolean parseFromJson(final JSONObject json) {
        try {
            // A null json, or one missing id or B, returns false without changing anything.
            if (allowNormeZoCustomization && json != null && json.has("id") && json.has("B")) {
                JSONArray array = json.getJSONArray("B");
                // confId is written before any entry is read, so it changes even when a later
                // entry throws.
                confId = json.getLong("id");
                
                // C is applied only when present, nonzero and not already set by the developer
                // through setUiTemplateId.
                if (json.has("C") && json.optInt("C")!=0 && (propertiesChangedByUser==null || !propertiesChangedByUser.contains(INTERNAL_UI_TEMPLATE_ID))) {
                    // The int is narrowed to a byte: 3 stays 3, while 300 would become 44 (300
                    // minus 256).
                    uiTemplateId = (byte) json.getInt("C");
                }
                
                // Entries are applied in array order, so when two entries carry the same code the
                // later one wins.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject prop = array.getJSONObject(i);
                    // Entries lacking A or B are skipped instead of failing the whole parse.
                    if (prop != null && prop.has("A") && prop.has("B")) {
                        long propCode = prop.getLong("A");
                        String value = prop.getString("B");
                        
                        // properties set by the developer are not overridden
                        if (propertiesChangedByUser!=null && propertiesChangedByUser.contains(propCode)) {
                            // Moves to the next entry, keeping the value the developer set.
                            continue; 
                        }
                        
                        // Each branch converts the string value for one field, with booleans and
                        // colors going through ConfigValueParser; a code that matches no branch is
                        // ignored.
                        if (propCode==SHOW_TOP_ICON_CODE) {
                            showTopIcon = ConfigValueParser.parseBoolean(value);
                        }
                        else if (propCode == TOP_ICON_DRAWABLE_NAME) {
                            // The server sends only a drawable name, which becomes a full URL by
                            // prepending a fixed resource-host path and appending .png; the
                            // developer's setTopIconDrawable stores its string unchanged instead.
                            topIconDrawableUrl= ("http://res.feedback-sdk.example/graphics/" +value + ".png").getBytes();
                        }
                        else if (propCode==MAIN_TITLE) {
                            // Title texts go through ConfigValueParser.parseText together with the
                            // configuration's app name, which is an empty string when none was
                            // set.
                            mainTitle = ConfigValueParser.parseText(value, configuration.getAppName()).getBytes();
                        }
                        else if (propCode==MAIN_TITLE_TEXT_COLOR) {
                            mainTitleTextColor= ConfigValueParser.parseColor(value);
                        }
                        else if (propCode==SECONDARY_TITLE) {
                            secondaryTitle = ConfigValueParser.parseText(value, configuration.getAppName()).getBytes();
                        }
                        else if (propCode==SECONDARY_TITLE_TEXT_COLOR) {
                            secondaryTitleTextColor= ConfigValueParser.parseColor(value);
                        }
                        else if (propCode==HEADER_BG_COLOR) {
                            headerBGColor= ConfigValueParser.parseColor(value);
                        }
                        else if (propCode==BODY_BG_COLOR) {
                            bodyBGColor= ConfigValueParser.parseColor(value);
                        }
                        
                        // main options
                        else if (propCode==OPTION1_TEXT) {
                            // Button texts from the server are stored exactly as sent, without the
                            // parseText call the titles get.
                            option1BtnText = value.getBytes();
                        }
                        else if (propCode == OPTION1_TEXT_COLOR) {
                            option1BtnTextColor = ConfigValueParser.parseColor(value);
                        }
                        else if (propCode == OPTION1_BTN_BG_COLOR) {
                            option1BtnBGColor = ConfigValueParser.parseColor(value);
                        }
                        else if (propCode == OPTION1_TEXT_IS_BOLD) {
                            option1BtnTextIsBold = ConfigValueParser.parseBoolean(value);
                        }
                        else if (propCode == OPTION1_TEXT_SHOW_ICON) {
                            option1BtnTextShowIcon = ConfigValueParser.parseBoolean(value);
                        }
                        
                        // second options
                        else if (propCode == OPTION2_IND_SHOW) {
                            showOption2Btn = ConfigValueParser.parseBoolean(value);
                        }
                        else if (propCode == OPTION2_TEXT_IS_BOLD) {
                            option2BtnTextIsBold = ConfigValueParser.parseBoolean(value);
                        }
                        else if (propCode == OPTION2_TEXT) {
                            option2BtnText = value.getBytes();
                        }
                        else if (propCode == OPTION2_BG_COLOR) {                                                                
                            option2BtnBGColor = ConfigValueParser.parseColor(value);
                        }
                        else if (propCode == OPTION2_TEXT_COLOR) {
                            option2BtnTextColor = ConfigValueParser.parseColor(value);
                        }
                        
                        // third options
                        else if (propCode == OPTION3_TEXT_IS_BOLD) {
                            option3BtnTextIsBold = ConfigValueParser.parseBoolean(value);
                        }
                        else if (propCode == OPTION3_IND_SHOW) {
                            showOption3Btn = ConfigValueParser.parseBoolean(value);
                        }
                        else if (propCode == OPTION3_TEXT) {
                            option3BtnText = value.getBytes();
                        }
                        else if (propCode == OPTION3_BG_COLOR) {                            
                            option3BtnBGColor = ConfigValueParser.parseColor(value);
                        }
                        else if (propCode == OPTION3_TEXT_COLOR) {
                            option3BtnTextColor = ConfigValueParser.parseColor(value);
                        }
                        else if (propCode == SELECTION_COLOR) {
                            selectionBGColor= ConfigValueParser.parseColor(value);
                        }
                        else if (propCode == OPTION_SEPARATOR_TEXT) {
                            optionsSeparatorText = value.getBytes();
                        }
                        else if (propCode == OPTION1_DRAWABLE_NAME) {
                            option1BtnDrawableUrl= ("http://res.feedback-sdk.example/graphics/" +value + ".png").getBytes();
                        }
                        else if (propCode == OPTION2_DRAWABLE_NAME) {
                            option2BtnDrawableUrl= ("http://res.feedback-sdk.example/graphics/" +value + ".png").getBytes();
                        }
                        else if (propCode== DEFAULT_TEXT_COLOR ) {
                            defaultTextColor= ConfigValueParser.parseColor(value);
                        }
                        
                    }
                }
                
                // Reached only after every entry was processed without an exception.
                return true;
            }
        }
        catch (Throwable throwable) {
            // Catching Throwable means any error from the JSON calls or the parsers ends in a
            // logged false result instead of propagating to the caller.
            ErrorLogger.log(throwable);
        }
        
        return false;
    }
    
    /**
     * Records a property code as developer-set; adding a code already present has no effect, and
     * nothing in this class removes codes, so a property stays protected from server values once
     * set.
     */
    protected void updatePropertyChangedByUser(long code) {
        if (propertiesChangedByUser==null) {
            propertiesChangedByUser = new HashSet<Long>();
        }
        
        propertiesChangedByUser.add(code);
    }

    /**
     * Reads the same field as getSelectionBGColor, which both selection setters write while
     * recording SELECTION_COLOR.
     */
    public int getDefaultSelectedBackgroundColor() {
        return selectionBGColor;
    }

    public final boolean isShowTopIcon() {
        return showTopIcon;
    }

    public final String getTopIconDrawableUrl() {
        // Holds either the URL built by parseFromJson or whatever string setTopIconDrawable
        // received.
        return topIconDrawableUrl ==null? null : new String(topIconDrawableUrl);
    }

    public final String getMainTitle() {
        return mainTitle==null?null : new String(mainTitle);
    }

    public final String getSecondaryTitle() {
        return secondaryTitle==null?null : new String(secondaryTitle);
    }

    public final int getHeaderBGColor() {
        return headerBGColor;
    }

    public final int getBodyBGColor() {
        return bodyBGColor;
    }

    public NormeZoPageConf setOption1BtnBGColor(int v) {
        option1BtnBGColor= v;
        updatePropertyChangedByUser(OPTION1_BTN_BG_COLOR);
        return this;
    }
    
    /**
     * A null or empty text clears the field to null yet still marks it developer-set, so the
     * server cannot fill it in afterwards.
     */
    public NormeZoPageConf setOption1BtnText(String v) {
        if (TextUtils.isEmpty(v)) {
            option1BtnText = null;
        }
        else {
            option1BtnText = v.getBytes();
        }
        
        // In every text setter the code is recorded after the assignment, whether the text was
        // kept or cleared.
        updatePropertyChangedByUser(OPTION1_TEXT);
        return this;
        
    }

    public NormeZoPageConf setOption1BtnTextColor(int v) {
        option1BtnTextColor = v;
        updatePropertyChangedByUser(OPTION1_TEXT_COLOR);
        return this;
    }
    
    

    public NormeZoPageConf setOption1BtnTextIsBold(boolean option1BtnTextIsBold) {
        this.option1BtnTextIsBold = option1BtnTextIsBold;
        updatePropertyChangedByUser(OPTION1_TEXT_IS_BOLD);
        
        return this;
    }

    public NormeZoPageConf setOption1BtnTextShowIcon(boolean option1BtnTextShowIcon) {
        this.option1BtnTextShowIcon = option1BtnTextShowIcon;
        updatePropertyChangedByUser(OPTION1_TEXT_SHOW_ICON);
        return this;
    }

    public NormeZoPageConf setOption2BtnBGColor(int v) {
        option2BtnBGColor = v;
        updatePropertyChangedByUser(OPTION2_BG_COLOR);
        return this;
    }
    

    public NormeZoPageConf setOption2BtnTextColor(int v) {
        option2BtnTextColor= v;
        updatePropertyChangedByUser(OPTION2_TEXT_COLOR);
        return this;
    }

    public NormeZoPageConf setOption2BtnText( String v) {
        if(TextUtils.isEmpty(v)) {
            option2BtnText = null;
        }
        else {
            option2BtnText = v.getBytes();
        }
        
        updatePropertyChangedByUser(OPTION2_TEXT);
        return this;
    }

    public NormeZoPageConf setOption2BtnTextIsBold(boolean v) {
        option2BtnTextIsBold = v;
        updatePropertyChangedByUser(OPTION2_TEXT_IS_BOLD);
        
        return this;
    }    

    public NormeZoPageConf setOption3BtnBGColor( int v) {
        option3BtnBGColor = v;
        updatePropertyChangedByUser(OPTION3_BG_COLOR);
        return this;
                
    }    

    public NormeZoPageConf setOption3BtnTextColor(int v) {
        option3BtnTextColor = v;
        updatePropertyChangedByUser(OPTION3_TEXT_COLOR);
        return this;
    }

    public NormeZoPageConf setOption3BtnText(String v) {
        if (TextUtils.isEmpty(v)) {
            option3BtnText = null;
        }
        else {
            option3BtnText = v.getBytes();
        }
        
        updatePropertyChangedByUser(OPTION3_TEXT);
        return this;
    }

    public NormeZoPageConf setOption3BtnTextIsBold(boolean v) {
        option3BtnTextIsBold = v;
        updatePropertyChangedByUser(OPTION3_TEXT_IS_BOLD);
        return this;
    }

    public NormeZoPageConf setShowOption2Btn( boolean v) {
        showOption2Btn = v;
        updatePropertyChangedByUser(OPTION2_IND_SHOW);
        return this;
    }

    public NormeZoPageConf setShowOption3Btn(boolean v){
        showOption3Btn = v;
        updatePropertyChangedByUser(OPTION3_IND_SHOW);
        return this;
    }
    public final String getOptionsSeparatorText() {
        return optionsSeparatorText==null ? null : new String(optionsSeparatorText); 
    }
    
    // drawables and images

    public final String getOption1BtnDrawableUrl() {
        return option1BtnDrawableUrl == null ? null : new String(option1BtnDrawableUrl);
    }
    

    /**
     * Stores the given string as the URL directly, without the path prefix and .png suffix that
     * parseFromJson adds to server drawable names.
     */
    public final NormeZoPageConf setOption1BtnDrawable(String v) {
        if (TextUtils.isEmpty(v)) {
            option1BtnDrawableUrl = null;
        }
        else {
            option1BtnDrawableUrl = v.getBytes();
        }
        
        updatePropertyChangedByUser(OPTION1_DRAWABLE_NAME);
        return this;
    }
    
    public final String getOption2BtnDrawableUrl() {
        return option2BtnDrawableUrl == null ? null : new String(option2BtnDrawableUrl);
    }
    
    public final NormeZoPageConf setOption2BtnDrawable(String v) {
        if (TextUtils.isEmpty(v)) {
            option2BtnDrawableUrl= null;
        }
        else {
            option2BtnDrawableUrl = v.getBytes();
        }
        
        updatePropertyChangedByUser(OPTION2_DRAWABLE_NAME);
        return this;
    }
    
    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    /**
     * Not recorded in propertiesChangedByUser; false blocks every later parseFromJson call, and
     * true lets them update any property not set through a setter.
     */
    public final NormeZoPageConf setAllowNormeZoCustomization(boolean v) {
        allowNormeZoCustomization= v;
        return this;
    }
    
    /**
     * Shares SELECTION_COLOR with setSelectionBGColor, so calling either one protects the
     * selection color from server values.
     */
    public final NormeZoPageConf setDefaultSelectedBackgroundColor(int v) {
        selectionBGColor = v;
        updatePropertyChangedByUser(SELECTION_COLOR);
        return this;
    }
    
    public final NormeZoPageConf setShowTopIcon(boolean v) {
        showTopIcon = v;
        updatePropertyChangedByUser(SHOW_TOP_ICON_CODE);
        return this;
    }
    
    public final NormeZoPageConf setTopIconDrawable(String v) {
        if (TextUtils.isEmpty(v)) {
            topIconDrawableUrl= null;
        }
        else {
            topIconDrawableUrl = v.getBytes();
        }
        
        updatePropertyChangedByUser(TOP_ICON_DRAWABLE_NAME);
        return this;
    }
    
    public final NormeZoPageConf setMainTitle(String v) {
        if (TextUtils.isEmpty(v)) {
            mainTitle = null;
        }
        else {
            mainTitle = v.getBytes();
        }
        
        updatePropertyChangedByUser(MAIN_TITLE);
        return this;
    }
    
    public final NormeZoPageConf setSecondaryTitle(String v) {
        if (TextUtils.isEmpty(v)) {
            secondaryTitle = null;
        }
        else {
            secondaryTitle = v.getBytes();
        }
        
        updatePropertyChangedByUser(SECONDARY_TITLE);
        return this;
    }
    
    public final NormeZoPageConf setHeaderBGColor(int v) {
        headerBGColor = v;
        updatePropertyChangedByUser(HEADER_BG_COLOR);
        return this;
    }
    
    public final NormeZoPageConf setBodyBGColor(int v) {
        bodyBGColor= v;
        updatePropertyChangedByUser(BODY_BG_COLOR);
        return this;
    }
    
    public final NormeZoPageConf setMainTitleTextColor( int v){
        mainTitleTextColor= v;
        updatePropertyChangedByUser(MAIN_TITLE_TEXT_COLOR);
        return this;
    }
    
    public final NormeZoPageConf setSecondaryTitleTextColor( int v) {
        secondaryTitleTextColor = v;
        updatePropertyChangedByUser(SECONDARY_TITLE_TEXT_COLOR);
        return this;
    }

    public final NormeZoPageConf setOptionsSeparatorText(String v) {
        if (TextUtils.isEmpty(v)) {
            optionsSeparatorText = null;
        }
        else {
            optionsSeparatorText= v.getBytes();
        }
        
        updatePropertyChangedByUser(OPTION_SEPARATOR_TEXT);
        return this;
    }

    

    // getters\setters
    public int getMainTitleTextColor() {
        return mainTitleTextColor;
    }

    public int getSecondaryTitleTextColor() {
        return secondaryTitleTextColor;
    }

    public final int getSelectionBGColor() {
        return selectionBGColor;
    }

    /**
     * Same field and same recorded code as setDefaultSelectedBackgroundColor.
     */
    public final NormeZoPageConf setSelectionBGColor(int selectionBGColor) {
        this.selectionBGColor = selectionBGColor;
        updatePropertyChangedByUser(SELECTION_COLOR);
        return this;
    }

    

    
    public final String getOption1BtnText() {
        return option1BtnText==null ? null : new String(option1BtnText);
    }


    public final boolean isOption1BtnTextIsBold() {
        return option1BtnTextIsBold;
    }


    public final boolean isOption1BtnTextShowIcon() {
        return option1BtnTextShowIcon;
    }


    public final int getOption1BtnTextColor() {
        return option1BtnTextColor;
    }


    public final int getOption1BtnBGColor() {
        return option1BtnBGColor;
    }

    




    public final String getOption2BtnText() {
        return option2BtnText ==null ? null : new String(option2BtnText);
    }


    public final boolean isOption2BtnTextIsBold() {
        return option2BtnTextIsBold;
    }


    public final boolean isShowOption2Btn() {
        return showOption2Btn;
    }


    public final int getOption2BtnTextColor() {
        return option2BtnTextColor;
    }


    public final int getOption2BtnBGColor() {
        return option2BtnBGColor;
    }

    


    public final String getOption3BtnText() {
        return option3BtnText == null ? null : new String(option3BtnText);
    }


    public final boolean isOption3BtnTextIsBold() {
        return option3BtnTextIsBold;
    }


    public final boolean isShowOption3Btn() {
        return showOption3Btn;
    }


    public final int getOption3BtnTextColor() {
        return option3BtnTextColor;
    }


    public final int getOption3BtnBGColor() {
        return option3BtnBGColor;
    }

    
    
    /**
     * Returns UI_TEMPLATE_NOT_SPECIFIED until a template is set by the developer or read from a
     * nonzero C value.
     */
    public byte getUITemplateId() {
        return uiTemplateId;
    }
    
    /**
     * Recording INTERNAL_UI_TEMPLATE_ID makes parseFromJson stop applying the server's C value.
     */
    public final NormeZoPageConf setUiTemplateId(byte id) {
        uiTemplateId = id;
        updatePropertyChangedByUser(INTERNAL_UI_TEMPLATE_ID);
        return this;
    }

    /**
     * Passes each non-empty drawable URL to the shared image loader with both size arguments 0.
     * Each URL has its own try block, so a failure on one is logged and the remaining URLs are
     * still requested.
     */
    void prefetchNetworkDrawables() {
        try {
            
            // The getter decodes the stored bytes on every call, so the URL string is built once
            // for the check and again for the load.
            if (!TextUtils.isEmpty(getTopIconDrawableUrl())) {
                ImageLoaderHolder.getInstance().getImageLoader().load(getTopIconDrawableUrl(), 0, 0);
            }
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
        }
        
        try {
            
            if (!TextUtils.isEmpty(getOption1BtnDrawableUrl())) {
                ImageLoaderHolder.getInstance().getImageLoader().load(getOption1BtnDrawableUrl(), 0, 0);
            }
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
        }
        
        try {
            
            if (!TextUtils.isEmpty(getOption2BtnDrawableUrl())) {
                ImageLoaderHolder.getInstance().getImageLoader().load(getOption2BtnDrawableUrl(), 0, 0);
            }
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }
    
}
