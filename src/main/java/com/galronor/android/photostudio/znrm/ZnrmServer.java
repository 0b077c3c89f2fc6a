package com.galronor.android.photostudio.znrm;

import com.galronor.android.photostudio.R;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.znrm.soap.ZnrmIO;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestIsAuthorized;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestLogin;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseLogin;

public class ZnrmServer {

    public static class ZnrmToken {
        public String authToken;

        public String userId;

        public String accName;

        public ZnrmToken(String auth, String id, String name) {
            authToken = auth;
            userId = id;
            accName = name;
        }
    }

    /**
     * Get authorized token with given user credentials. Need internet access.
     * 
     * @return New token.
     * @throws ZException
     */
    public static ZnrmToken getNewToken(String accName, String accPass) throws ZException {
        // The cookie is cleared so the login response sets a fresh one, which becomes the token's
        // authToken.
        ZnrmIO.setCookie(null);
        ZnrmIO.selectServer();

        ZnrmResponseLogin res = new ZnrmRequestLogin(accName, accPass).execute();
        if (res.authError) {
            throw new ZException(R.string.de_login);
        }
        return new ZnrmToken(ZnrmIO.getCookie(), res.userId, accName);
    }

    /**
     * Check if token is valid and authentication error hasn't occurred yet. Need internet access.
     * 
     * @return True if token is valid.
     * @throws ZException
     */
    public static boolean isValid(ZnrmToken token) throws ZException {
        // Leaves the global cookie set to this token's, so later requests use it.
        ZnrmIO.setCookie(token.authToken);
        ZnrmIO.selectServer();

        return new ZnrmRequestIsAuthorized().execute().authorized;
    }
}
