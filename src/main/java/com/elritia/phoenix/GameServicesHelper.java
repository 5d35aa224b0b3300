/*
 * Wraps Google sign-in for Play Games. setup builds the client, onStart and beginAutomatedSignIn
 * try a silent sign-in, and beginUserInitiatedSignIn opens the sign-in screen, whose result comes
 * back through onActivityResult. Both paths meet in onAccountResult. A player counts as signed in
 * only once the current Player has loaded, so isSignedIn reads mPlayer, not mAccount. setup must
 * run before any sign-in or sign-out call, because mClient stays null until then.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

/**
 * Signs the player in to Play Games, silently or through the sign-in screen, then loads the
 * current player before telling the listener.
 */
public class GameServicesHelper
{
	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * Request code that ties the sign-in screen's result back to onActivityResult; results with
	 * any other code are ignored there.
	 */
	private static final int RC_SIGN_IN = 9001;

	private final Activity mActivity;
	private GameHelperListener mListener = null;
	private GoogleSignInClient mClient = null;
	private GoogleSignInAccount mAccount = null;
	private Player mPlayer = null;

	public GameServicesHelper(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Never calls the listener itself; results arrive later on the main thread.
	 */
	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		mClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
	}

	public void onStart(Activity activity)
	{
		beginAutomatedSignIn();
	}

	public void beginAutomatedSignIn()
	{
		mClient.silentSignIn().addOnCompleteListener(this::onAccountResult);
	}

	public void beginUserInitiatedSignIn()
	{
		mActivity.startActivityForResult(mClient.getSignInIntent(), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_SIGN_IN)
		{
			onAccountResult(GoogleSignIn.getSignedInAccountFromIntent(data));
		}
	}

	public boolean isSignedIn()
	{
		return mPlayer != null;
	}

	public GoogleSignInClient getClient()
	{
		return mClient;
	}

	public GoogleSignInAccount getAccount()
	{
		return mAccount;
	}

	public Player getPlayer()
	{
		return mPlayer;
	}

	public void signOut()
	{
		// Both fields are cleared at once, without waiting for the client's sign-out to finish, so
		// isSignedIn turns false immediately.
		mClient.signOut();
		mAccount = null;
		mPlayer = null;
	}

	private void onAccountResult(Task<GoogleSignInAccount> task)
	{
		// A failed sign-in, such as a silent one for a player who never signed in, reports failure
		// and leaves mAccount and mPlayer as they were.
		if (!task.isSuccessful())
		{
			mListener.onSignInFailed();
			return;
		}

		GoogleSignInAccount account = task.getResult();
		Games.getPlayersClient(mActivity, account).getCurrentPlayer().addOnCompleteListener(playerTask ->
		{
			if (playerTask.isSuccessful())
			{
				// mAccount is stored only together with its loaded player, so on success the two
				// fields are always set as a pair.
				mAccount = account;
				mPlayer = playerTask.getResult();
				mListener.onSignInSucceeded();
			}
			else
			{
				mListener.onSignInFailed();
			}
		});
	}
}
