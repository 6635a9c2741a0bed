/*
 * A singleton lifecycle callback that adds each activity when it is created and removes it when it
 * is destroyed. The list therefore holds every activity that is created but not yet destroyed.
 * Only those two callbacks do anything.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the live activities (registered by the Application class) so the app can close them all.
 */
public class ActivityController implements Application.ActivityLifecycleCallbacks {
    private static final ActivityController instance = new ActivityController();
    /**
     * Copy-on-write, so the loop in exitApp works on a snapshot and removals from
     * onActivityDestroyed cannot disturb it.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();

    public static ActivityController getInstance() {
        return instance;
    }

    /**
     * Only asks each activity to finish. Each one leaves the list later, through
     * onActivityDestroyed.
     */
    public void exitApp() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
