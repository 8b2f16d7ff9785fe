package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.HttpResponse;

/**
 * Hears the server's answer to the completion of a purchase, success or error.
 */
interface PurchaseCallback {
    void onComplete(HttpResponse response);
}
