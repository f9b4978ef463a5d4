package ua.taltetec.helpers;

public final class R {
    public static final class anim {
        public static final int arrive_down = 2130968582;
        public static final int arrive_down_fade_in = 2130968583;
        public static final int arrive_left = 2130968584;
        public static final int arrive_left_fade_in = 2130968585;
        public static final int arrive_right = 2130968586;
        public static final int arrive_right_fade_in = 2130968587;
        public static final int arrive_up = 2130968588;
        public static final int arrive_up_fade_in = 2130968589;
        public static final int fade_in = 2130968592;
        public static final int fade_out = 2130968593;
        public static final int hide_down = 2130968603;
        public static final int hide_left = 2130968604;
        public static final int hide_right = 2130968605;
        public static final int hide_up = 2130968606;
        public static final int shift_down = 2130968614;
        public static final int shift_up = 2130968615;
        public static final int slide_down = 2130968624;
        public static final int slide_down_fade_in = 2130968625;
        public static final int slide_down_fade_out = 2130968626;
        public static final int slide_left = 2130968627;
        public static final int slide_left_fade_in = 2130968628;
        public static final int slide_left_fade_out = 2130968629;
        public static final int slide_right = 2130968630;
        public static final int slide_right_fade_in = 2130968631;
        public static final int slide_right_fade_out = 2130968632;
        public static final int slide_up = 2130968633;
        public static final int slide_up_fade_in = 2130968634;
        public static final int slide_up_fade_out = 2130968635;

    }
    public static final class attr {
        public static final int RangePanelStyleAttr = 2130771982;
        public static final int RangeScrollBarStyleAttr = 2130771977;
        public static final int SeekButtonStyleAttr = 2130771985;
        public static final int StateViewStyleAttr = 2130771974;
        public static final int SwitchButtonStyleAttr = 2130772013;
        public static final int active = 2130771971;
        public static final int backgroundMask = 2130772004;
        public static final int bookmark_src_image = 2130771976;
        public static final int drawableOff = 2130771991;
        public static final int drawableOn = 2130771990;
        public static final int enabled = 2130771972;
        public static final int entries_list = 2130771969;
        public static final int inactiveSrc = 2130771983;
        public static final int leftBackground = 2130772002;
        public static final int max_disabled_src = 2130771981;
        public static final int max_enabled_src = 2130771980;
        public static final int min_disabled_src = 2130771979;
        public static final int min_enabled_src = 2130771978;
        public static final int orientation = 2130772001;
        public static final int prompt_text = 2130771968;
        public static final int pushStyle = 2130771992;
        public static final int rightBackground = 2130772003;
        public static final int scaled = 2130771970;
        public static final int seekText = 2130771984;
        public static final int src = 2130771973;
        public static final int switchMinHeight = 2130771999;
        public static final int switchMinWidth = 2130771998;
        public static final int switchPadding = 2130772000;
        public static final int switchTextAppearanceAttrib = 2130771997;
        public static final int textAllCaps = 2130772012;
        public static final int textColor = 2130772005;
        public static final int textColorHighlight = 2130772009;
        public static final int textColorHint = 2130772010;
        public static final int textColorLink = 2130772011;
        public static final int textOff = 2130771989;
        public static final int textOn = 2130771988;
        public static final int textOnThumb = 2130771993;
        public static final int textSize = 2130772006;
        public static final int textStyle = 2130772007;
        public static final int thumbExtraMovement = 2130771994;
        public static final int thumbSwitch = 2130771986;
        public static final int thumbTextPadding = 2130771995;
        public static final int track = 2130771987;
        public static final int trackTextPadding = 2130771996;
        public static final int typeface = 2130772008;
        public static final int value_src_image = 2130771975;
    }
    public static final class color {
        public static final int translucent = 2131427490;
    }
    public static final class drawable {
        public static final int background_fenced = 2130837513;
        public static final int bookmark_light = 2130837515;
        public static final int btn_dot_light = 2130837543;
        public static final int btn_max_top_4 = 2130837577;
        public static final int btn_max_top_4h = 2130837578;
        public static final int btn_min_top_4 = 2130837580;
        public static final int btn_min_top_4h = 2130837581;
        public static final int btn_shift_left = 2130837646;
        public static final int btn_shift_left_h = 2130837647;
        public static final int btn_shift_right = 2130837648;
        public static final int btn_shift_right_h = 2130837649;
        public static final int dot_light = 2130837678;
        public static final int switch_track_green = 2130837731;
        public static final int thumb_blue = 2130837732;
        public static final int thumb_dark = 2130837733;
    }
    public static final class id {
        public static final int bold = 2131361799;
        public static final int horizontal = 2131361797;
        public static final int italic = 2131361800;
        public static final int messageHorzScrollView = 2131361845;
        public static final int messageLayout = 2131361843;
        public static final int messageText = 2131361846;
        public static final int messageVertScrollView = 2131361844;
        public static final int messageView = 2131361847;
        public static final int monospace = 2131361802;
        public static final int normal = 2131361801;
        public static final int sans = 2131361803;
        public static final int serif = 2131361804;
        public static final int singlechoice_layout = 2131362003;
        public static final int text1 = 2131362004;
        public static final int vertical = 2131361798;
    }
    public static final class layout {
        public static final int message_area = 2130903049;
        public static final int message_area_old = 2130903050;
        public static final int select_dialog_singlechoice = 2130903080;
    }
    public static final class string {
        public static final int app_name = 2131165184;
        public static final int empty_string = 2131165261;
        public static final int no_name = 2131165263;
        public static final int yes_name = 2131165262;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131230721;
        public static final int AppTheme = 2131230720;
        public static final int FadeDialogAnimation = 2131230732;
        public static final int FadeDialogTheme = 2131230731;
        public static final int SwitchButtonStyle = 2131230729;
        public static final int SwitchButtonTextAppearance = 2131230730;
        public static final int SwitchText = 2131230728;
    }
    public static final class styleable {
        public static final int AbsSpinnerExt_entries_list = 0;
        public static final int[] SwitchButtonTextAppearanceAttrib = { 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012 };
        public static final int SpinnerExt_prompt_text = 0;
        public static final int RangePanel_max_disabled_src = 3;
        public static final int SwitchButton_thumbSwitch = 0;
        public static final int[] RangeScrollBar = { 2130771975, 2130771976 };
        public static final int StateView_src = 3;
        public static final int SeekButton_inactiveSrc = 0;
        public static final int SwitchButtonTextAppearanceAttrib_textColor = 0;
        public static final int SwitchButton_track = 1;
        public static final int RangePanel_min_enabled_src = 0;
        public static final int[] SpinnerExt = { 2130771968 };
        public static final int StateView_enabled = 2;
        public static final int SwitchButton_pushStyle = 6;
        public static final int SwitchButton_rightBackground = 17;
        public static final int[] SwitchButton = { 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004 };
        public static final int SwitchButtonTextAppearanceAttrib_textStyle = 2;
        public static final int RangeScrollBar_bookmark_src_image = 1;
        public static final int RangePanel_min_disabled_src = 1;
        public static final int SwitchButton_switchTextAppearanceAttrib = 11;
        public static final int SwitchButton_thumbTextPadding = 9;
        public static final int[] AbsSpinnerExt = { 2130771969 };
        public static final int SwitchButton_switchPadding = 14;
        public static final int SwitchButton_drawableOff = 5;
        public static final int SwitchButtonTextAppearanceAttrib_textSize = 1;
        public static final int SwitchButton_textOff = 3;
        public static final int SwitchButtonTextAppearanceAttrib_typeface = 3;
        public static final int SwitchButton_leftBackground = 16;
        public static final int SwitchButton_textOnThumb = 7;
        public static final int[] RangePanel = { 2130771978, 2130771979, 2130771980, 2130771981 };
        public static final int SwitchButton_backgroundMask = 18;
        public static final int SwitchButton_switchMinHeight = 13;
        public static final int RangeScrollBar_value_src_image = 0;
        public static final int RangePanel_max_enabled_src = 2;
        public static final int SwitchButton_drawableOn = 4;
        public static final int SwitchButton_orientation = 15;
        public static final int SwitchButton_switchMinWidth = 12;
        public static final int SeekButton_seekText = 1;
        public static final int StateView_scaled = 0;
        public static final int StateView_active = 1;
        public static final int SwitchButton_thumbExtraMovement = 8;
        public static final int[] StateView = { 2130771970, 2130771971, 2130771972, 2130771973 };
        public static final int SwitchButton_textOn = 2;
        public static final int SwitchButtonTextAppearanceAttrib_textColorHint = 5;
        public static final int SwitchButtonTextAppearanceAttrib_textColorHighlight = 4;
        public static final int SwitchButtonTextAppearanceAttrib_textColorLink = 6;
        public static final int SwitchButtonTextAppearanceAttrib_textAllCaps = 7;
        public static final int SwitchButton_trackTextPadding = 10;
        public static final int[] SeekButton = { 2130771983, 2130771984 };
    }
}
