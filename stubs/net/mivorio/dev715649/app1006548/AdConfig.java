/*
 * Stand-in for the ad service's configuration: only the placement names the app passes.
 */
package net.mivorio.dev715649.app1006548;

public final class AdConfig {

    public enum Placement {
        CONTENT
    }

    private AdConfig() {
    }
}
