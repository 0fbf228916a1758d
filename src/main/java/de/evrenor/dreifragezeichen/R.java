package de.evrenor.dreifragezeichen;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f020001;
    public static int splash_logo_background = 0x7f020003;
    public static int ic_splash = 0x7f020002;
    public static int splash_screen = 0x7f020004;
    public static int ic_launcher = 0x7f020000;
    public static int splash_screen_2026 = 0x7f020005;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030001;

    private mipmap() {}
  }

  public static final class color {
    public static int splash_background = 0x7f010001;
    public static int brand_blue = 0x7f010000;

    private color() {}
  }

  public static final class string {
    public static int app_name = 0x7f040000;
    public static int notification_channel_name = 0x7f040003;
    public static int load_error = 0x7f040001;
    public static int no_app_found = 0x7f040002;

    private string() {}
  }

  public static final class style {
    public static int Theme_DreiFragezeichen = 0x7f050000;
    public static int Theme_DreiFragezeichen_Starting = 0x7f050001;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f060000;

    private xml() {}
  }
}
