/*
 * Extends Otto's Bus so that each post reaches subscribers on the Android main thread. A post made
 * on the main thread is dispatched at once. From any other thread the event is queued on a Handler
 * bound to the main looper, and the caller returns before subscribers run.
 */
package com.zallavia.android.base.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class MainThreadEventBus extends Bus {
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  public MainThreadEventBus() {
    super();
  }

  public MainThreadEventBus(String identifier) {
    super(identifier);
  }

  public MainThreadEventBus(ThreadEnforcer enforcer) {
    super(enforcer);
  }

  public MainThreadEventBus(ThreadEnforcer enforcer, String identifier) {
    super(enforcer, identifier);
  }

  @Override public void post(final Object event) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      super.post(event);
    } else {
      mHandler.post(new Runnable() {
        @Override public void run() {
          // Calls Bus.post directly and skips the looper check, because the runnable already runs
          // on the main thread.
          MainThreadEventBus.super.post(event);
        }
      });
    }
  }
}
