package net.mivorio.dev715649.app1006548;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as a launcher would: asks the package manager for the manifest's launcher
 * activity (or the class named by -Dactivity=...), starts it under Robolectric, prints the texts
 * the screen shows and writes the window to target/screen.png. Like the system, it creates the
 * manifest's services that a screen binds and hands them the intents that the app starts. Not a test: its name keeps it out of a plain test run;
 * start it with mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        bindServices(RuntimeEnvironment.getApplication());
        String name = System.getProperty("activity");
        Intent intent;
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("The manifest names no launcher activity");
            }
            name = found.get(0).activityInfo.name;
            intent = main.setClassName(RuntimeEnvironment.getApplication(), name);
        } else {
            if (name.indexOf('.') < 0) {
                name = getClass().getPackage().getName() + "." + name;
            }
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runStartedServices(RuntimeEnvironment.getApplication());
        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + name + " (application " + activity.getApplication().getClass().getName() + ")");
        System.out.println("Title: " + activity.getTitle());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** Creates each service of the manifest and hands its binder to the screens that bind it. */
    @SuppressWarnings("unchecked")
    private void bindServices(Application app) throws Exception {
        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            Service service = Robolectric.buildService(type).create().get();
            services.put(info.name, service);
            ComponentName name = new ComponentName(app, type);
            IBinder binder = service.onBind(new Intent().setComponent(name));
            if (binder != null) {
                // The audio screens bind the player with its START action.
                bindIntents.add(new Intent().setComponent(name));
                bindIntents.add(new Intent(app.getPackageName() + ".audio.action.START").setComponent(name));
                for (Intent bind : bindIntents.subList(bindIntents.size() - 2, bindIntents.size())) {
                    shadow.setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
                }
            }
        }
    }

    /**
     * Hands each intent that the app starts to its service, an IntentService's on this thread.
     * Robolectric lists bind requests among the started services: those are passed over.
     */
    private void runStartedServices(Application app) throws Exception {
        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            if (isBindIntent(intent)) {
                continue;
            }
            Service service = services.get(intent.getComponent().getClassName());
            System.out.println("  service " + intent.getComponent().getShortClassName() + ": " + intent.getAction());
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
