// Stand-in for Crashlytics: crash reporting is a service that can't be had here, so this kit does
// nothing.
package com.crashlytics.android;

public class Crashlytics {
}
