/*
 * Clears LocalBroadcastManager's static singleton when the test application is created, so
 * receivers registered in an earlier test do not receive this test's local broadcasts.
 */
package com.brirolia.melivideoshot;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application under the host (robolectric.properties): each test is a new process, so the
 * local broadcasts of an earlier test's application go away with it.
 */
public class HostApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // With the static instance cleared, the next getInstance call creates a fresh one for this
        // application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
