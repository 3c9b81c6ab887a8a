package com.example.usbtest;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2131034145;

    public static int primary = 2131034875;

    public static int primary_light = 2131034878;

    public static int primary_mid = 2131034881;

    public static int purple_200 = 2131034886;

    public static int purple_500 = 2131034887;

    public static int purple_700 = 2131034888;

    public static int teal_200 = 2131034905;

    public static int teal_700 = 2131034906;

    public static int white = 2131034911;

    private color() {
    }
  }

  public static final class drawable {
    public static int devices = 2131165338;

    public static int ic_cmd = 2131165350;

    public static int ic_launcher_background = 2131165352;

    public static int ic_launcher_foreground = 2131165353;

    public static int ic_monitor = 2131165357;

    public static int ic_save = 2131165362;

    public static int launcher = 2131165365;

    public static int launcher_square = 2131165366;

    public static int logo_garvimex_vector = 2131165367;

    private drawable() {
    }
  }

  public static final class id {
    public static int et = 2131230886;

    public static int saf = 2131231078;

    public static int tv = 2131231188;

    public static int write = 2131231209;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_UsbTest = 2131755642;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int device_filter = 2131886082;

    private xml() {
    }
  }
}
