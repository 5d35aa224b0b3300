// Stand-in for Google Sign-In's client: silent sign-in succeeds only for an account that signed
// in before and has not signed out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    public Task<GoogleSignInAccount> silentSignIn()
    {
        if (GoogleSignIn.sSignedIn == null)
        {
            return Tasks.forException(new Exception("Sign-in required"));
        }
        return Tasks.forResult(GoogleSignIn.sSignedIn);
    }

    public Intent getSignInIntent()
    {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.sSignedIn = null;
        return Tasks.forResult(null);
    }
}
