package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the maker's app framework notification center: observers by name, each told on the
 * sender's thread.
 */
public class HSGlobalNotificationCenter {
    private static final HashMap<String, List<INotificationObserver>> observers = new HashMap<>();

    public static synchronized void addObserver(String name, INotificationObserver observer) {
        List<INotificationObserver> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        list.add(observer);
    }

    public static void sendNotification(String name) {
        List<INotificationObserver> list;
        synchronized (HSGlobalNotificationCenter.class) {
            list = new ArrayList<>(observers.getOrDefault(name, new ArrayList<>()));
        }
        for (INotificationObserver observer : list) {
            observer.onReceive(name, new HSBundle());
        }
    }
}
