package com.sybenex.android.mop;

/**
 * Base of the SDK's managers.
 */
public class BaseManager {
}
