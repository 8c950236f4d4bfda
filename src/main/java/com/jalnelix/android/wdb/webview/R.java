package com.jalnelix.android.wdb.webview;

public final class R {
    public R() {
    }

    public static final class anim {
        public static final int wdb_webview_push_bottom_in = 1140916224;
        public static final int wdb_webview_push_bottom_out = 1140916225;

        public anim() {
        }
    }

    public static final class color {
        public static final int jsbridge_capture_scan_laser = 1140981760;
        public static final int wdb_webview_dailog_background = 1140981761;
        public static final int wdb_webview_dialog_item_bg = 1140981762;
        public static final int wdb_webview_red00 = 1140981763;

        public color() {
        }
    }

    public static final class drawable {
        public static final int bg_dialog_item_pressed = 1141047296;
        public static final int plugin_loading = 1141047297;
        public static final int plugin_loading_bg = 1141047298;
        public static final int plugin_loading_icon = 1141047299;
        public static final int wdb_webview_bg_share = 1141047300;
        public static final int wdb_webview_default_place_holder = 1141047301;
        public static final int wdb_webview_dialog_bg_white = 1141047302;
        public static final int wdb_webview_ic_share_def = 1141047303;
        public static final int wdb_webview_icon_back = 1141047304;
        public static final int wdb_webview_icon_mamibaobei = 1141047305;
        public static final int wdb_webview_icon_meishihui = 1141047306;
        public static final int wdb_webview_icon_meizhuanghufu = 1141047307;
        public static final int wdb_webview_icon_shenghuobaihuo = 1141047308;
        public static final int wdb_webview_icon_shishangchuanda = 1141047309;
        public static final int wdb_webview_layer_progress = 1141047310;
        public static final int wdb_webview_shape_round8 = 1141047311;
        public static final int wdb_webview_share_cancel = 1141047312;
        public static final int wdb_webview_share_icon = 1141047313;
        public static final int wdb_webview_share_icon_friend = 1141047314;
        public static final int wdb_webview_share_save_pic = 1141047315;
        public static final int wdb_webview_share_wxfriend = 1141047316;
        public static final int wdb_webview_warning = 1141047317;
        public static final int wdb_webview_white_round_top = 1141047318;

        public drawable() {
        }
    }

    public static final class id {
        public static final int auto_focus = 1141112832;
        public static final int bg_img = 1141112833;
        public static final int cancel = 1141112834;
        public static final int container = 1141112835;
        public static final int container_image = 1141112836;
        public static final int decode = 1141112837;
        public static final int decode_failed = 1141112838;
        public static final int decode_succeeded = 1141112839;
        public static final int encode_failed = 1141112840;
        public static final int encode_succeeded = 1141112841;
        public static final int launch_product_query = 1141112842;
        public static final int loading_message = 1141112843;
        public static final int main_pic = 1141112844;
        public static final int player_view = 1141112845;
        public static final int qr_layout = 1141112846;
        public static final int quit = 1141112847;
        public static final int restart_preview = 1141112848;
        public static final int return_scan_result = 1141112849;
        public static final int root = 1141112850;
        public static final int root_view = 1141112851;
        public static final int search_book_contents_failed = 1141112852;
        public static final int search_book_contents_succeeded = 1141112853;
        public static final int shop_logo = 1141112854;
        public static final int shop_name = 1141112855;
        public static final int tv_webview_warning = 1141112856;
        public static final int wdb_img_fullscreen = 1141112857;
        public static final int wdb_img_qrcode = 1141112858;
        public static final int wdb_img_save_file = 1141112859;
        public static final int wdb_img_share = 1141112860;
        public static final int wdb_img_wx_friend = 1141112861;
        public static final int wdb_img_wx_groups = 1141112862;
        public static final int wdb_webview_progressbar = 1141112863;
        public static final int wdb_webview_root = 1141112864;
        public static final int webview_empty_view = 1141112865;
        public static final int webview_error_back = 1141112866;
        public static final int webview_save_image = 1141112867;
        public static final int webview_show_image = 1141112868;
        public static final int webview_show_image_url = 1141112869;
        public static final int webview_title_icon_back = 1141112870;
        public static final int webview_title_indicator = 1141112871;
        public static final int webview_titlebar_close = 1141112872;
        public static final int webview_titlebar_divide = 1141112873;
        public static final int webview_titlebar_icon_share = 1141112874;
        public static final int webview_titlebar_layout = 1141112875;
        public static final int webview_titlebar_left_layout = 1141112876;
        public static final int webview_titlebar_right_layout = 1141112877;
        public static final int webview_titlebar_title_icon = 1141112878;
        public static final int webview_titlebar_title_txt = 1141112879;
        public static final int webview_video = 1141112880;

        public id() {
        }
    }

    public static final class layout {
        public static final int plugin_loading_dialog = 1141178368;
        public static final int view_loading_video = 1141178369;
        public static final int wdb_webview_activity_image_preview = 1141178370;
        public static final int wdb_webview_activity_video_player = 1141178371;
        public static final int wdb_webview_error_view = 1141178372;
        public static final int wdb_webview_image_long_click_menu = 1141178373;
        public static final int wdb_webview_main_activity = 1141178374;
        public static final int wdb_webview_share_wrap = 1141178375;
        public static final int wdb_webview_shop_activity_share_dialog = 1141178376;
        public static final int wdb_webview_shop_activity_share_qr = 1141178377;
        public static final int wdb_webview_shop_poster_view = 1141178378;
        public static final int wdb_webview_titlebar = 1141178379;
        public static final int wdb_webview_warning = 1141178380;
        public static final int wdb_webview_shop_poster_share_dialog = 1141178381;

        public layout() {
        }
    }

    public static final class string {
        public static final int app_name = 1141243904;
        public static final int capture_scan_text_header = 1141243905;
        public static final int choose_photo_dialog_msg = 1141243906;
        public static final int choose_photo_dialog_title = 1141243907;
        public static final int dialog_title_system_msg = 1141243908;
        public static final int have_no_camera_permission = 1141243909;
        public static final int have_no_sd_permission = 1141243910;
        public static final int js_camera = 1141243911;
        public static final int js_check_file = 1141243912;
        public static final int js_check_sd = 1141243913;
        public static final int js_gallery = 1141243914;
        public static final int jsbridge_file_read_fail = 1141243915;
        public static final int loading_video = 1141243916;
        public static final int not_support = 1141243917;
        public static final int wdb_webview_build_qrcode_error = 1141243918;
        public static final int wdb_webview_buyer_url = 1141243919;
        public static final int wdb_webview_no_weixin = 1141243920;
        public static final int wdb_webview_seller_towx_msg = 1141243921;
        public static final int wdb_webview_seller_towx_title = 1141243922;
        public static final int wdb_webview_share_default_title = 1141243923;
        public static final int wdb_webview_build_poster_error = 1141243924;
        public static final int wdb_webview_app_name = 1141243925;

        public string() {
        }
    }

    public static final class style {
        public static final int TransparentDialog = 1141309440;
        public static final int WDWebviewLongClickDialog = 1141309441;
        public static final int wdb_webview_Fullscreen_style = 1141309442;
        public static final int wdb_webview_ShareDialogStyle = 1141309443;
        public static final int wdb_webview_dialog_anim = 1141309444;

        public style() {
        }
    }

    public static final class xml {
        public static final int webview_provider_paths = 1141374976;

        public xml() {
        }
    }
}
