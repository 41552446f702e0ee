/*
 * Stand-in for the consent SDK's show listener of the consent form dialog, which is not served.
 * The stand-in form has no page to start once the dialog shows, so it does nothing.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {

    public ConsentForm$3(ConsentForm form) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
