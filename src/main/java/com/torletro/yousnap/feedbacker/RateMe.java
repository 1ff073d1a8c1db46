/*
 * Decides when to ask the user to rate the app and shows that prompt. next advances the configured
 * rule's counter and then checks it, so the count after the increment decides whether showAsDialog
 * runs. The dialog offers three actions: open the store page, open the feedback editor, or close.
 * Each of these dismisses the dialog.
 */
package com.torletro.yousnap.feedbacker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.feedback.EditFeedbackActivity;
import com.torletro.yousnap.util.DialogManager;

public class RateMe {
    /**
     * next consults only rules[0].
     */
    private static Rule[] rules = {
            new RuleEditorSave(),
    };

    private RateMe() {
    }

    /**
     * Call once for each counted event. With the default list, the call that moves the count from
     * 24 to 25 matches and shows the dialog.
     */
    public static void next(final Activity activity) {
        Rule rule = rules[0];
        rule.moveToNextState();
        if (rule.isRuleSatisfied()) {
            showAsDialog(activity);
        }
    }

    /**
     * Can also be called directly to show the prompt without changing the rule's counter; after
     * inflation, the app name is filled into both the title and the message.
     */
    public static void showAsDialog(final Activity activity) {
        final DialogManager.GenericViewBuilder.InflateListener inflateListener =
                new DialogManager.GenericViewBuilder.InflateListener() {
                    @Override
                    public void onFinishInflate(View v, final Dialog dialog) {
                        final String appName = App.getRes().getString(R.string.app_name);
                        ((TextView) v.findViewById(R.id.rateMeTitle))
                                .setText(App.getRes().getString(R.string.rate_me_title, appName));
                        ((TextView) v.findViewById(R.id.rateMeMessage))
                                .setText(App.getRes().getString(R.string.rate_me_detail, appName));

                        v.findViewById(R.id.rateMeRate).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.visitGooglePlay(activity);
                                dialog.dismiss();
                            }
                        });

                        v.findViewById(R.id.rateMeFeedback).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The feedback editor is started from the calling activity, and
                                // the dialog is then dismissed.
                                Intent intent = new Intent(activity, EditFeedbackActivity.class);
                                activity.startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        v.findViewById(R.id.rateMeClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                };
        (new DialogManager.GenericViewBuilder(activity, R.layout.rate_me_dialog,
                inflateListener)).buildAndShow();
    }
}
