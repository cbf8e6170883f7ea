package com.w2.libraries.chrome;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int waiting_spinner = 2130771980;

        private anim() {
        }
    }

    public static final class attr {
        public static final int background_image = 2130837558;
        public static final int image_tint = 2130837642;
        public static final int label_text = 2130837648;
        public static final int layout_aspectRatio = 2130837653;
        public static final int layout_heightPercent = 2130837656;
        public static final int layout_marginBottomPercent = 2130837659;
        public static final int layout_marginEndPercent = 2130837660;
        public static final int layout_marginLeftPercent = 2130837661;
        public static final int layout_marginPercent = 2130837662;
        public static final int layout_marginRightPercent = 2130837663;
        public static final int layout_marginStartPercent = 2130837664;
        public static final int layout_marginTopPercent = 2130837665;
        public static final int layout_widthPercent = 2130837666;
        public static final int text_color = 2130837748;
        public static final int text_font = 2130837749;
        public static final int text_size = 2130837750;
        public static final int tint = 2130837759;

        private attr() {
        }
    }

    public static final class color {
        public static final int aqua = 2130968602;
        public static final int black = 2130968607;
        public static final int blue = 2130968608;
        public static final int dark_green = 2130968617;
        public static final int dark_grey = 2130968618;
        public static final int discovery_dialog_robot_name_color = 2130968623;
        public static final int fragment_firstrun_text_color = 2130968628;
        public static final int ftue_chrome_screen_background = 2130968629;
        public static final int grey = 2130968630;
        public static final int light_green = 2130968634;
        public static final int light_grey = 2130968635;
        public static final int notif_dialog_button_bkg_blue = 2130968648;
        public static final int notif_dialog_button_text_blue = 2130968649;
        public static final int offwhite = 2130968653;
        public static final int orange_darker = 2130968654;
        public static final int orange_lighter = 2130968655;
        public static final int personality_slected_dark_blue = 2130968656;
        public static final int robot_blue = 2130968667;
        public static final int robot_green = 2130968668;
        public static final int robot_orange = 2130968669;
        public static final int robot_purple = 2130968670;
        public static final int robot_red = 2130968671;
        public static final int robot_yellow = 2130968672;
        public static final int transparent = 2130968686;
        public static final int white = 2130968687;

        private color() {
        }
    }

    public static final class dimen {
        public static final int about_avatar_badge_margin = 2131034187;
        public static final int about_avatar_badge_size = 2131034188;
        public static final int about_avatar_border_size = 2131034189;
        public static final int about_info_frame_left_margin = 2131034190;
        public static final int about_info_frame_top_bottom_margin = 2131034191;
        public static final int about_info_frame_width = 2131034192;
        public static final int about_personalization_frame_left_right_margin = 2131034193;
        public static final int about_personalization_frame_top_bottom_margin = 2131034194;
        public static final int about_personalization_subframe_bottom_margin = 2131034195;
        public static final int about_ring_frame_size = 2131034196;
        public static final int about_robot_frame_size = 2131034197;
        public static final int about_text_label_size = 2131034198;
        public static final int about_text_size = 2131034199;
        public static final int activity_horizontal_margin = 2131034200;
        public static final int banner_app_link_side = 2131034202;
        public static final int banner_description_top = 2131034203;
        public static final int banner_title_left = 2131034204;
        public static final int btn_volume_image_height = 2131034205;
        public static final int btn_volume_image_width = 2131034206;
        public static final int choose_robot_background_list_view_side_gap = 2131034207;
        public static final int choose_robot_list_view_side_gap = 2131034208;
        public static final int choose_robot_round_background_side_gap = 2131034209;
        public static final int choose_robot_round_background_top_margin = 2131034210;
        public static final int choose_robot_title2_size = 2131034211;
        public static final int choose_robot_title2_top_margin = 2131034212;
        public static final int choose_robot_title_size = 2131034213;
        public static final int choose_robot_title_top_margin = 2131034214;
        public static final int chrome_greetins_selections_height = 2131034215;
        public static final int chrome_robots_list_side_padding = 2131034216;
        public static final int chrome_search_list_side_gap = 2131034217;
        public static final int df_record_sound_big_button_height = 2131034225;
        public static final int df_record_sound_big_button_width = 2131034226;
        public static final int df_record_sound_count_height = 2131034227;
        public static final int df_record_sound_count_width = 2131034228;
        public static final int fragment_firstrun_text_size = 2131034231;
        public static final int fragment_rm_battery_height = 2131034232;
        public static final int fragment_rm_battery_margin = 2131034233;
        public static final int fragment_rm_battery_width = 2131034234;
        public static final int fragment_rm_button_text_size = 2131034235;
        public static final int fragment_rm_container_frame_margin_bottom = 2131034236;
        public static final int fragment_rm_container_frame_margin_top = 2131034237;
        public static final int fragment_rm_norobots_button_height = 2131034238;
        public static final int fragment_rm_norobots_button_width = 2131034239;
        public static final int fragment_rm_norobots_image_height = 2131034240;
        public static final int fragment_rm_norobots_text_top_bottom_margin = 2131034241;
        public static final int fragment_rm_refresh_frame_margin_top = 2131034242;
        public static final int fragment_rm_refresh_image_width = 2131034243;
        public static final int fragment_rm_refresh_text_size = 2131034244;
        public static final int fragment_rm_right_left_margin = 2131034245;
        public static final int fragment_rm_ring_frame_size = 2131034246;
        public static final int fragment_rm_robot_img_size = 2131034247;
        public static final int fragment_rm_sideimage_min_width = 2131034248;
        public static final int fragment_rm_text_size = 2131034249;
        public static final int fragment_rm_top_bottom_margin = 2131034250;
        public static final int fragment_toggle_button_padding = 2131034251;
        public static final int fragment_toggle_button_size = 2131034252;
        public static final int fragment_toggle_dialog_height = 2131034253;
        public static final int fragment_toggle_dialog_width = 2131034254;
        public static final int fragment_toggle_height = 2131034255;
        public static final int fragment_toggle_robot_size = 2131034257;
        public static final int fragment_toggle_text_padding_left = 2131034258;
        public static final int fragment_toggle_text_padding_top = 2131034259;
        public static final int fragment_toggle_text_size = 2131034260;
        public static final int fragment_toggle_width = 2131034261;
        public static final int ftue_frame_side_gap = 2131034262;
        public static final int img_volume_level_height = 2131034271;
        public static final int img_volume_level_width = 2131034272;
        public static final int norobots_screen_margin = 2131034273;
        public static final int norobots_text_width = 2131034274;
        public static final int personality_arrow_top_height = 2131034290;
        public static final int personality_arrow_top_margin = 2131034291;
        public static final int personality_arrow_top_margin_right = 2131034292;
        public static final int personality_arrow_top_width = 2131034293;
        public static final int personality_info_avatar_badge_size = 2131034294;
        public static final int personality_info_check_image_height = 2131034295;
        public static final int personality_info_check_image_width = 2131034296;
        public static final int personality_info_color_image_border_size = 2131034297;
        public static final int personality_info_color_image_size = 2131034298;
        public static final int personality_info_frame_left_margin = 2131034299;
        public static final int personality_info_frame_width = 2131034300;
        public static final int personality_info_name_edittext_width = 2131034301;
        public static final int personality_info_robot_frame_left_margin = 2131034302;
        public static final int personality_info_spacing_vertical = 2131034303;
        public static final int personality_info_text_size = 2131034304;
        public static final int personality_info_title_text_size = 2131034305;
        public static final int record_personality_margin_top = 2131034306;
        public static final int record_sound_done_button_padding = 2131034307;
        public static final int record_sound_progress_margin = 2131034308;
        public static final int record_sound_side_views_height = 2131034309;
        public static final int record_sound_transferring_width = 2131034310;
        public static final int recorder_personality_image_view_size = 2131034311;
        public static final int recorder_personality_left = 2131034312;
        public static final int robot_search_title_top_margin = 2131034313;
        public static final int search_robot_title2_top_margin = 2131034314;
        public static final int search_robots_white_view_top_margin = 2131034315;
        public static final int slot_border_extension = 2131034316;
        public static final int slot_border_offset_x = 2131034317;
        public static final int slot_border_offset_y = 2131034318;
        public static final int slot_view_side_gap = 2131034319;
        public static final int sound_record_counter_size = 2131034320;
        public static final int sound_record_semi_counter_size = 2131034321;
        public static final int spinner_size = 2131034322;
        public static final int unused = 2131034339;
        public static final int update_button_left_right_padding = 2131034340;
        public static final int update_button_margin_left = 2131034341;
        public static final int update_button_text_size = 2131034342;
        public static final int update_button_top_bottom_padding = 2131034343;
        public static final int update_done_text_size = 2131034344;
        public static final int update_info_avatar_badge_size = 2131034345;
        public static final int update_info_avatar_border_size = 2131034346;
        public static final int update_info_avatar_border_size_ftue = 2131034347;
        public static final int update_info_frame_width = 2131034348;
        public static final int update_info_robot_frame_left_margin = 2131034349;
        public static final int update_info_selected_item_frame_size = 2131034350;
        public static final int update_info_selected_item_frame_size_height_ftue = 2131034351;
        public static final int update_info_selected_item_frame_size_width_ftue = 2131034352;
        public static final int update_info_text_size = 2131034353;
        public static final int update_message_top_bottom_margin = 2131034354;
        public static final int update_progressbar_height = 2131034355;
        public static final int view_rm_item_avatar_badge_margin = 2131034356;
        public static final int view_rm_item_avatar_badge_size = 2131034357;
        public static final int view_rm_item_avatar_border_size = 2131034358;
        public static final int view_rm_item_main_frame_height = 2131034359;
        public static final int view_rm_item_main_frame_width = 2131034360;
        public static final int view_rm_item_selected_item_frame_size = 2131034361;
        public static final int view_rm_robot_animation_smallest_size = 2131034362;
        public static final int view_rm_robot_name_text_size = 2131034363;
        public static final int vr_back_to_app_button_width = 2131034364;
        public static final int vr_back_to_app_text_size = 2131034365;
        public static final int vr_list_background_top_bottom_gap = 2131034366;
        public static final int vr_list_top_bottom_gap = 2131034367;
        public static final int vr_robot_view_left = 2131034368;
        public static final int vr_robot_view_top = 2131034369;
        public static final int vr_select_a_robot_list_bottom = 2131034370;
        public static final int vr_select_a_robot_list_top = 2131034371;
        public static final int vr_select_a_robot_title_top = 2131034372;
        public static final int vr_select_robot_image_size = 2131034373;
        public static final int vr_slot_number_text_size = 2131034374;
        public static final int vr_title_bottom_gap = 2131034375;
        public static final int vr_transferring_progress_height = 2131034376;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int back_to_app_button_background = 2131099732;
        public static final int background_line = 2131099733;
        public static final int battery0 = 2131099734;
        public static final int battery1 = 2131099735;
        public static final int battery2 = 2131099736;
        public static final int battery3 = 2131099737;
        public static final int battery_charging = 2131099738;
        public static final int choose_robot_list_background = 2131099740;
        public static final int chrome_avatar_badge_ellipsis = 2131099741;
        public static final int chrome_avatar_badge_exclaimation = 2131099742;
        public static final int chrome_avatar_badge_question = 2131099743;
        public static final int chrome_avatar_border_check = 2131099744;
        public static final int chrome_avatar_border_exclaimation = 2131099745;
        public static final int chrome_avatar_border_question = 2131099746;
        public static final int chrome_avatar_dash = 2131099747;
        public static final int chrome_avatar_dot = 2131099748;
        public static final int chrome_background = 2131099749;
        public static final int chrome_badge_connected = 2131099750;
        public static final int chrome_badge_problem = 2131099751;
        public static final int chrome_customize_name_good = 2131099752;
        public static final int chrome_customize_personality_anim_1_hi = 2131099753;
        public static final int chrome_customize_personality_anim_2_wee = 2131099754;
        public static final int chrome_customize_personality_anim_3_woohoo = 2131099755;
        public static final int chrome_customize_personality_anim_7_quiet = 2131099756;
        public static final int chrome_icon_back = 2131099757;
        public static final int chrome_icon_settings = 2131099758;
        public static final int chrome_overall_button_dismiss = 2131099759;
        public static final int chrome_overall_button_next = 2131099760;
        public static final int chrome_overall_button_plus = 2131099761;
        public static final int chrome_selection_avatar_progress_background = 2131099762;
        public static final int chrome_selection_panel_no_robots = 2131099763;
        public static final int chrome_selection_panel_right_edge = 2131099764;
        public static final int chrome_selection_refresh = 2131099765;
        public static final int chrome_update_progress = 2131099766;
        public static final int circle_blue = 2131099767;
        public static final int circle_green = 2131099768;
        public static final int circle_orange = 2131099769;
        public static final int circle_purple = 2131099770;
        public static final int circle_red = 2131099771;
        public static final int circle_yellow = 2131099772;
        public static final int circular_progress_bar = 2131099773;
        public static final int color_cursor = 2131099774;
        public static final int connect_robot_hint = 2131099775;
        public static final int connecting_circle = 2131099776;
        public static final int dash_icon = 2131099777;
        public static final int df_record_sound_button_done = 2131099778;
        public static final int df_record_sound_button_play = 2131099779;
        public static final int df_record_sound_button_rerecord = 2131099780;
        public static final int disconnecting_circle = 2131099781;
        public static final int disconnecting_cross = 2131099782;
        public static final int dot_icon = 2131099783;
        public static final int finding_loop = 2131099784;
        public static final int ic_action_notify_cancel = 2131099785;
        public static final int ic_stat_notify_dfu = 2131099786;
        public static final int personality_color_border_selected = 2131099799;
        public static final int personality_color_border_unselected = 2131099800;
        public static final int rectangles_background = 2131099801;
        public static final int rounded_corners_editbox = 2131099802;
        public static final int rounded_corners_editbox_red = 2131099803;
        public static final int rounded_corners_green = 2131099804;
        public static final int rounded_corners_shape = 2131099805;
        public static final int rounded_corners_shape_grey = 2131099806;
        public static final int rounded_corners_shape_orange = 2131099807;
        public static final int rounded_corners_shape_white = 2131099808;
        public static final int roundedbutton = 2131099809;
        public static final int select_robot_table_background = 2131099810;
        public static final int selectable_state = 2131099811;
        public static final int spinner_large = 2131099812;
        public static final int transmit_progress = 2131099818;
        public static final int volume_0 = 2131099819;
        public static final int volume_1 = 2131099820;
        public static final int volume_2 = 2131099821;
        public static final int volume_3 = 2131099822;
        public static final int volume_4 = 2131099823;
        public static final int volume_down = 2131099824;
        public static final int volume_up = 2131099825;
        public static final int vr_background_double = 2131099826;
        public static final int vr_button_stop = 2131099827;
        public static final int vr_counter_1 = 2131099828;
        public static final int vr_counter_1_active = 2131099829;
        public static final int vr_counter_2 = 2131099830;
        public static final int vr_counter_2_active = 2131099831;
        public static final int vr_counter_3 = 2131099832;
        public static final int vr_counter_3_active = 2131099833;
        public static final int vr_robot_personality_background = 2131099834;
        public static final int vr_slot_background = 2131099835;
        public static final int vr_slot_selection_image = 2131099836;
        public static final int white_circular_progress_bar = 2131099837;

        private drawable() {
        }
    }

    public static final class id {
        public static final int about_firmware_version = 2131165191;
        public static final int about_firmware_version_label = 2131165192;
        public static final int about_robot_image = 2131165193;
        public static final int about_robot_name = 2131165194;
        public static final int about_robot_name_label = 2131165195;
        public static final int about_serial_number = 2131165196;
        public static final int about_serial_number_label = 2131165197;
        public static final int active_place_bottom = 2131165218;
        public static final int active_place_top = 2131165219;
        public static final int app_icon_image = 2131165225;
        public static final int avatar_badge = 2131165227;
        public static final int avatar_border = 2131165228;
        public static final int back_button = 2131165229;
        public static final int back_color_1 = 2131165230;
        public static final int back_color_2 = 2131165231;
        public static final int body = 2131165234;
        public static final int btn_vol_dn = 2131165236;
        public static final int btn_vol_up = 2131165237;
        public static final int button_back_to_app = 2131165239;
        public static final int button_done = 2131165240;
        public static final int button_play = 2131165241;
        public static final int button_rerecord = 2131165242;
        public static final int button_stop_recording = 2131165243;
        public static final int buttons_frame = 2131165244;
        public static final int checkmark_image = 2131165250;
        public static final int chrome_avatar_border_check = 2131165251;
        public static final int chrome_dialog = 2131165252;
        public static final int chrome_dialog_image = 2131165253;
        public static final int chrome_dialog_robot = 2131165254;
        public static final int chrome_dialog_text = 2131165255;
        public static final int chrome_refresh = 2131165256;
        public static final int chrome_selection_panel_left_edge = 2131165257;
        public static final int chrome_selection_panel_right_edge = 2131165258;
        public static final int chrome_toggle_button = 2131165259;
        public static final int chromebook_update_panel = 2131165260;
        public static final int close_button_image = 2131165264;
        public static final int configure_confirm_view_holder = 2131165266;
        public static final int configure_done_fragment_close = 2131165267;
        public static final int configure_done_next_arrow = 2131165268;
        public static final int configure_fragment_close = 2131165269;
        public static final int configure_name = 2131165270;
        public static final int configure_next_arrow = 2131165271;
        public static final int configure_robotName = 2131165272;
        public static final int configure_robot_image = 2131165273;
        public static final int configure_robot_name = 2131165274;
        public static final int configure_robot_view_holder = 2131165275;
        public static final int configure_selected_robot_image = 2131165276;
        public static final int configure_selected_robot_main_frame = 2131165277;
        public static final int confirm_message = 2131165278;
        public static final int connecting_circle = 2131165279;
        public static final int container = 2131165280;
        public static final int content = 2131165281;
        public static final int content_layout = 2131165283;
        public static final int contentview = 2131165284;
        public static final int counter_1 = 2131165285;
        public static final int counter_2 = 2131165286;
        public static final int counter_3 = 2131165287;
        public static final int dialog_yes = 2131165292;
        public static final int dialogfragment_rm_close = 2131165293;
        public static final int disconnecting_circle = 2131165295;
        public static final int disconnecting_cross = 2131165296;
        public static final int firmwareupdate_next = 2131165305;
        public static final int ftue_step1 = 2131165310;
        public static final int ftue_step2 = 2131165311;
        public static final int ftue_update_progress = 2131165312;
        public static final int ftue_video_frame = 2131165313;
        public static final int image_view_personality = 2131165321;
        public static final int imageview = 2131165322;
        public static final int img_vol_level = 2131165323;
        public static final int label_textview = 2131165326;
        public static final int label_title2 = 2131165327;
        public static final int message = 2131165334;
        public static final int normal_update_panel = 2131165340;
        public static final int norobots_image = 2131165341;
        public static final int norobots_text = 2131165342;
        public static final int personality_color_border_selected = 2131165347;
        public static final int personality_color_border_unselected = 2131165348;
        public static final int personality_colors_parentframe = 2131165349;
        public static final int personality_favoritecolor = 2131165350;
        public static final int personality_settings_layout = 2131165351;
        public static final int personality_title = 2131165352;
        public static final int personalization_control_fragment_frame = 2131165353;
        public static final int personalize_robot = 2131165354;
        public static final int personalize_robot_button_text = 2131165355;
        public static final int privacy_webView = 2131165356;
        public static final int progressbar_transferring = 2131165359;
        public static final int refresh_buttonframe = 2131165361;
        public static final int refresh_text = 2131165362;
        public static final int rm_configure_battery = 2131165366;
        public static final int rm_item_battery = 2131165367;
        public static final int rm_message = 2131165368;
        public static final int rm_restart_bluetooth_btn = 2131165369;
        public static final int rm_search_btn = 2131165370;
        public static final int robot_badge = 2131165371;
        public static final int robot_found_view = 2131165372;
        public static final int robot_icon = 2131165373;
        public static final int robot_image_view = 2131165374;
        public static final int robot_view = 2131165375;
        public static final int robot_view_empty = 2131165376;
        public static final int robot_view_list = 2131165377;
        public static final int robot_views_holder = 2131165378;
        public static final int robot_views_scrollview = 2131165379;
        public static final int robots_list_view = 2131165380;
        public static final int rounded_corners_shape_layout = 2131165381;
        public static final int rounded_progress = 2131165382;
        public static final int selected_item_main_frame = 2131165398;
        public static final int selected_item_name = 2131165399;
        public static final int selected_item_settings_button = 2131165400;
        public static final int selected_item_settings_icon = 2131165401;
        public static final int selection_button_back = 2131165402;
        public static final int selection_button_forth = 2131165403;
        public static final int selection_value_image_view = 2131165404;
        public static final int spinner_image = 2131165410;
        public static final int spinning_wait = 2131165411;
        public static final int title = 2131165429;
        public static final int update_chromebook_instructions_panel = 2131165437;
        public static final int update_chromebook_instructions_text = 2131165438;
        public static final int update_info_panel = 2131165439;
        public static final int update_later = 2131165440;
        public static final int update_message_one = 2131165441;
        public static final int update_message_two = 2131165442;
        public static final int update_now = 2131165443;
        public static final int update_progress = 2131165444;
        public static final int update_robot_name = 2131165445;
        public static final int update_robot_view_holder = 2131165446;
        public static final int update_selected_robot_badge = 2131165447;
        public static final int update_selected_robot_border = 2131165448;
        public static final int update_selected_robot_image = 2131165449;
        public static final int update_status = 2131165450;
        public static final int update_video_webview = 2131165451;
        public static final int video_fullscreen_frame = 2131165453;
        public static final int view_bottom_gap = 2131165454;
        public static final int view_top_gap = 2131165455;
        public static final int volume_container = 2131165456;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230724;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131296285;
        public static final int dialogfragment_notification = 2131296287;
        public static final int dialogfragment_privacy = 2131296288;
        public static final int dialogfragment_record_audio = 2131296289;
        public static final int dialogfragment_rm_action_confirm = 2131296290;
        public static final int dialogfragment_rm_configure_robot_view = 2131296291;
        public static final int dialogfragment_rm_hardwareupdate_robot_view = 2131296292;
        public static final int dialogfragment_rm_view_ = 2131296293;
        public static final int dialogfragment_rm_view_noimg = 2131296294;
        public static final int dialogfragment_select_robot = 2131296295;
        public static final int fragment_personalization_control = 2131296296;
        public static final int fragment_rm_toggle = 2131296297;
        public static final int personalize_robot_view = 2131296313;
        public static final int view_labeled_image_view = 2131296318;
        public static final int view_rm_item = 2131296319;
        public static final int view_robot_select = 2131296320;
        public static final int view_select_greeding = 2131296321;
        public static final int vr_back_to_application_view = 2131296322;
        public static final int vr_counter_view = 2131296323;
        public static final int vr_done_recording = 2131296324;
        public static final int vr_record_control_view = 2131296325;
        public static final int vr_recording_view = 2131296326;
        public static final int vr_slot_selection_view = 2131296327;
        public static final int vr_transferring_view = 2131296328;

        private layout() {
        }
    }

    public static final class string {
        public static final int BLUETOOTH_IS_OFF = 2131492864;
        public static final int BLUETOOTH_LE_NOT_SUPPORTED = 2131492865;
        public static final int app_name = 2131492906;
        public static final int battery_low_msg = 2131492907;
        public static final int battery_low_title = 2131492908;
        public static final int choose_robot_title2 = 2131492909;
        public static final int configure_connection_greeting = 2131492910;
        public static final int configure_done = 2131492911;
        public static final int configure_robot_name = 2131492912;
        public static final int configure_title = 2131492913;
        public static final int connect_prompt = 2131492914;
        public static final int dfu_action_abort = 2131492915;
        public static final int dfu_status_aborted = 2131492916;
        public static final int dfu_status_aborted_msg = 2131492917;
        public static final int dfu_status_aborting = 2131492918;
        public static final int dfu_status_completed = 2131492919;
        public static final int dfu_status_completed_msg = 2131492920;
        public static final int dfu_status_connecting = 2131492921;
        public static final int dfu_status_connecting_msg = 2131492922;
        public static final int dfu_status_disconnecting = 2131492923;
        public static final int dfu_status_disconnecting_msg = 2131492924;
        public static final int dfu_status_error = 2131492925;
        public static final int dfu_status_error_msg = 2131492926;
        public static final int dfu_status_initializing = 2131492927;
        public static final int dfu_status_starting = 2131492928;
        public static final int dfu_status_starting_msg = 2131492929;
        public static final int dfu_status_switching_to_dfu = 2131492930;
        public static final int dfu_status_switching_to_dfu_msg = 2131492931;
        public static final int dfu_status_uploading = 2131492932;
        public static final int dfu_status_uploading_msg = 2131492933;
        public static final int dfu_status_uploading_part = 2131492934;
        public static final int dfu_status_validating = 2131492935;
        public static final int dfu_status_validating_msg = 2131492936;
        public static final int dfu_unknown_name = 2131492937;
        public static final int dialog_no = 2131492938;
        public static final int dialog_ok = 2131492939;
        public static final int dialog_yes = 2131492940;
        public static final int error_bluetooth_is_off = 2131492941;
        public static final int error_bluetooth_turn_on = 2131492942;
        public static final int firmware_version = 2131492943;
        public static final int ftue_step1 = 2131492944;
        public static final int ftue_step2 = 2131492945;
        public static final int ftue_step3 = 2131492946;
        public static final int hardware_how_to_update = 2131492947;
        public static final int hardware_update_back = 2131492948;
        public static final int hardware_update_complete1 = 2131492949;
        public static final int hardware_update_complete2 = 2131492950;
        public static final int hardware_update_complete3 = 2131492951;
        public static final int hardware_update_instructions_chromebook = 2131492952;
        public static final int hardware_update_instructions_title = 2131492953;
        public static final int hardware_update_later = 2131492954;
        public static final int hardware_update_needed = 2131492955;
        public static final int hardware_update_needed2 = 2131492956;
        public static final int hardware_update_needed_title = 2131492957;
        public static final int hardware_update_now = 2131492958;
        public static final int hardware_update_progress = 2131492959;
        public static final int location_permission_dialog_text = 2131492961;
        public static final int media_permission_dialog_text = 2131492962;
        public static final int microphone_permission_dialog_text = 2131492963;
        public static final int more_info = 2131492964;
        public static final int new_robot_connection_not_allowed_single = 2131492965;
        public static final int next = 2131492966;
        public static final int no_internet_msg = 2131492967;
        public static final int no_internet_title = 2131492968;
        public static final int notif_dialog_message = 2131492969;
        public static final int notif_dialog_title = 2131492970;
        public static final int permission_required = 2131492971;
        public static final int personalize_your_robot = 2131492972;
        public static final int record_back_to_app = 2131492973;
        public static final int record_sound_select_slot_label = 2131492974;
        public static final int rm_view_dialog_btle_error_title = 2131492975;
        public static final int rm_view_dialog_btle_restart_confirmation_text = 2131492976;
        public static final int rm_view_dialog_btle_restarting = 2131492977;
        public static final int rm_view_dialog_button = 2131492978;
        public static final int rm_view_dialog_device_restart_confirmation_text = 2131492979;
        public static final int rm_view_dialog_message_confirmdisconnect = 2131492980;
        public static final int rm_view_dialog_message_connected = 2131492981;
        public static final int rm_view_dialog_message_connecting = 2131492982;
        public static final int rm_view_dialog_message_disconnecting = 2131492983;
        public static final int rm_view_dialog_message_findingrobots = 2131492984;
        public static final int rm_view_dialog_message_norobots = 2131492985;
        public static final int rm_view_dialog_message_selectrobot = 2131492986;
        public static final int rm_view_dialog_message_turnonrobot = 2131492987;
        public static final int rm_view_dialog_refreshrobots = 2131492988;
        public static final int rm_view_dialog_restart_bluetooth = 2131492989;
        public static final int robot_name = 2131492990;
        public static final int serial_number = 2131492992;
        public static final int update_fail_message = 2131492994;
        public static final int update_fail_title = 2131492995;
        public static final int vr_prepare_recording_text = 2131492996;
        public static final int vr_recording_text = 2131492997;
        public static final int vr_save_sound_text = 2131492998;
        public static final int vr_transferring_text = 2131492999;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558405;
        public static final int AppTheme = 2131558406;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ImageViewWithPressTintEffect_tint = 0;
        public static final int LabeledImageView_background_image = 0;
        public static final int LabeledImageView_image_tint = 1;
        public static final int LabeledImageView_label_text = 2;
        public static final int LabeledImageView_text_color = 3;
        public static final int LabeledImageView_text_font = 4;
        public static final int LabeledImageView_text_size = 5;
        public static final int PercentLayout_Layout_layout_aspectRatio = 0;
        public static final int PercentLayout_Layout_layout_heightPercent = 1;
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 2;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 3;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 4;
        public static final int PercentLayout_Layout_layout_marginPercent = 5;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 6;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 8;
        public static final int PercentLayout_Layout_layout_widthPercent = 9;
        public static final int[] ImageViewWithPressTintEffect;
        public static final int[] LabeledImageView;
        public static final int[] PercentLayout_Layout;

        static {
            ImageViewWithPressTintEffect = new int[]{2130837759};
            LabeledImageView = new int[]{2130837558, 2130837642, 2130837648, 2130837748, 2130837749, 2130837750};
            PercentLayout_Layout = new int[]{2130837653, 2130837656, 2130837659, 2130837660, 2130837661, 2130837662, 2130837663, 2130837664, 2130837665, 2130837666};
        }

        private styleable() {
        }
    }
}
