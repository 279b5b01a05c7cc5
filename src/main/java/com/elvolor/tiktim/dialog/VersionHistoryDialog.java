/*
 * Shows ChangelogProvider's changelog in the app's language: the "fa" subtree when the configured
 * language is "fa", otherwise the "en" subtree. showVersionHistory fills a LinearLayout with a
 * heading row for each version, each followed by a row for each of its change lines, and only then
 * creates and shows the dialog. The two inner view classes each inflate a one-line layout into
 * themselves and set its text.
 */
package com.elvolor.tiktim.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionHistoryDialog {
    private final Context context;

    public VersionHistoryDialog(Context context) {
        this.context = context;
    }

    public void showVersionHistory() throws JSONException {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View dialogView = inflater.inflate(R.layout.dialog_version_history, null);
        builder.setView(dialogView);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
            }
        });
        LinearLayout contentLayout = dialogView.findViewById(R.id.llContent);
        JSONObject changelog;
        PreferenceHub preferences = PreferenceHub.getInstance(context);
        // Any language code other than "fa" gets the English entries.
        if (preferences.getConfig().getLanguage().equals("fa")) {
            changelog = new ChangelogProvider().buildChangelog().getJSONObject("fa");
        } else {
            changelog = new ChangelogProvider().buildChangelog().getJSONObject("en");
        }
        // Android's org.json JSONObject keeps keys in insertion order, so walking names() from the
        // end lists the newest version first, from 1.1.5 down to 1.1.1.
        JSONArray keys = changelog.names();
        for (int i = keys.length() - 1; i >= 0; i--) {
            // The heading is added before its changes so that each version's lines appear directly
            // under it.
            contentLayout.addView(new VersionNameView(context, keys.getString(i)));
            // A version without a "changes" array throws JSONException, which showVersionHistory passes on to
            // its caller.
            JSONArray changes = changelog.getJSONObject(keys.getString(i)).getJSONArray("changes");
            for (int j = 0; j < changes.length(); j++) {
                contentLayout.addView(new VersionChangeView(context, changes.getString(j)));
            }
        }
        // All rows are added before create() and show(), so the dialog opens with the full list.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class VersionChangeView extends LinearLayout {

        public VersionChangeView(Context context, String change) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            // With attachToRoot set to true, this LinearLayout becomes the parent of the inflated
            // layout, which is why findViewById on this finds the text view.
            inflater.inflate(R.layout.view_version_content, this, true);
            TextView textView = this.findViewById(R.id.textView);
            textView.setText(change);
        }
    }

    private class VersionNameView extends LinearLayout {

        final TextView nameText;

        public VersionNameView(Context context, String name) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            inflater.inflate(R.layout.view_version_name, this, true);
            nameText = this.findViewById(R.id.textView);
            // The heading is the localized version label, a colon, then the version key, which for
            // "fa" is that map's own key string.
            nameText.setText(context.getResources().getString(R.string.version) + ": " + name);
        }
    }
}
