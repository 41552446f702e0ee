package net.mivorio.dev715649.app1006548;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class MivorioApplication$1 extends ConsentFormListener {
    final MivorioApplication application;

    MivorioApplication$1(MivorioApplication application) {
        super();
        this.application = application;
    }

    /**
     * The form is shown only when it is loaded and ConsentInformation's b() is false. Every other
     * path goes to the listener's b().
     */
    @Override
    public final void a() {
        ConsentForm consetForm = application.consentForm;
        if (consetForm.loadState != ConsentForm.LoadState.LOADED) {
            consetForm.listener.b();
        } else if (ConsentInformation.a(consetForm.context).b()) {
            consetForm.listener.b();
        } else {
            // -1 is MATCH_PARENT for both sides, giving a full-screen dialog; color 0 makes the
            // background transparent.
            consetForm.dialog.getWindow().setLayout(-1, -1);
            consetForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            consetForm.dialog.setOnShowListener(new ConsentForm$3(consetForm));
            consetForm.dialog.show();
            // If show() did not display the dialog, this is routed to b() like the other early
            // exits.
            if (!consetForm.dialog.isShowing()) {
                consetForm.listener.b();
            }
        }
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        // Only PERSONALIZED sets consentGiven; every other status clears it.
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            application.consentGiven = true;
        } else {
            application.consentGiven = false;
        }
    }

    /**
     * b() always clears consentGiven.
     */
    @Override
    public final void b() {
        application.consentGiven = false;
    }
}
