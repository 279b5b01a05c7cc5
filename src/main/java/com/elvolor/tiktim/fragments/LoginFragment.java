package com.elvolor.tiktim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.a.j;
import android.support.v4.a.t;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvolor.tiktim.MainActivity;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.ForgetPasswordFragment;
import com.elvolor.tiktim.auth.NewPasswordFragment;
import com.elvolor.tiktim.auth.SignInFragment;
import com.elvolor.tiktim.auth.SignUpFragment;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.PreferenceHub;
import com.elvolor.tiktim.download.ConfigLoadTask;

/**
 * Hosts the sign-in, forgot-password, sign-up and new-password steps in frameLayout1. Each step
 * replaces the previous one there.
 */
public class LoginFragment extends j {
	public static boolean isBusy;
	public static boolean isAttached;
	public static boolean started = false;
	/**
	 * Static so the nested static step classes can share it. Every navigation overwrites it with a
	 * new transaction.
	 */
	private static t transaction;
	private android.support.v7.app.e activity;
	private ConfigLoadTask preloadTask;
	private Context context;
	private View rootView;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pages_fragment_login_main, container, false);
		final TextView termsLink = (TextView) rootView.findViewById(R.id.tvTerms);
		termsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("des", 2);

				WebFragment webFragment = new WebFragment();
				webFragment.b(bundle);

				MainActivity.showFragment(webFragment);
			}
		});

		SettingsActivity settings = new SettingsActivity(context);
		settings.setLanguage(PreferenceHub.getInstance(activity).getConfig().getLanguage());
		// Reset each time the view is created.
		isBusy = false;

		// The sign-in step is placed on every view creation, so this screen always starts at
		// sign-in.
		transaction = activity.e().a();
		transaction.a(R.id.frameLayout1, new LoginStepOneFragment());
		transaction.b();

		a.a.a.a.a_2 keyboard = null;
		keyboard.a(activity, new a.a.a.a.b() {
			@Override
			public void a(boolean isVisible) {
				// While the flag is true, both the view with id view and the terms link are
				// hidden. Otherwise both are shown.
				if (isVisible) {
					rootView.findViewById(R.id.view).setVisibility(View.GONE);
					termsLink.setVisibility(View.GONE);
				} else {
					rootView.findViewById(R.id.view).setVisibility(View.VISIBLE);
					termsLink.setVisibility(View.VISIBLE);
				}
			}
		});

		return rootView;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		context = d();
		activity = (android.support.v7.app.e) e();
		isAttached = true;
	}

	@Override
	public void o() {
		super.o();
		// started is set and a new config load starts on every call of o(), not only the first.
		started = true;

		preloadTask = new ConfigLoadTask(context);
		preloadTask.setAutoLoad(true);
		preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressLint("ValidFragment")
	public static class LoginStepOneFragment extends SignInFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onSignUpClick() {
			// Step flow: sign-in goes to sign-up (three) or forgot password (two); two goes to
			// four after the email; three and four return to one.
			transaction = e().e().a();
			transaction.a(R.id.frameLayout1, new LoginStepThreeFragment());
			transaction.b();
		}

		@Override
		@SuppressLint("CommitTransaction")
		public void onForgotPasswordClick() {
			transaction = e().e().a();
			transaction.a(R.id.frameLayout1, new LoginStepTwoFragment());
			transaction.b();
		}
	}

	@SuppressLint("ValidFragment")
	public static class LoginStepTwoFragment extends ForgetPasswordFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onLoginClicked() {
			transaction = e().e().a();
			transaction.a(R.id.frameLayout1, new LoginStepOneFragment());
			transaction.b();
		}

		@Override
		@SuppressLint("CommitTransaction")
		public void onEmailSent() {
			// super runs first, then the step moves to LoginStepFourFragment.
			super.onEmailSent();

			transaction = e().e().a();
			transaction.a(R.id.frameLayout1, new LoginStepFourFragment());
			transaction.b();
		}
	}

	@SuppressLint("ValidFragment")
	public static class LoginStepThreeFragment extends SignUpFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onLoginClick() {
			transaction = e().e().a();
			transaction.a(R.id.frameLayout1, new LoginStepOneFragment());
			transaction.b();
		}
	}

	public static class LoginStepFourFragment extends NewPasswordFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onLoginClick() {
			transaction = e().e().a();
			transaction.a(R.id.frameLayout1, new LoginStepOneFragment());
			transaction.b();
		}
	}
}
