package com.example.offerwall.adapter.norrovia;

public final class R {
    private R() {}
}
