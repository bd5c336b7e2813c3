package com.normezo;

public final class R {
}
