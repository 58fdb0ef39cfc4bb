/*
 * Decides when to show a dialog asking the user to rate the app in the store, using a session
 * counter and a content counter kept in AppSharedPreferences.AppRating. newSession adds to the
 * session counter and viewContent adds to the content counter. Each one shows the dialog once both
 * counters reach their configured triggers. The dialog's three buttons then either stop further
 * prompts or reset both counters.
 */
package com.talreria.core.tools;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;

public class AppRater {

    /**
     * Set by the first newSession call so that only one session per process is counted; it is
     * never reset.
     */
    private static boolean oldSession = false;

    public static void newSession(final Context mContext, ApplicationConfiguration appConfiguration) {
        if(!appConfiguration.isAppStoreRatingPrompt()) {
            return;
        }

        if(oldSession) {
            return;
        }
        oldSession = true;

        if(AppSharedPreferences.AppRating.isDontShowAgain()) {
            return;
        }
        // With triggers of 3 sessions and 5 content views, the third session start shows the
        // dialog only if five content views were already counted.
        final long sessionCounter = AppSharedPreferences.AppRating.incrementSessionCounter();
        final long contentCounter = AppSharedPreferences.AppRating.getContentCounter();
        if(sessionCounter >= appConfiguration.getAppStoreRatingPromptSessionCountTrigger() && contentCounter >= appConfiguration.getAppStoreRatingPromptContentCountTrigger()) {
            showRateDialog(mContext, appConfiguration);
        }
    }

    /**
     * Unlike newSession, this is not limited to once per process: every call that passes the two
     * checks adds one to the content counter.
     */
    public static void viewContent(final Context mContext, ApplicationConfiguration appConfiguration) {
        if(!appConfiguration.isAppStoreRatingPrompt()) {
            return;
        }

        if(AppSharedPreferences.AppRating.isDontShowAgain()) {
            return;
        }
        final long sessionCounter = AppSharedPreferences.AppRating.getSessionCounter();
        final long contentCounter = AppSharedPreferences.AppRating.incrementContentCounter();
        // Once both triggers are met, every further content view shows the dialog again. This
        // continues until the user picks remind-later, which resets both counters, rate, or no-thanks.
        if(sessionCounter >= appConfiguration.getAppStoreRatingPromptSessionCountTrigger() && contentCounter >= appConfiguration.getAppStoreRatingPromptContentCountTrigger()) {
            showRateDialog(mContext, appConfiguration);
        }
    }

    /**
     * Builds the dialog in code as a vertical layout holding the configured message and three
     * buttons; it does not itself check the enable flag or the counters.
     */
    public static void showRateDialog(final Context mContext, ApplicationConfiguration appConfiguration) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + appConfiguration.getClientName());

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(10, 0, 10, 10);

        TextView tv = new TextView(mContext);
        tv.setText(appConfiguration.getAppStoreRatingPromptMessage());
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button rateBtn = new Button(mContext);
        // The rate string resource and the client name are joined with no separator.
        rateBtn.setText(String.format("%s%s", mContext.getString(R.string.show_rate_dialog_rate), appConfiguration.getClientName()));
        rateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Once the store page opens, later prompts are turned off.
                try {
                    // The link targets this app's own package name, so the same code rates
                    // whichever app it is built into.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                    AppSharedPreferences.AppRating.setDontShowAgain();
                } catch (ActivityNotFoundException e) {
                    // No app store is available to handle the link.
                }
                dialog.dismiss();
            }
        });
        ll.addView(rateBtn);

        Button remindBtn = new Button(mContext);
        remindBtn.setText(R.string.show_rate_dialog_remind_me_later);
        remindBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting both counters makes the prompt wait again for the full session and
                // content triggers.
                AppSharedPreferences.AppRating.resetSessionCounter();
                AppSharedPreferences.AppRating.resetContentCounter();
                dialog.dismiss();
            }
        });
        ll.addView(remindBtn);

        Button noThanksBtn = new Button(mContext);
        noThanksBtn.setText(R.string.show_rate_dialog_no_thanks);
        noThanksBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turns prompts off without opening the store.
                AppSharedPreferences.AppRating.setDontShowAgain();
                dialog.dismiss();
            }
        });
        ll.addView(noThanksBtn);

        dialog.setContentView(ll);
        dialog.show();
    }
}
