package com.tormerio.account.api.account;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;

/**
 * Stand-in for the maker's sign-in service: a phone number or email that an account signed in
 * with.
 */
public class HSSubAccount {
    private final HSTPAccountManager.HSSocialType type;
    private final String sid;

    public HSSubAccount(HSTPAccountManager.HSSocialType type, String sid) {
        this.type = type;
        this.sid = sid;
    }

    public HSTPAccountManager.HSSocialType getType() {
        return type;
    }

    public String getSID() {
        return sid;
    }
}
