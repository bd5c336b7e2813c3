/*
 * Declares four group state constants: LOCAL, SERVER, SYNC and EXTERNAL.
 */
package com.zallavia.android.base.client.enums;

public enum GroupState {LOCAL,SERVER,SYNC,EXTERNAL};
