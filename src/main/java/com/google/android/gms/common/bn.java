package com.google.android.gms.common;

final class bn {
    static final j[] a =
            new j[] {
                    new bl(j.a("")) {
                        @Override
                        protected byte[] b() {
                            return j.a("");
                        }
                    },
                    new bl(j.a("")) {
                        @Override
                        protected byte[] b() {
                            return j.a("");
                        }
                    }
            };
}
