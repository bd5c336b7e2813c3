package com.google.android.gms.common;

final class bp$2
    extends bl
{
    bp$2(byte abyte0[])
    {
        super(abyte0);
    }

    @Override
    protected byte[] b()
    {
        return j.a("");
    }
}
