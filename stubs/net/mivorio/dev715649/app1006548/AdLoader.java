/*
 * Stand-in for the ad service's loader. No ads are shown: the ad layouts stay empty. At start it
 * creates and loads the consent form with the application's consent listener, as the ad service
 * does before it requests ads.
 */
package net.mivorio.dev715649.app1006548;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;

public final class AdLoader {

    private AdLoader() {
    }

    public static void init(MivorioApplication application) {
        application.consentForm = new ConsentForm(application, new MivorioApplication.ConsentListener(application));
        application.consentForm.load();
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    public static void reset() {
    }

    public static void resume() {
    }
}
