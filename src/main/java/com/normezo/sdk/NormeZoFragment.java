package com.normezo.sdk;

/**
 * Host fragments implement this to be registered with NormeZo.registerFragment and
 * unRegisterFragment.
 */
public interface NormeZoFragment {
}
