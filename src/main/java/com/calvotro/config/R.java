package com.calvotro.config;

public final class R {
    private R() {
    }
}
