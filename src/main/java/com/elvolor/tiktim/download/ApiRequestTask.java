/*
 * Builds a form body with addParam, then on execute posts it as one background request and hands
 * the result back on the main thread. onPreExecute can open a cancellable progress dialog,
 * doInBackground does the HTTP work, and onPostExecute or onCancelled closes the dialog.
 * doInBackground reports a failure as a null result and leaves its message in errorMessage, which
 * onPostExecute then reads. All addParam calls have to come before execute, because doInBackground
 * reads params.
 */
package com.elvolor.tiktim.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvolor.tiktim.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the parameters added with addParam to url as an application/x-www-form-urlencoded form.
 * A reply with HTTP 200 goes to onResponse, anything else (another status, no connection, a bad
 * url) to onFailure, which shows the error as a toast when setShowError(true) was called.
 */
public class ApiRequestTask extends AsyncTask {

    private final Context context;
    private final String url;
    /**
     * The encoded body built up by addParam. It is read once, in doInBackground.
     */
    private final StringBuilder params = new StringBuilder();
    private boolean showProgress = false;
    private boolean showError = false;
    private boolean cancelOnDialogCancel = true;
    private ProgressDialog progressDialog;
    /**
     * Set on the background thread just before doInBackground returns null, then read on the main
     * thread by onPostExecute to pass to onFailure.
     */
    private String errorMessage;

    public ApiRequestTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Adds one form field. Key and value are URL-encoded as UTF-8.
     */
    public ApiRequestTask addParam(String key, String value) throws UnsupportedEncodingException {
        // The '&' goes only between fields. For example, ("a","1") and then ("b","x y") give
        // "a=1&b=x+y", because URLEncoder turns a space into '+'.
        if (params.length() != 0) params.append('&');
        params.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        return this;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    /**
     * When true (the default), cancelling the progress dialog cancels the request.
     */
    public void setCancelOnDialogCancel(boolean cancelOnDialogCancel) {
        this.cancelOnDialogCancel = cancelOnDialogCancel;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Called on the main thread with the body of a successful reply.
     */
    public void onResponse(String response) {
    }

    /**
     * Called on the main thread when the request failed.
     */
    public void onFailure(String errorMessage) {
        if (showError)
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        // progressDialog stays null unless showProgress is set, which is why onPostExecute and
        // onCancelled check it before dismissing.
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                    // neither onResponse nor onFailure runs.
                    if (cancelOnDialogCancel)
                        cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read that takes longer than 15 seconds throws, and the catch reports it
            // as networkError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 ends here, with serverErrorTryLater, and the body is never
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = context.getResources().getString(R.string.serverErrorTryLater);
                connection.disconnect();
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line breaks, so a body over several lines reaches onResponse joined
            // with nothing between the lines.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            connection.disconnect();
            return response.toString();
        } catch (Exception e) {
            errorMessage = context.getResources().getString(R.string.networkError);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Only null counts as failure. An empty body with status 200 is "" and still goes to
        // onResponse.
        if (result != null)
            onResponse((String) result);
        else
            onFailure(errorMessage);
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
