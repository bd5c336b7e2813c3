package com.google.android.gms.common;

final class bo {
    static final j[] a = new j[]{
            new bo$1(j.a("")),
            new bo$2(j.a(""))
    };
}
