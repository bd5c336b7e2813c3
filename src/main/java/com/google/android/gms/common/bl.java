package com.google.android.gms.common;

import java.lang.ref.WeakReference;

abstract class bl extends j {

   private static final WeakReference<byte[]> b = new WeakReference<>(null);

   private WeakReference<byte[]> a = b;

   bl(byte[] bytes) {
      super(bytes);
   }

   // Bytes are held weakly and rebuilt once the cached copy has been collected.
   @Override
   byte[] a() {
      synchronized (this) {
         byte[] value = a.get();
         if (value == null) {
            value = b();
            a = new WeakReference<byte[]>(value);
         }
         return value;
      }
   }

   protected abstract byte[] b();
}
