package com.google.android.gms.common;

final class bp$1
    extends bl
{
    bp$1(byte abyte0[])
    {
        super(abyte0);
    }

    @Override
    protected byte[] b()
    {
        return j.a("");
    }
}
