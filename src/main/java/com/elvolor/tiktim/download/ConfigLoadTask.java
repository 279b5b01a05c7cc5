package com.elvolor.tiktim.download;

import android.content.Context;
import android.os.AsyncTask;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.crypto.EndpointDecryptor;
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the server config. The endpoint is the system property "tiktim.config.url" when set, else
 * the hidden address from EndpointDecryptor. A logged-in user is sent along, so the reply can carry
 * that user's pro status. The reply is one JSON object:
 * "endpoints" (nine URLs, signUpUrl to ninthUrl), "services" (ServicePrefs.saveServices), "urls"
 * (UrlPrefs.saveUrls), "ml" (UrlPrefs.setBaseUrl), "bd", "be", "bf" (the LoginPrefs key material),
 * "bh", "bi" (the pro start and expiry, unix seconds), "version" (the latest version code) and
 * "index" (the pro status, handed to setIndex).
 */
public class ConfigLoadTask extends ApiRequestTask {
    /**
     * Sign up, check email / verify code, login, forgot password / resend code, nickname,
     * password, phone, reset with code, pro gift.
     */
    public static String signUpUrl, checkEmailUrl, loginUrl, forgotPasswordUrl, changeNickNameUrl,
            changePasswordUrl, changePhoneUrl, resetPasswordUrl, ninthUrl;
    private boolean autoLoad = false;

    public ConfigLoadTask(Context context) {
        super(context, System.getProperty("tiktim.config.url", new EndpointDecryptor().decryptEndpoint()));
        PreferenceHub settings = PreferenceHub.getInstance(context);
        if (settings.getLogin().isLoggedIn()) {
            try {
                addParam(settings.getService().getUsernameKey(), settings.getLogin().getUsername());
                addParam(settings.getService().getPasswordKey(), settings.getLogin().getPassword());
            } catch (UnsupportedEncodingException ignored) {
            }
        }
    }

    /**
     * Sends the config request again, with the launcher activity's context.
     */
    public static void sendRequest() {
        new ConfigLoadTask(AH.appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When true, a failed load starts a new one after three seconds.
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * Stores the pro status and hands it to onIndexReceived. Subclasses that override this call
     * super first.
     */
    public void setIndex(int index) {
        PreferenceHub.getInstance(getContext()).getLogin().setCounterI(index);
        onIndexReceived(index);
    }

    /**
     * Called once the config is loaded, with the pro status: 0 none, -1 expired, above 0 pro.
     */
    public void onIndexReceived(int id) {
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            PreferenceHub settings = PreferenceHub.getInstance(getContext());
            settings.getService().saveServices(json.getJSONObject("services"));
            settings.getUrls().saveUrls(json.getJSONObject("urls"));
            settings.getUrls().setBaseUrl(json.getString("ml"));
            settings.getLogin().setUrlSecret(json.getString("bd"));
            settings.getLogin().setUrlSalt(json.getString("be"));
            settings.getLogin().setUrlNonceLength(json.getInt("bf"));
            settings.getLogin().setProStartDate(json.getInt("bh"));
            settings.getLogin().setProExpireDate(json.getInt("bi"));
            settings.getConfig().setLatestVersionCode(json.getInt("version"));
            JSONArray endpoints = json.getJSONArray("endpoints");
            signUpUrl = endpoints.getString(0);
            checkEmailUrl = endpoints.getString(1);
            loginUrl = endpoints.getString(2);
            forgotPasswordUrl = endpoints.getString(3);
            changeNickNameUrl = endpoints.getString(4);
            changePasswordUrl = endpoints.getString(5);
            changePhoneUrl = endpoints.getString(6);
            resetPasswordUrl = endpoints.getString(7);
            ninthUrl = endpoints.getString(8);
            // The login, sign-up and password screens wait on this flag.
            LoginFragment.isBusy = true;
            setIndex(json.getInt("index"));
        } catch (JSONException e) {
            onFailure(getContext().getResources().getString(R.string.serverErrorTryLater));
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        super.onFailure(errorMessage);
        if (autoLoad) {
            final Context context = getContext();
            new DelayedTask(3000) {
                @Override
                public void onDelayElapsed() {
                    ConfigLoadTask retry = new ConfigLoadTask(context);
                    retry.setAutoLoad(true);
                    retry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
