package com.tormerio.account.api.account;

import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;

/**
 * Stand-in for the maker's sign-in service: it keeps one main account and its session state, and
 * posts the account events through the notification center. Nothing is checked with a server.
 */
public class HSAccountManager {

    public enum HSAccountSessionState {
        VALID,
        INVALID
    }

    private static final HSAccountManager instance = new HSAccountManager();

    private volatile HSMainAccount mainAccount;
    private volatile HSAccountSessionState sessionState = HSAccountSessionState.INVALID;

    public static HSAccountManager getInstance() {
        return instance;
    }

    /**
     * Null until sign-in.
     */
    public HSMainAccount getMainAccount() {
        return mainAccount;
    }

    public HSAccountSessionState getSessionState() {
        return sessionState;
    }

    public void signIn(HSMainAccount account) {
        mainAccount = account;
        sessionState = HSAccountSessionState.VALID;
        HSGlobalNotificationCenter.sendNotification("HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH");
    }

    public void logout() {
        mainAccount = null;
        sessionState = HSAccountSessionState.INVALID;
        HSGlobalNotificationCenter.sendNotification("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH");
    }

    public void validateSession() {
        sessionState = mainAccount == null ? HSAccountSessionState.INVALID : HSAccountSessionState.VALID;
        HSGlobalNotificationCenter.sendNotification("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH");
    }
}
