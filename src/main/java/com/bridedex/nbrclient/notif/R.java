package com.bridedex.nbrclient.notif;

public final class R {
    private R() {}
}
