package com.zallavia.android.base.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.b.a.b_2;
import com.b.a.j;

/**
 * Bus whose post always delivers on the main thread, whatever thread calls it.
 */
public class MainThreadEventBus extends b_2 {
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  public MainThreadEventBus() {
    super();
  }

  public MainThreadEventBus(String identifier) {
    super(identifier);
  }

  public MainThreadEventBus(j enforcer) {
    super(enforcer);
  }

  public MainThreadEventBus(j enforcer, String identifier) {
    super(enforcer, identifier);
  }

  @Override public void post(final Object event) {
    // Already on the main thread: deliver at once, synchronously.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      super.post(event);
    } else {
      // From other threads the event is queued to the main looper, so delivery happens later and
      // post returns first.
      mHandler.post(new Runnable() {
        @Override public void run() {
          MainThreadEventBus.super.post(event);
        }
      });
    }
  }
}
