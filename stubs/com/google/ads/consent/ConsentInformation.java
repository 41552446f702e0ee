/*
 * Stand-in for com.google.ads.consent.ConsentInformation of the consent SDK, which is not served.
 * No consent server is reached, so nobody is tagged as under the age of consent.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    public static ConsentInformation a(Context context) {
        return new ConsentInformation();
    }

    /** True when the user is tagged as under the age of consent. */
    public boolean b() {
        return false;
    }
}
