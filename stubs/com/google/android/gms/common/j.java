package com.google.android.gms.common;

import java.nio.charset.Charset;

/**
 * Stand-in for Play services' internal certificate-data holder (com.google.android.gms.common.j),
 * which the certificate tables bj, bn, bo, bp, bs, cb and cg build. It holds the bytes it is given;
 * {@link #a(String)} decodes nothing and only returns the bytes of the string as given.
 */
class j {

   private final byte[] bytes;

   j(byte[] bytes) {
      this.bytes = bytes;
   }

   byte[] a() {
      return bytes;
   }

   static byte[] a(String value) {
      return value.getBytes(Charset.forName("ISO-8859-1"));
   }
}
