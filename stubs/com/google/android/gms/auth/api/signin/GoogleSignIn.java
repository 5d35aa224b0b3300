// Stand-in for Google Sign-In, which the Google Play services app provides (not on these
// machines). The sign-in screen's result gives the account of the local player it names (a
// player made once per process, unless the returned data names another); no data means the
// screen was cancelled. The services app remembers the signed-in account for silent sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GoogleSignIn
{
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String sLocalPlayerId = "g" + (UUID.randomUUID().getMostSignificantBits() >>> 1);

    static GoogleSignInAccount sSignedIn = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        if (data == null)
        {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        String id = data.getStringExtra(EXTRA_ACCOUNT_ID);
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        sSignedIn = new GoogleSignInAccount(id != null ? id : sLocalPlayerId, name != null ? name : "Player");
        return Tasks.forResult(sSignedIn);
    }
}
