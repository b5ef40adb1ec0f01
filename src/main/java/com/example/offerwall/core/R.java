package com.example.offerwall.core;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int progressBar = 0x7f0a03bc;
    public static int xsollaWebView = 0x7f0a04d4;
  }

  public static final class layout {
    private layout() {}

    public static int activity_xsolla_offerwall = 0x7f0d001d;
  }
}
