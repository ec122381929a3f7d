// Stand-in for the Pushwoosh push SDK: no push server; registering is only recorded.
package com.pushwoosh;

public class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();

    /** Set once the app has asked to register for push notifications. */
    boolean registered;

    private Pushwoosh() {
    }

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications() {
        registered = true;
    }
}
