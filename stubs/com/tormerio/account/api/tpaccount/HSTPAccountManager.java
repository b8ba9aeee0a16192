package com.tormerio.account.api.tpaccount;

/**
 * Stand-in for the maker's sign-in service: only the kinds of sub-account.
 */
public class HSTPAccountManager {

    public enum HSSocialType {
        PHONE,
        EMAIL
    }
}
