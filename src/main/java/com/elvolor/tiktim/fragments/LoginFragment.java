/*
 * Hosts a login flow that swaps step fragments inside frameLayout1. The host always starts at step
 * one. Step one leads to sign-up (three) or forgotten password (two). Two returns to one, or moves
 * to four once the email is sent. Three and four return to one. Every swap goes through one static
 * FragmentTransaction field shared by the host and the nested step classes. Each onStart also
 * begins a ConfigLoadTask, and a keyboard listener hides the terms link while typing.
 */
package com.elvolor.tiktim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.ForgetPasswordFragment;
import com.elvolor.tiktim.auth.NewPasswordFragment;
import com.elvolor.tiktim.auth.SignUpFragment;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.download.ConfigLoadTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class LoginFragment extends Fragment {
	/**
	 * isBusy is reset to false on each onCreateView, isAttached is set in onCreate and started is
	 * set in onStart.
	 */
	public static boolean isBusy;
	public static boolean isAttached;
	public static boolean started = false;
	/**
	 * Shared by the host and every step class, and reassigned on each swap of frameLayout1.
	 */
	private static FragmentTransaction transaction;
	private AppCompatActivity activity;
	private ConfigLoadTask preloadTask;
	private Context context;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pages_fragment_login_main, container, false);
		final TextView termsLink = rootView.findViewById(R.id.tvTerms);
		termsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The terms link opens a WebViewFragment with "des" set to 2 and passes it to
				// AH.showFragment.
				Bundle bundle = new Bundle();
				bundle.putInt("des", 2);

				WebViewFragment webFragment = new WebViewFragment();
				webFragment.setArguments(bundle);

				AH.showFragment(webFragment);
			}
		});

		// Uses context and activity set in onCreate, which runs before onCreateView.
		SettingsActivity settings = new SettingsActivity(context);
		settings.setLanguage(PreferenceHub.getInstance(activity).getConfig().getLanguage());
		isBusy = false;

		// Every new view restarts the flow at step one in frameLayout1.
		transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frameLayout1, new LoginStepOneFragment());
		transaction.commit();

		// While the soft keyboard is shown, R.id.view and the terms link are gone; both return
		// once it hides.
		KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
			@Override
			public void onVisibilityChanged(boolean isVisible) {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		activity = (AppCompatActivity) getActivity();
		isAttached = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// started is set and a new config load starts on every call of onStart(), not only the first.
		started = true;

		// The config load runs with auto load on the thread pool, so onStart does not wait for it.
		preloadTask = new ConfigLoadTask(context);
		preloadTask.setAutoLoad(true);
		preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressLint("ValidFragment")
	public static class LoginStepOneFragment extends com.elvolor.tiktim.auth.LoginFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onSignUpClick() {
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout1, new LoginStepThreeFragment());
			transaction.commit();
		}

		@Override
		@SuppressLint("CommitTransaction")
		public void onForgotPasswordClick() {
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout1, new LoginStepTwoFragment());
			transaction.commit();
		}
	}

	@SuppressLint("ValidFragment")
	public static class LoginStepTwoFragment extends ForgetPasswordFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onLoginClicked() {
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout1, new LoginStepOneFragment());
			transaction.commit();
		}

		@Override
		@SuppressLint("CommitTransaction")
		public void onEmailSent() {
			super.onEmailSent();

			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout1, new LoginStepFourFragment());
			transaction.commit();
		}
	}

	@SuppressLint("ValidFragment")
	public static class LoginStepThreeFragment extends SignUpFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onLoginClick() {
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout1, new LoginStepOneFragment());
			transaction.commit();
		}
	}

	/**
	 * Step four returns to step one from its login action.
	 */
	public static class LoginStepFourFragment extends NewPasswordFragment {
		@Override
		@SuppressLint("CommitTransaction")
		public void onLoginClick() {
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout1, new LoginStepOneFragment());
			transaction.commit();
		}
	}
}
