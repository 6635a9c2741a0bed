// Stand-in for PlayerBase's ReceiverGroup (see BaseVideoView): covers kept under keys, and a
// shared key/value holder.
package com.kk.taurus.playerbase.receiver;

import android.os.Bundle;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReceiverGroup {
    private final Map<String, BaseCover> receivers = new LinkedHashMap<>();
    private final Bundle groupValue = new Bundle();

    public Bundle getGroupValue() {
        return groupValue;
    }

    public void addReceiver(String key, BaseCover receiver) {
        receivers.put(key, receiver);
    }

    public BaseCover getReceiver(String key) {
        return receivers.get(key);
    }

    public Collection<BaseCover> getReceivers() {
        return receivers.values();
    }
}
