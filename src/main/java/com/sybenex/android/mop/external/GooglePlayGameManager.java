package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;

import com.sybenex.android.mop.NcError;

import standin.signin.GoogleServices;

/**
 * Runs one Google Play Games request once connected and answers through onSuccess or onFailure:
 * 1 sign in (the server auth code for the web client id), 2 sign out, 3 the silent sign-in check,
 * 4 the server auth code, 5 the achievements screen, 8 one leaderboard, 9 all leaderboards.
 * Sign-in tries the silent way first.
 */
public abstract class GooglePlayGameManager {

	static class Response {
		private final String mToken;
		private final boolean mLoggedIn;

		Response(String token, boolean loggedIn) {
			mToken = token;
			mLoggedIn = loggedIn;
		}

		String getToken() {
			return mToken;
		}

		boolean isLoggedIn() {
			return mLoggedIn;
		}
	}

	private final Activity mActivity;
	private String mWebClientId;
	private String mLeaderboardId;
	private int mRequestCode;
	private boolean mConnected;

	GooglePlayGameManager(Activity activity) {
		mActivity = activity;
	}

	public abstract void onSuccess(Response response);

	public abstract void onFailure(int errorCode, String errorMessage);

	GooglePlayGameManager setWebClientId(String webClientId) {
		mWebClientId = webClientId;
		return this;
	}

	GooglePlayGameManager setLeaderboardId(String leaderboardId) {
		mLeaderboardId = leaderboardId;
		return this;
	}

	/** Keeps the request until the connection is made. */
	void request(int requestCode) {
		mRequestCode = requestCode;
		if (mConnected) {
			run();
		}
	}

	void connect() {
		mConnected = true;
		if (mRequestCode != 0) {
			run();
		}
	}

	void disconnect() {
		mConnected = false;
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleServices.onActivityResult(requestCode, resultCode, data);
	}

	private void run() {
		final int requestCode = mRequestCode;
		mRequestCode = 0;
		switch (requestCode) {
			case 1:
			case 4:
				signIn(true, new Runnable() {
					@Override
					public void run() {
						onSuccess(new Response(GoogleServices.getServerAuthCode(mWebClientId), true));
					}
				}, new Runnable() {
					@Override
					public void run() {
						onFailure(NcError.Error.USER_CANCELED.getErrorCode(), "Google Play Games sign-in was cancelled.");
					}
				});
				break;
			case 2:
				GoogleServices.signOut();
				onSuccess(new Response(null, false));
				break;
			case 3:
				onSuccess(new Response(null, GoogleServices.isSignedIn()));
				break;
			case 5:
				showScreen("Achievements");
				break;
			case 8:
				showScreen("Leaderboard " + mLeaderboardId);
				break;
			case 9:
				showScreen("Leaderboards");
				break;
			default:
				onFailure(NcError.Error.INVALID_PARAMETER.getErrorCode(), "Unknown request " + requestCode);
		}
	}

	/** Google Sign-In, the silent way first when asked, then the interactive way. */
	public static void signIn(final boolean silent, final Runnable signedIn, final Runnable cancelled) {
		GoogleServices.signIn(silent, new GoogleServices.SignInListener() {
			@Override
			public void onSignedIn(String account) {
				signedIn.run();
			}

			@Override
			public void onFailure(int reason) {
				if (silent) {
					signIn(false, signedIn, cancelled);
				} else {
					cancelled.run();
				}
			}
		});
	}

	/** The ID token of the signed-in Google account for a web client. */
	public static String getIdToken(String webClientId) {
		return GoogleServices.getIdToken(webClientId);
	}

	public static void signOut() {
		GoogleServices.signOut();
	}

	/** A Play Games screen needs a signed-in player. */
	private void showScreen(String title) {
		if (!GoogleServices.isSignedIn()) {
			onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), "Not signed in to Google Play Games.");
			return;
		}
		GoogleServices.showScreen(mActivity, title, new Runnable() {
			@Override
			public void run() {
				onSuccess(new Response(null, true));
			}
		});
	}
}
