package com.cydafen.hd;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060067;

    private color() {}
  }

  public static final class drawable {
    public static int banner = 0x7f080050;
    public static int ic_launcher_background = 0x7f080134;
    public static int ic_launcher_foreground = 0x7f080135;
    public static int launch_background = 0x7f0801cc;
    public static int splash = 0x7f08021f;
    public static int splash_logo = 0x7f080220;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    public static int custom_url_scheme = 0x7f10006a;
    public static int package_name = 0x7f1000bf;
    public static int title_activity_main = 0x7f1000c2;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f110005;
    public static int AppTheme_NoActionBar = 0x7f110006;
    public static int AppTheme_NoActionBarLaunch = 0x7f110007;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f130000;
    public static int file_paths = 0x7f130001;

    private xml() {}
  }
}
