/*
 * Process-wide setup that runs before any activity is created. It registers the network-state
 * receiver, initialises SPHelper, and registers ActivityController so it sees every activity from
 * the first one.
 */
package com.drasano.idepstech;

import android.app.Application;

import com.ipotensic.baselib.SPHelper;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStateReceiver.getInstance().register(this);
        SPHelper.init(this);
        registerActivityLifecycleCallbacks(ActivityController.getInstance());
    }
}
