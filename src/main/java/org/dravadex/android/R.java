package org.dravadex.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int google_translate_attribution = 0x7f07006a;

    public static int ic_candidate_chevron = 0x7f07006d;

    public static int ic_key_delete = 0x7f07006e;

    public static int ic_key_done = 0x7f07006f;

    public static int ic_key_globe = 0x7f070070;

    public static int ic_key_go = 0x7f070071;

    public static int ic_key_next = 0x7f070072;

    public static int ic_key_previous = 0x7f070073;

    public static int ic_key_return = 0x7f070074;

    public static int ic_key_search = 0x7f070075;

    public static int ic_key_send = 0x7f070076;

    public static int ic_key_shift = 0x7f070077;

    public static int ic_key_swap = 0x7f070078;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class style {
    public static int KeyboardTheme = 0x7f0e00a1;

    private style() {}
  }

  public static final class xml {
    public static int extraction = 0x7f100000;

    public static int input_method = 0x7f100001;

    private xml() {}
  }
}
