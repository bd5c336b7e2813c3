/*
 * Holds one shared MainThreadEventBus, built with ThreadEnforcer.ANY; getInstance returns it, and
 * the class cannot be instantiated.
 */
package com.zallavia.android.base.eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {
  private static final MainThreadEventBus BUS = new MainThreadEventBus(ThreadEnforcer.ANY);

  public static Bus getInstance() {
    return BUS;
  }

  private BusProvider() {
  }
}
