package com.tormerio.account.api.account;

import java.util.List;

/**
 * Stand-in for the maker's sign-in service: a signed-in account, its MID and its sub-accounts.
 */
public class HSMainAccount {
    private final String mid;
    private final List<HSSubAccount> subAccounts;

    public HSMainAccount(String mid, List<HSSubAccount> subAccounts) {
        this.mid = mid;
        this.subAccounts = subAccounts;
    }

    public String getMID() {
        return mid;
    }

    public List<HSSubAccount> getSubAccounts() {
        return subAccounts;
    }
}
