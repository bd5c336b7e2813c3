package com.normezo;

/**
 * Style resource IDs applied to the dialog views. Each must equal the generated ID for the style
 * of the same name. Callers compiled earlier keep the numbers they were built with, so a change
 * here needs a rebuild of those callers.
 */
public final class R$style {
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
