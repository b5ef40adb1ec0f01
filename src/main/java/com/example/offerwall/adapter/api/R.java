package com.example.offerwall.adapter.api;

public final class R {
    private R() {}
}
