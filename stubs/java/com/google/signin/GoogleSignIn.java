/*
 * Stand-in for a Google sign-in service (none is served to this app; no Google server is
 * contacted): the Google account is the first account of type "com.google" on the device, and
 * its auth code is "<google_user_id>:<email>:<display name>", which the replacement server reads
 * back. The id and name are the account's user data "google_user_id" and "display_name" when
 * set, else made from its e-mail address.
 */
package com.google.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleSignIn {
    public static final String ACCOUNT_TYPE = "com.google";

    /**
     * Null when the device has no Google account.
     */
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    public static String getAuthCode(Context context, Account account) {
        AccountManager manager = AccountManager.get(context);
        String id = manager.getUserData(account, "google_user_id");
        String name = manager.getUserData(account, "display_name");
        if (id == null) {
            id = Integer.toString(account.name.hashCode() & Integer.MAX_VALUE);
        }
        if (name == null) {
            name = account.name.split("@")[0];
        }
        return id + ":" + account.name + ":" + name;
    }
}
