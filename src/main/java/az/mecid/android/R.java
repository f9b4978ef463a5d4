package az.mecid.android;

public final class R {
    public static final class anim {
        public static final int accelerate_decelerate_interpolator = 2130968576;
        public static final int accelerate_interpolator = 2130968577;
        public static final int appear_down = 2130968578;
        public static final int appear_left = 2130968579;
        public static final int appear_right = 2130968580;
        public static final int appear_up = 2130968581;
        public static final int decelerate_interpolator = 2130968590;
        public static final int disappear = 2130968591;
        public static final int fade_in = 2130968592;
        public static final int grow_fade_in = 2130968594;
        public static final int grow_fade_in_center = 2130968595;
        public static final int grow_fade_in_from_bottom = 2130968596;
        public static final int grow_from_bottom = 2130968597;
        public static final int grow_from_bottomleft_to_topright = 2130968598;
        public static final int grow_from_bottomright_to_topleft = 2130968599;
        public static final int grow_from_top = 2130968600;
        public static final int grow_from_topleft_to_bottomright = 2130968601;
        public static final int grow_from_topright_to_bottomleft = 2130968602;
        public static final int hide_down = 2130968603;
        public static final int hide_left = 2130968604;
        public static final int hide_right = 2130968605;
        public static final int hide_up = 2130968606;
        public static final int pump_bottom = 2130968612;
        public static final int pump_top = 2130968613;
        public static final int shrink_fade_out = 2130968616;
        public static final int shrink_fade_out_from_bottom = 2130968617;
        public static final int shrink_from_bottom = 2130968618;
        public static final int shrink_from_bottomleft_to_topright = 2130968619;
        public static final int shrink_from_bottomright_to_topleft = 2130968620;
        public static final int shrink_from_top = 2130968621;
        public static final int shrink_from_topleft_to_bottomright = 2130968622;
        public static final int shrink_from_topright_to_bottomleft = 2130968623;
    }
    public static final class attr {
        public static final int BasePopupWindowStyle = 2130772017;
        public static final int ColoredTextViewStyleAttr = 2130772015;
        public static final int basePopupBackground = 2130772018;
        public static final int src_img = 2130772014;
        public static final int state_above_anchor = 2130772016;
    }
    public static final class drawable {
        public static final int action_item_btn_blue = 2130837504;
        public static final int action_item_btn_yellow = 2130837505;
        public static final int action_item_selected_blue = 2130837506;
        public static final int action_item_selected_yellow = 2130837507;
        public static final int arrow_down = 2130837509;
        public static final int arrow_left = 2130837510;
        public static final int arrow_right = 2130837511;
        public static final int arrow_up = 2130837512;
        public static final int caption_bkg = 2130837674;
        public static final int caption_bkg_h = 2130837675;
        public static final int caption_bkg_v = 2130837676;
        public static final int popup = 2130837719;
        public static final int scroll_bottom_sign_gray = 2130837723;
        public static final int scroll_empty_sign = 2130837724;
        public static final int scroll_left_sign_gray = 2130837725;
        public static final int scroll_right_sign_gray = 2130837727;
        public static final int scroll_top_sign_gray = 2130837729;
    }
    public static final class id {
        public static final int actionLayout = 2131361940;
        public static final int arrow_down = 2131361944;
        public static final int arrow_left = 2131361945;
        public static final int arrow_right = 2131361946;
        public static final int arrow_up = 2131361942;
        public static final int body = 2131361974;
        public static final int body_layout = 2131361941;
        public static final int bottom_label = 2131361943;
        public static final int captionScroller = 2131361975;
        public static final int captionTextView = 2131361840;
        public static final int icon = 2131361806;
        public static final int itemLayout = 2131361805;
        public static final int scroller = 2131361978;
        public static final int scrollLayout = 2131361976;
        public static final int scrollMaxSignView = 2131361980;
        public static final int scrollMinSignView = 2131361977;
        public static final int title = 2131361807;
        public static final int tracks = 2131361979;
    }
    public static final class layout {
        public static final int action_item_h = 2130903040;
        public static final int action_item_v = 2130903041;
        public static final int horz_text_layout = 2130903047;
        public static final int popup_h = 2130903068;
        public static final int popup_v = 2130903069;
        public static final int qa_horz_layout = 2130903075;
        public static final int qa_vert_layout = 2130903076;
        public static final int vert_text_layout = 2130903097;
    }
    public static final class string {
        public static final int app_name = 2131165184;
        public static final int empty_string = 2131165261;
        public static final int left_arrow_text = 2131165264;
        public static final int right_arrow_text = 2131165265;
    }
    public static final class style {
        public static final int Animations = 2131230733;
        public static final int Animations_DropDownDown = 2131230749;
        public static final int Animations_DropDownUp = 2131230748;
        public static final int Animations_PopDownMenu = 2131230738;
        public static final int Animations_PopDownMenu_Center = 2131230739;
        public static final int Animations_PopDownMenu_Left = 2131230740;
        public static final int Animations_PopDownMenu_Reflect = 2131230742;
        public static final int Animations_PopDownMenu_Right = 2131230741;
        public static final int Animations_PopLeftMenu = 2131230736;
        public static final int Animations_PopLeftMenu_Center = 2131230737;
        public static final int Animations_PopRightMenu = 2131230734;
        public static final int Animations_PopRightMenu_Center = 2131230735;
        public static final int Animations_PopUpMenu = 2131230743;
        public static final int Animations_PopUpMenu_Center = 2131230744;
        public static final int Animations_PopUpMenu_Left = 2131230745;
        public static final int Animations_PopUpMenu_Reflect = 2131230747;
        public static final int Animations_PopUpMenu_Right = 2131230746;
        public static final int AppBaseTheme = 2131230721;
        public static final int AppTheme = 2131230720;
    }
    public static final class styleable {
        public static final int[] BasePopupWindow = {2130772018};
        public static final int BasePopupWindowBackgroundState_state_above_anchor = 0;
        public static final int[] BasePopupWindowBackgroundState = {2130772016};
        public static final int ColoredTextView_src_img = 0;
        public static final int[] ColoredTextView = {2130772014};
        public static final int BasePopupWindow_basePopupBackground = 0;
    }
}
