package com.google.android.gms.common;

final class bp
{
    final static j[] a = {
        new bp$1(j.a(""))
        ,
        new bp$2(j.a(""))
        };
}
