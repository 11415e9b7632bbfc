/*
 * STAND-IN (not part of the app): replaces Google sign-in of Google Play services, which on a phone answers
 * GoogleAuthUtil.getToken / clearToken with the OAuth token of a Google account (Crm.getGoogleSheetToken).
 * A Robolectric shadow of com.google.android.gms.auth.GoogleAuthUtil, registered for every run in
 * src/test/resources/robolectric.properties. It keeps nothing of its own: the token is the one Android's
 * AccountManager holds for the account ("com.google") and the scope, and clearToken invalidates it there.
 * An account without a token gets the GoogleAuthException that the app handles.
 */

package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
        if (token == null) throw new GoogleAuthException("no token of " + accountName + " for " + scope);
        return token;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
