/*
 * Stand-in for NativeActivity's native set-up, which Robolectric can't run: onCreate runs
 * Activity's own part only. robolectric.properties registers it for every run and test.
 */
package com.ixvira.client;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle state) {
        reflector(ActivityReflector.class, activity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle state);
    }
}
