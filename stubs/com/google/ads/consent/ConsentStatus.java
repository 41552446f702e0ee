/*
 * Stand-in for com.google.ads.consent.ConsentStatus of the consent SDK, which is not served.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED
}
