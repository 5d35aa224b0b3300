/*
 * Declares the social services a platform class supplies. The lifecycle hooks have empty defaults,
 * so a subclass overrides only those it needs. The scoring queries and the sign-in and sign-out
 * calls are abstract and must be written by each platform.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the platform's social services: DCCore forwards the lifecycle here, and native code
 * calls the scoring methods.
 */
public abstract class DMSocialServices
{
	public void update(Activity activity)
	{
	}

	public void start(Activity activity)
	{
	}

	public void stop(Activity activity)
	{
	}

	public void pause(Activity activity)
	{
	}

	public void resume(Activity activity)
	{
	}

	public void destroy(Activity activity)
	{
	}

	public void activityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public abstract String getScoringCurentPlayerDisplayName();

	public abstract String getScoringCurrentPlayerID();

	public abstract String getScoringLastPlayerID();

	public abstract boolean isScoringSupported();

	public abstract boolean isScoringSignedIn();

	public abstract boolean isScoringSigningIn();

	public abstract void scoringSignIn(boolean userInitiated);

	public abstract void scoringSignOut();

	/**
	 * Protected native method, so only this class and its subclasses can report a finished scoring
	 * sign-in to native code.
	 */
	protected native void nativeScoringSignedIn();
}
