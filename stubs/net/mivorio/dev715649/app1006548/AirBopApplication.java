/*
 * Stand-in for the AirBop push-service base application. Push messaging is not rebuilt, so it
 * registers nothing and is a plain Application.
 */
package net.mivorio.dev715649.app1006548;

import android.app.Application;

public class AirBopApplication extends Application {
}
