/*
 * Collects analytics events in memory, each event name mapped to a map of parameters, and sends
 * them all through HSAnalytics when commit is called. Events stay until commit, clear or remove,
 * and commit empties the collection after sending.
 */
package com.tormerio.contacts.utils;

import android.text.TextUtils;

import com.tormerio.app.analytics.HSAnalytics;

import java.util.HashMap;
import java.util.Iterator;

public class FlurryRecorder {

    private HashMap<String, HashMap<String, String>> flurryMaps = new HashMap<>();

    // 添加flurry上报数据
    public void addFlurry(String flurryKey, String destKey, String flurryValue) {
        HashMap<String, String> flurryMap = flurryMaps.get(flurryKey);
        if (null == flurryMap ) {
            flurryMap = new HashMap<>();
            flurryMaps.put(flurryKey, flurryMap);
        }

        // The event entry is created even when the key or value is empty, so an event can be
        // recorded with no parameters; a repeated destKey overwrites the earlier value.
        if (! TextUtils.isEmpty(flurryValue) && ! TextUtils.isEmpty(destKey)) {
            flurryMap.put(destKey, flurryValue);
        }
    }

    public boolean isFlurryExist(String flurryKey, String destKey) {
        HashMap<String, String> flurryMap = flurryMaps.get(flurryKey);
        if (null == flurryMap) {
            return false;
        }
        String storedFlurryValue = flurryMap.get(destKey);
        return null != storedFlurryValue;
    }

    // 执行report操作
    public void commit() {
        Iterator<String> keyIterator = flurryMaps.keySet().iterator();
        String key;
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            HashMap<String, String> flurryMap = flurryMaps.get(key);
            // Events with no parameters are logged by name alone.
            if (flurryMap.isEmpty()) {
                HSAnalytics.logEvent(key);
            } else {
                HSAnalytics.logEvent(key, flurryMap);
            }

        }
        flurryMaps.clear();
    }

    public void clear() {
        flurryMaps.clear();
    }

    public boolean isEmpty() {
        return flurryMaps.isEmpty();
    }

    public void remove(String flurryKey) {
        HashMap<String, String> flurryMap = flurryMaps.get(flurryKey);
        if (null == flurryMap) {
            return;
        }
        flurryMaps.remove(flurryKey);
    }
}
