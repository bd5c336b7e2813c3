package com.zallavia.android.base.eventbus;

import com.b.a.b_2;
import com.b.a.j;

/**
 * Holds the single app-wide bus; all posters and subscribers must use getInstance to share it.
 */
public final class BusProvider {
  private static final MainThreadEventBus BUS = new MainThreadEventBus(j.a);

  public static b_2 getInstance() {
    return BUS;
  }

  private BusProvider() {
  }
}
