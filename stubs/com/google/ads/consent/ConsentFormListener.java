/*
 * Stand-in for com.google.ads.consent.ConsentFormListener of the consent SDK, which is not served.
 * a() reports a loaded form, a(ConsentStatus) a closed form with the user's choice, b() an error.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public ConsentFormListener() {
    }

    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
