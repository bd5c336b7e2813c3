package com.google.android.gms.common;

final class bj {

   static final j[] a = {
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
