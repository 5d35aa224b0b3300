// Stand-in for Google Sign-In's account (the sign-in service is not rebuilt): a player's id and
// display name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String mId;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String displayName)
    {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId()
    {
        return mId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }
}
