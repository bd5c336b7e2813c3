package com.google.android.gms.common;

final class bs {
    static final j[] a = {
            new bl(j.a("")) {
                @Override
                protected final byte[] b() {
                    return j.a("");
                }
            },
            new bl(j.a("")) {
                @Override
                protected final byte[] b() {
                    return j.a("");
                }
            }
    };
}
