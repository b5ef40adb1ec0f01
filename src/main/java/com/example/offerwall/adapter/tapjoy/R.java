package com.example.offerwall.adapter.tapjoy;

public final class R {
    private R() {}
}
