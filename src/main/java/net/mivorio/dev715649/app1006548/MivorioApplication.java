/*
 * The Application subclass installs multidex before anything else and counts started activities
 * through lifecycle callbacks. From that count it reports foreground and background changes to a
 * static listener. It keeps the application context and resources in static fields, then runs
 * AppInitializer and AdLoader setup. A nested consent-form listener shows the form full-screen
 * once it loads and records whether personalized consent was given.
 */
package net.mivorio.dev715649.app1006548;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class MivorioApplication extends AirBopApplication {


    private final String nullString = "null";

    public static interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * May be null, in which case the lifecycle callbacks skip notifying it.
     */
    public static VisibilityListener visibilityListener;
    /**
     * A false value passes appContext to AppVisibility, so it relies on onCreate having set that
     * field first.
     */
    static void dispatchVisibility(boolean visible) {
        if (visible) {
            AppVisibility.onForeground();
        } else {
            AppVisibility.onBackground(appContext);
        }
    }

    /** Number of started activities; the listener is told when it goes from 0 to 1 and back to 0. */
    public int startedActivityCount = 0;

    private static Resources resources;
    public static Context getAppContext() {
        return appContext;
    }

    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes secondary dex classes loadable by everything
        // onCreate touches.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public final void onActivityCreated(Activity a, Bundle b) {}
            @Override public final void onActivityResumed(Activity a) {}
            @Override public final void onActivityPaused(Activity a) {}
            @Override public final void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public final void onActivityDestroyed(Activity a) {}
            // Android starts a new activity before stopping the old one, so switching from A to B
            // goes 1, 2, 1 and does not report a false background.
            @Override public final void onActivityStarted(Activity a) {
                startedActivityCount++;
                if (startedActivityCount==1) {
                    if (visibilityListener!=null) {
                        visibilityListener.onVisibilityChanged(true);
                    }
                }
            }

            @Override public final void onActivityStopped(Activity a) {
                startedActivityCount--;
                if (startedActivityCount==0) {
                    if (visibilityListener!=null) {
                        visibilityListener.onVisibilityChanged(false);
                    }
                }
            }
        });

        // The statics are assigned before the two init calls, so getAppContext returns a context
        // during them.
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.init();
        AdLoader.init(this);
    }



    /**
     * ConsentListener.a() reads this without a null check, so it must be assigned before the form
     * reports back.
     */
    ConsentForm consentForm;
    /**
     * True only after a PERSONALIZED status; any other status, or a call to b(), leaves it false.
     */
    boolean consentGiven;

    /** The consent form's listener; AdLoader.init creates the form with it. */
    static final class ConsentListener extends ConsentFormListener {
        final MivorioApplication application;

        ConsentListener(MivorioApplication application) {
            super();
            this.application = application;
        }

        @Override
        public final void a() {
            ConsentForm consentForm = application.consentForm;
            // An unloaded form, or a true result from the ConsentInformation check, sends control
            // to the form listener's b() instead of showing the dialog.
            if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
                consentForm.listener.b();
            } else if (ConsentInformation.a(consentForm.context).b()) {
                consentForm.listener.b();
            } else {
                // MATCH_PARENT for both sides gives a full-screen dialog, on a transparent
                // background.
                consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                consentForm.dialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
                consentForm.dialog.show();
                // If show() did not make the dialog visible, the same b() path runs as for an
                // unloaded form.
                if (!consentForm.dialog.isShowing()) {
                    consentForm.listener.b();
                }
            }
        }

        @Override
        public final void a(ConsentStatus consentStatus) {
            if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                application.consentGiven = true;
            } else {
                application.consentGiven = false;
            }
        }

        @Override
        public final void b() {
            application.consentGiven = false;
        }
    }
}
