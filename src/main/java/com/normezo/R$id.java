package com.normezo;

/**
 * View IDs used to find widgets inside the dialog layouts. A lookup with one of these returns null
 * if the inflated layout has no view with that ID. Each value must match the generated ID, and the
 * names must keep their spelling.
 */
public final class R$id {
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
