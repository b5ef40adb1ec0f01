package com.example.offerwall.adapter.playtime;

public final class R {
    private R() {}
}
