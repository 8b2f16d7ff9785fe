/*
 * Runs one Google Play Games action, chosen by the "extra_key_action" argument, in a fragment with
 * no layout of its own and returns the outcome through InternalCallbackHelper. onCreate picks the
 * action and builds a GooglePlayGameManager subclass whose onSuccess and onFailure send the result
 * to that action's callback id, then issues the manager's request. onStart and onStop connect and
 * disconnect that same manager, and onActivityResult forwards results to it, so the manager must
 * exist before onStart runs. Once a result is delivered the fragment finishes; if it is destroyed
 * first, onDestroy reports a user cancellation for the action.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

public class GooglePlayGameFragment extends BaseNcFragment {

	private static final String TAG = GooglePlayGameFragment.class.getSimpleName();

	/**
	 * Action codes that callers put under "extra_key_action"; the manager's request codes match
	 * them for 1 to 5, but the two leaderboard actions send requests 8 and 9.
	 */
	public static final int ACTION_LOGIN = 1;
	public static final int ACTION_LOGOUT = 2;
	public static final int ACTION_CHECK_LOGIN = 3;
	public static final int ACTION_GET_AUTH_CODE = 4;
	public static final int ACTION_SHOW_ACHIEVEMENTS = 5;
	public static final int ACTION_SHOW_LEADERBOARD = 6;
	public static final int ACTION_SHOW_LEADERBOARDS = 7;

	/**
	 * Kept after onCreate so that onDestroy can choose which callback id receives the
	 * cancellation.
	 */
	private int mAction;
	/**
	 * Assigned once by whichever action helper onCreate calls, then shared by the lifecycle
	 * callbacks and onActivityResult.
	 */
	private GooglePlayGameManager mGooglePlayGameManager;

	@Override
	protected int getLayoutResId() {
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		// Bundle.getInt returns 0 when the key is absent, and 0 matches no case, so no manager is
		// created.
		mAction = bundle.getInt("extra_key_action");

		switch(mAction) {
			case ACTION_LOGIN:
				login(bundle.getString("extra_key_web_client_id"));
				break;
			case ACTION_LOGOUT:
				logout();
				break;
			case ACTION_CHECK_LOGIN:
				Activity activity = getActivity();
				Window window = null;
				if (activity != null) {
					window = activity.getWindow();
				}

				// With setFlags(flags, mask), only bits inside the mask change, so
				// FLAG_NOT_FOCUSABLE is set and FLAG_LAYOUT_IN_SCREEN is ignored; this happens
				// only for the login check, and only in immersive mode.
				if (NcEnvironment.get().isImmersiveModeEnabled() && window != null) {
					window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				}
				checkLogin();
				break;
			case ACTION_GET_AUTH_CODE:
				getAuthCode(bundle.getString("extra_key_web_client_id"));
				break;
			case ACTION_SHOW_ACHIEVEMENTS:
				showAchievements();
				break;
			case ACTION_SHOW_LEADERBOARD:
				showLeaderboard(bundle.getString("extra_leaderboard_id"));
				break;
			case ACTION_SHOW_LEADERBOARDS:
				showLeaderboards();
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connects on every start and disconnects on every stop, so a request can outlive a stop
		// and restart of the fragment.
		mGooglePlayGameManager.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		mGooglePlayGameManager.disconnect();
	}

	/**
	 * Login does not finish right away: it first registers a GOOGLE_LOGIN_FINISH callback, then
	 * passes the result to GOOGLE_LOGIN. The fragment closes only when the receiver fires that
	 * finish callback.
	 */
	private void login(final String webClientId) {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				response(true, response.getToken());
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				response(false, errorCode, errorMessage);
			}

			// args is (true, token) on success or (false, errorCode, errorMessage) on failure, and
			// it is forwarded unchanged to GOOGLE_LOGIN.
			private void response(Object... args) {
				GooglePlayGameFragment.this.showProgress(false, false);
				// Registered before GOOGLE_LOGIN is executed, so a receiver that answers inside
				// that call already finds the finish callback in place.
				InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH, new InternalCallback() {
					@Override
					public Object callback(Object... args) {
						GooglePlayGameFragment.this.dismissProgress();
						GooglePlayGameFragment.this.finish();
						return null;
					}
				});
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, args);
			}
		}.setWebClientId(webClientId);
		mGooglePlayGameManager.request(1);
	}

	/**
	 * Every action from here on finishes as soon as it reports, sending true on success, or false
	 * with the error code and message on failure.
	 */
	private void logout() {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, true);
				GooglePlayGameFragment.this.finish();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, false, errorCode, errorMessage);
				GooglePlayGameFragment.this.finish();
			}

		};
		mGooglePlayGameManager.request(2);
	}

	private void checkLogin() {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				// The success payload carries a second value, whether the player is currently
				// signed in, since the check can succeed either way.
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, true, response.isLoggedIn());
				GooglePlayGameFragment.this.finish();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, false, errorCode, errorMessage);
				GooglePlayGameFragment.this.finish();
			}

		};
		mGooglePlayGameManager.request(3);
	}

	private void getAuthCode(String webClientId) {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				// The token from the response is sent as the second value, the same field that
				// login reports.
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, true, response.getToken());
				GooglePlayGameFragment.this.finish();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, false, errorCode, errorMessage);
				GooglePlayGameFragment.this.finish();
			}

		}.setWebClientId(webClientId);
		mGooglePlayGameManager.request(4);
	}

	private void showAchievements() {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS, true);
				GooglePlayGameFragment.this.finish();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS, false, errorCode, errorMessage);
				GooglePlayGameFragment.this.finish();
			}

		};
		mGooglePlayGameManager.request(5);
	}

	private void showLeaderboard(String leaderboardId) {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD, true);
				GooglePlayGameFragment.this.finish();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD, false, errorCode, errorMessage);
				GooglePlayGameFragment.this.finish();
			}

		}.setLeaderboardId(leaderboardId);
		// Request 8 serves ACTION_SHOW_LEADERBOARD (6), a single board; request 9 below serves
		// ACTION_SHOW_LEADERBOARDS (7), the full list.
		mGooglePlayGameManager.request(8);
	}

	private void showLeaderboards() {
		mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
			@Override
			public void onSuccess(Response response) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS, true);
				GooglePlayGameFragment.this.finish();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS, false, errorCode, errorMessage);
				GooglePlayGameFragment.this.finish();
			}

		};
		mGooglePlayGameManager.request(9);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to the manager, which interprets the request codes it
		// started.
		mGooglePlayGameManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Once the fragment has finished, a result has already been sent, so no cancellation is
		// reported.
		if (isFinished) {
			return;
		}

		switch(mAction) {
			case ACTION_LOGIN:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN);
				break;
			case ACTION_LOGOUT:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT);
				break;
			case ACTION_CHECK_LOGIN:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK);
				break;
			case ACTION_GET_AUTH_CODE:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN);
				break;
			case ACTION_SHOW_ACHIEVEMENTS:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS);
				break;
			case ACTION_SHOW_LEADERBOARD:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD);
				break;
			case ACTION_SHOW_LEADERBOARDS:
				InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS);
				break;
		}
	}

}
