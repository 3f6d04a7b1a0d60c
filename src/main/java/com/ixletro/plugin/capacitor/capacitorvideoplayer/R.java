package com.ixletro.plugin.capacitor.capacitorvideoplayer;

public final class R {
  private R() {
  }

  public final static class id {
    public static int player_lock = 2131362170;
    public static int live_text = 2131362091;
    public static int webview = 2131362295;
    public static int exo_progress = 2131362014;
    public static int exo_duration = 2131361991;
    public static int exo_pause = 2131362007;
    public static int exo_play = 2131362009;
    public static int exo_position = 2131362012;
    public static int exo_ffwd = 2131361995;
    public static int exo_rew = 2131362018;
    public static int exo_close = 2131361986;
    public static int exo_pip = 2131362008;
    public static int fsExoPlayer = 2131362044;
    public static int videoViewId = 2131362286;
    public static int exo_resize = 2131362017;
    public static int cast_image = 2131361925;
    public static int cast_info = 2131361926;
    public static int cast_message = 2131361927;
    public static int media_route_button = 2131362096;
    public static int linearLayout = 2131362085;
    public static int recyclerView_videos = 2131362182;
    public static int tv_thumbnail = 2131362278;
    public static int tv_duration = 2131362277;
    public static int tv_title = 2131362279;
    public static int cardView = 2131361902;
    public static int guideline = 2131362051;
    public static int guideline2 = 2131362052;
    public static int guideline3 = 2131362053;
    public static int guideline4 = 2131362054;
    public static int resolution_label = 2131362184;
    public static int quality_icon = 2131362178;
    public static int quality = 2131362177;
    public static int right_buttons = 2131362187;
    public static int exo_label_separation = 2131361999;
    public static int videoTimeContainer = 2131362285;
    public static int lock_layout = 2131362093;
    public static int layout_header_view = 2131362079;
    public static int header_tv = 2131362056;
    public static int header_below = 2131362055;
    public static int indeterminateBar = 2131362070;
    public static int barrier_left = 2131361884;
    public static int barrier_right = 2131361885;

    private id() {
    }
  }

  public final static class layout {
    public static int row_video = 2131558487;
    public static int bridge_layout_main = 2131558429;
    public static int exoplayer_layout_youtube = 2131558450;
    public static int exo_playback_control_view = 2131558439;
    public static int fragment_picker_video = 2131558453;
    public static int fragment_fs_exoplayer = 2131558452;

    private layout() {
    }
  }

  public final static class drawable {
    public static int exo_close_btn = 2131230888;
    public static int ic_arrow_left = 2131230974;
    public static int ic_exo_icon_fastforward = 2131230987;
    public static int ic_exo_icon_pause = 2131230988;
    public static int ic_exo_icon_play = 2131230989;
    public static int ic_exo_icon_rewind = 2131230990;
    public static int ic_expand = 2131230991;
    public static int ic_outline_lock_open = 2131231166;
    public static int ic_pip_white = 2131231167;
    public static int ic_zoom = 2131231178;
    public static int tv_focus_ring = 2131231268;
    public static int bg_round_rect_white_50 = 2131230801;
    public static int bg_rounded_rectangle_white_corner_rounded = 2131230802;
    public static int ic_outline_lock = 2131231165;
    public static int ic_fit = 2131230992;
    public static int gradient_transparent_middle = 2131230973;
    public static int ic_baseline_lq = 2131230977;
    public static int ic_image_background = 2131231025;
    public static int ic_img_16_9_background = 2131231026;
    public static int ic_img_9_16_background = 2131231027;
    public static int ic_views = 2131231169;

    private drawable() {
    }
  }

  public final static class color {
    public static int black = 2131099681;
    public static int colorPrimary = 2131099719;
    public static int colorPrimaryDark = 2131099720;
    public static int colorAccent = 2131099718;
    public static int white = 2131099807;
    public static int white_50 = 2131099809;
    public static int white_20 = 2131099808;
    public static int black_50 = 2131099682;
    public static int transparent = 2131099806;
    public static int grey = 2131099748;

    private color() {
    }
  }

  public final static class string {
    public static int my_string = 2131755197;

    private string() {
    }
  }
}
