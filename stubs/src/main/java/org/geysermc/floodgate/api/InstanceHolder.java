// Stand-in for floodgate's instance holder (org.geysermc.floodgate.api.InstanceHolder), not the real thing.
package org.geysermc.floodgate.api;

/** Holds the running API; set by the stand-in server while floodgate is switched on. */
public final class InstanceHolder {
    private static volatile FloodgateApi api;

    private InstanceHolder() {
    }

    public static FloodgateApi getApi() {
        return api;
    }

    public static void set(FloodgateApi floodgateApi) {
        api = floodgateApi;
    }
}
