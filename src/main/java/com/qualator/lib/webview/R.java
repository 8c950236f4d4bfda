package com.qualator.lib.webview;

public final class R {
  public static final class layout {
    public static final int view_loading_video = 1141178369;

    private layout() {}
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

    private string() {}
  }

  public static final class style {
    public static final int WDWebviewLongClickDialog = 1141309441;

    private style() {}
  }

  public static final class xml {

    public static final int webview_provider_paths = 1141374976;

    private xml() {}
  }
}
