/*
 * Stand-in for com.google.ads.consent.ConsentInformation of the consent SDK, which is not served.
 * No consent server is reached, so nobody is tagged as under the age of consent.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** True when the user is tagged as under the age of consent. */
    public boolean b() {
        return false;
    }
}
