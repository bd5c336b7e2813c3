package com.google.android.gms.common;

final class cb {
    static final j[] a = new j[]{new bl(j.a("")) {
        @Override
        protected byte[] b() {
            byte[] bytes = j.a("");
            return bytes;
        }
    }, new bl(j.a("")) {
        @Override
        protected byte[] b() {
            byte[] bytes = j.a("");
            return bytes;
        }
    }};
}
