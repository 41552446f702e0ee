package net.mivorio.dev715649.app1006548;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides a() with an empty body, so it does nothing here.
     */
    @Override
    public final void a() {
    }
}
