package com.normezo;

/**
 * Layout IDs, one for each dialog variant (two or three buttons, style 1 or 2).
 */
public final class R$layout {

    public static final int tap_reason_two_btn_style1_dialog = 2130903367;
    public static final int tap_reason_three_btn_style1_dialog = 2130903365;
    public static final int tap_reason_three_btn_style2_dialog = 2130903366;
    public static final int tap_reason_two_btn_style2_dialog = 2130903368;
    
}
