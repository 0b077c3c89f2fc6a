package com.galronor.android.library.account.auth;

import android.accounts.Account;

/**
 * One login to Zoner Account as ZonerAccount caches it: the account, its name and stored password,
 * and the auth token issued for it.
 */
public class ZaToken {
	public Account account;
	public String accName;
	public String accPass;
	public String authToken;

	public ZaToken(Account account, String accName, String accPass, String authToken) {
		this.account = account;
		this.accName = accName;
		this.accPass = accPass;
		this.authToken = authToken;
	}
}
