package com.zallavia.lib;

public final class R {
    public static final class string {
        public static final int app_name = 2131166054;
    }

    public static final class drawable {
        public static final int ampoule_white = 2130837590;
        public static final int apple_white = 2130837591;
        public static final int barrel_white = 2130837608;
        public static final int bowtie_white = 2130837652;
        public static final int bullet_white = 2130837691;
        public static final int capsule_white = 2130837697;
        public static final int circle_white = 2130837704;
        public static final int clover_white = 2130837707;
        public static final int diamond_white = 2130837802;
        public static final int double_circle_white = 2130837806;
        public static final int drop_white = 2130837807;
        public static final int eightsided_white = 2130837811;
        public static final int fivesided_white = 2130837832;
        public static final int four_rectangles_white = 2130837842;
        public static final int foursided_white = 2130837843;
        public static final int granular_white = 2130837856;
        public static final int gummybear_white = 2130837858;
        public static final int heart_white = 2130837860;
        public static final int ic_launcher = 2130837945;
        public static final int infusion_white = 2130838050;
        public static final int inhaler_white = 2130838051;
        public static final int injection_white = 2130838052;
        public static final int kidney_white = 2130838060;
        public static final int modified_rectangle_white = 2130838092;
        public static final int nasalspray_white = 2130838094;
        public static final int nuvaring_insert_white = 2130838101;
        public static final int nuvaring_remove_white = 2130838102;
        public static final int nuvaring_white = 2130838103;
        public static final int ointment_white = 2130838105;
        public static final int oval_white = 2130838106;
        public static final int patchcircle_white = 2130838111;
        public static final int patchround_white = 2130838112;
        public static final int peanut_white = 2130838113;
        public static final int pen_injection_white = 2130838114;
        public static final int powder_white = 2130838145;
        public static final int puregon_white = 2130838151;
        public static final int rectangle_white = 2130838153;
        public static final int round_white = 2130838171;
        public static final int sevensided_white = 2130838179;
        public static final int shield_white = 2130838188;
        public static final int sixsided_white = 2130838189;
        public static final int square_white = 2130838201;
        public static final int suppository_white = 2130838205;
        public static final int tablespoon_white = 2130838213;
        public static final int tablet_white = 2130838214;
        public static final int tear_white = 2130838238;
        public static final int trapeze_white = 2130838258;
        public static final int triangle_white = 2130838259;
        public static final int ushape_white = 2130838261;
    }

    public static final class color {
        public static final int AccentA100 = 2131558400;
        public static final int AccentStatusBar = 2131558401;
        public static final int Blue800 = 2131558412;
        public static final int BlueGrey500 = 2131558413;
        public static final int BlueGreyStatusBar = 2131558414;
        public static final int BlueStatusBar = 2131558415;
        public static final int Brown500 = 2131558418;
        public static final int BrownStatusBar = 2131558419;
        public static final int GreenA700 = 2131558460;
        public static final int GreenStatusBar = 2131558461;
        public static final int Orange800 = 2131558510;
        public static final int OrangeStatusBar = 2131558512;
        public static final int PinkA200 = 2131558522;
        public static final int PinkStatusBar = 2131558523;
        public static final int Primary = 2131558526;
        public static final int PrimaryStatusBar = 2131558527;
        public static final int PurpleDeep400 = 2131558529;
        public static final int PurpleDeepStatusBar = 2131558530;
        public static final int Red700 = 2131558532;
        public static final int RedStatusBar = 2131558533;
        public static final int Turquoise1 = 2131558555;
        public static final int aqua = 2131558571;
        public static final int blue4 = 2131558583;
        public static final int blue5 = 2131558584;
        public static final int fuchsia = 2131558634;
        public static final int lime = 2131558667;
        public static final int navy = 2131558765;
        public static final int olive = 2131558766;
        public static final int pink1 = 2131558790;
        public static final int pink2 = 2131558791;
        public static final int pink3 = 2131558792;
        public static final int purple4 = 2131558807;
        public static final int purple5 = 2131558808;
        public static final int red = 2131558809;
        public static final int salmon1 = 2131558820;
        public static final int salmon2 = 2131558821;
        public static final int salmon3 = 2131558822;
        public static final int salmon4 = 2131558823;
        public static final int silver = 2131558885;
        public static final int teal = 2131558935;

        public static final int Pink = 2131558521;
        public static final int Purple = 2131558528;
        public static final int black = 2131558578;
        public static final int blue = 2131558579;
        public static final int blue1 = 2131558580;
        public static final int blue2 = 2131558581;
        public static final int blue3 = 2131558582;
        public static final int brown1 = 2131558591;
        public static final int brown2 = 2131558592;
        public static final int brown3 = 2131558593;
        public static final int gold = 2131558635;
        public static final int gray = 2131558643;
        public static final int green = 2131558644;
        public static final int green1 = 2131558645;
        public static final int green2 = 2131558646;
        public static final int green3 = 2131558647;
        public static final int grey1 = 2131558648;
        public static final int grey2 = 2131558649;
        public static final int grey3 = 2131558650;
        public static final int grey4 = 2131558651;
        public static final int maroon = 2131558671;
        public static final int orange = 2131558767;
        public static final int orange1 = 2131558768;
        public static final int orange2 = 2131558769;
        public static final int orange3 = 2131558770;
        public static final int purple = 2131558803;
        public static final int purple1 = 2131558804;
        public static final int purple2 = 2131558805;
        public static final int purple3 = 2131558806;
        public static final int red1 = 2131558810;
        public static final int red2 = 2131558811;
        public static final int red3 = 2131558812;
        public static final int white = 2131558945;
        public static final int yellow = 2131558946;
    }

    public static final class array {
        public static final int addmed_color_names = 2131492864;
        public static final int addmed_color_values = 2131492865;
        public static final int med_shape_icons = 2131492876;
        public static final int med_shapes = 2131492877;
    }
}
