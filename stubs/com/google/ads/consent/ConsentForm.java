/*
 * Stand-in for com.google.ads.consent.ConsentForm of the consent SDK, which is not served. The
 * form page lives on the consent server, which cannot be reached here, so load() reports an error
 * to the listener and no dialog is built. It holds no anonymous class, so ConsentForm$3 stays free.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public class ConsentForm {

    public enum LoadState {
        NOT_READY,
        LOADED
    }

    public LoadState loadState;
    public ConsentFormListener listener;
    public Context context;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
        this.loadState = LoadState.NOT_READY;
    }

    public void load() {
        // No consent server can be reached: the form stays unloaded and the listener hears an error.
        listener.b();
    }
}
