package net.mivorio.dev715649.app1006548;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts an activity of this app by its class name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * The shared elements, when any are given, move into the started activity. A pair whose view
     * the window lacks, such as a system bar background it does not draw, is left out.
     */
    @SafeVarargs
    public static void launch(Activity activity, String className, Pair<View, String>... sharedElements) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        List<Pair<View, String>> shown = new ArrayList<>();
        for (Pair<View, String> pair : sharedElements) {
            if (pair.first != null)
                shown.add(pair);
        }
        Bundle options = sharedElements.length == 0 ? null
                : ActivityOptionsCompat.makeSceneTransitionAnimation(activity, shown.toArray(new Pair[0])).toBundle();
        activity.startActivity(intent, options);
    }
}
