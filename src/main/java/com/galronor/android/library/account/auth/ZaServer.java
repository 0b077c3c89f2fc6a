/*
 * Wraps three server requests: getNewAuthToken turns an account name and password into a token
 * string, and the other two send password-reset and account-creation requests, discarding the
 * responses and passing on only a thrown ZException.
 */
package com.galronor.android.library.account.auth;

import com.galronor.android.library.account.R;
import com.galronor.android.library.account.soap.ZaRequestCreateAccount;
import com.galronor.android.library.account.soap.ZaRequestGetServiceUsageState;
import com.galronor.android.library.account.soap.ZaRequestResetPassword;
import com.galronor.android.library.account.soap.ZaResponseGetServiceUsageState;
import com.galronor.android.library.common.xcpt.ZException;

public class ZaServer {
	public static String getNewAuthToken(String accName, String accPass, String lang) throws ZException {
		// check account password and return auth token
		if (accPass == null || accPass.length() == 0)
			throw new ZException(R.string.za_acc_badpass);

		ZaRequestGetServiceUsageState request = new ZaRequestGetServiceUsageState(accName, accPass, lang);
		ZaResponseGetServiceUsageState response = request.execute();
		// Rejected credentials throw za_accauth, which ZaAuthenticator treats like any other
		// failure by falling back to interactive login.
		if (response.authError) {
			throw new ZException(R.string.za_accauth);
		} else {
			// create authToken containing service names of active services 
			String authToken = "";
			for (ZaResponseGetServiceUsageState.ZaServiceUsageState s : response.serviceStates) {
				if (!s.active)
					continue;

				if ((authToken).length() > 0)
					authToken += "|" + s.service;
				else 
					authToken += s.service;
			}

			return authToken;
		}
	}

	public static void requestResetPassword(String accName, String accLang) throws ZException {
		ZaRequestResetPassword request = new ZaRequestResetPassword(accName, accLang);
		request.execute();
	}

	public static void requestCreateAccount(String accName, String accLang) throws ZException {
		ZaRequestCreateAccount request = new ZaRequestCreateAccount(accName, accLang);
		request.execute();		
	}
}
