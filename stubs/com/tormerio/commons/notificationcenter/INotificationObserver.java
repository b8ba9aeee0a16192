package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

/**
 * Stand-in for the maker's app framework: an observer of named notifications.
 */
public interface INotificationObserver {
    void onReceive(String eventName, HSBundle notification);
}
