// Stand-in for the Pushwoosh push SDK: no push server; registering is only recorded.
package com.pushwoosh;

public class q {
    private static final q instance = new q();

    /** Set once the app has asked to register for push notifications. */
    boolean registered;

    private q() {
    }

    /** The one instance. */
    public static q d() {
        return instance;
    }

    /** Registers for push notifications. */
    public void g() {
        registered = true;
    }
}
