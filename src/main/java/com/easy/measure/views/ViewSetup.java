package com.easy.measure.views;

/**
 * AdvancedSettings calls init once in onCreate, before its views exist. Nothing in the app gives
 * it any work.
 */
public class ViewSetup {
    public static void init() {
    }
}
