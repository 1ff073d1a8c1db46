/*
 * Builds and shows the app's dialogs through static helpers, keeping no state between calls, so
 * each call creates a new Dialog bound to the given Activity. Many text-and-button dialogs go
 * through the twelve-argument showCustomDialog, which inflates custom_alert_dialog; there, -1 for
 * a resource id hides the title or a button. The shorter overloads fill in defaults and turn
 * message ids into strings. Other helpers use the platform AlertDialog.Builder directly, or
 * inflate their own layouts for the premium, PDF-preference and rename dialogs. GenericViewBuilder
 * shows any layout in a dialog and runs that work on the UI thread.
 */
package com.torletro.yousnap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Inventory;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.rey.material.drawable.CircularProgressDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DialogManager {

    /**
     * The private constructor keeps the class from being instantiated; every helper is static.
     */
    private DialogManager() {
    }

    /**
     * A null msg leaves the dialog with no message text, so it shows only the spinning drawable.
     */
    public static ProgressDialog getWaitingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        if (msg != null) {
            dialog.setMessage(msg);
        }
        // The user cannot cancel this dialog with the back key, so the caller owns it and must
        // dismiss it when the work ends.
        dialog.setCancelable(false);
        dialog.setIndeterminateDrawable(DialogManager.getWaitingProgressDrawable(context));
        return dialog;
    }

    /**
     * Creates a new drawable on every call and colours it from R.color.hover_text; the durations
     * are in milliseconds, as the builder's names say.
     */
    public static CircularProgressDrawable getWaitingProgressDrawable(Context context) {
        return new CircularProgressDrawable.Builder()
                .strokeColors(context.getResources().getColor(R.color.hover_text))
                .inAnimDuration(300).initialAngle(0).rotateDuration(1000).padding(8)
                .strokeSize(15).progressMode(1)
                .maxSweepAngle(360).minSweepAngle(0).transformDuration(1000).build();
    }

    /**
     * Uses the platform AlertDialog, not the custom layout: "abandon" is the positive button and
     * "save" is the negative one, so the listeners are passed in that order.
     */
    public static void showAbandonDialog(Activity activity, int titleResId, int msgResId,
                                         OnClickListener onAbandonBtnClick,
                                         OnClickListener onSaveBtnClick) {
        DialogManager.showDialog(activity, titleResId, msgResId,
                R.string.abandon, R.string.save,
                onAbandonBtnClick, onSaveBtnClick);
    }

    /**
     * AlertDialog closes itself after any of its three buttons runs its listener, so a null
     * Runnable just closes the dialog. Unlike showCustomDialog, titleResId must be a real string
     * id here, because -1 is not checked.
     */
    public static void showActionDialog(Activity activity, int titleResId, int msgResId,
                                        final Runnable onYesAction,
                                        final Runnable onNoAction,
                                        final Runnable onNeutralAction) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(titleResId))
                .setMessage(msgResId)
                .setPositiveButton(R.string.yes, new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (onYesAction != null) {
                            onYesAction.run();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (onNoAction != null) {
                            onNoAction.run();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (onNeutralAction != null) {
                            onNeutralAction.run();
                        }
                    }
                })
                .show();
    }

    /**
     * Passes an int message id, so the int overload resolves it to text. -1 as the neutral id
     * hides the third button.
     */
    public static void showConfirmDialog(Activity activity, int titleResId, int msgResId,
                                         OnClickListener onPositiveBtnClick,
                                         OnClickListener onNegativeBtnClick) {
        showCustomDialog(activity, titleResId, msgResId,
                R.string.yes, R.string.no, -1,
                onPositiveBtnClick, onNegativeBtnClick, null);
    }

    /**
     * Same as showConfirmDialog, but the button labels are reset and cancel.
     */
    public static void showConfirmResetDialog(Activity activity, int titleResId, int msgResId,
                                              OnClickListener onPositiveBtnClick,
                                              OnClickListener onNegativeBtnClick) {
        showCustomDialog(activity, titleResId, msgResId,
                R.string.reset, R.string.cancel, -1,
                onPositiveBtnClick, onNegativeBtnClick, null);
    }

    /**
     * All custom_alert_dialog dialogs end up here. For any resource id, -1 means "not shown". A
     * centre id other than -1 replaces the other three buttons with a single one. onTouchDismiss
     * is passed to setCancelable, so false stops the back key and outside touches from closing the
     * dialog. Returns the dialog after it has been shown.
     */
    private static Dialog showCustomDialog(final Activity activity, int titleResId,
                                           CharSequence msg, int positiveBtnTextResId,
                                           int negativeBtnTextResId, int neutralBtnResId,
                                           int centerBtnResId, boolean onTouchDismiss,
                                           final OnClickListener onPositiveBtnClick,
                                           final OnClickListener onNegativeBtnClick,
                                           final OnClickListener onNeutralBtnClick,
                                           final OnClickListener onCenterBtnClick) {
        // The view is inflated with no parent because the Dialog becomes its parent through
        // setContentView.
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_alert_dialog, null);
        final TextView title, dialogMsg;
        final Button btnPositive, btnNegative, btnNeutral, btnCenter;

        title = (TextView)view.findViewById(R.id.dialog_title);
        dialogMsg = (TextView)view.findViewById(R.id.dialog_msg);
        btnPositive = (Button)view.findViewById(R.id.dialog_positive_btn);
        btnNegative = (Button)view.findViewById(R.id.dialog_negative_btn);
        btnNeutral = (Button)view.findViewById(R.id.dialog_neutral_btn);
        btnCenter = (Button)view.findViewById(R.id.dialog_center_btn);

        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(onTouchDismiss);
        dialog.setContentView(view);
        // The default window background is cleared so that the inflated layout's own background is
        // what the user sees.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // With no title, GONE removes the title view from the layout instead of leaving an empty
        // gap.
        if (titleResId != -1) {
            title.setText(activity.getResources().getString(titleResId));
        } else {
            title.setVisibility(View.GONE);
        }

        // The message is always set; the int overload passes "" when there is no message id.
        dialogMsg.setText(msg);

        // A button with no label is made INVISIBLE, not GONE, so it still takes up its space and
        // the remaining buttons keep their places.
        if (positiveBtnTextResId != -1) {
            btnPositive.setText(activity.getResources().getString(positiveBtnTextResId));
            btnPositive.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // cancel() runs any cancel listener and dismisses the dialog before the
                    // caller's listener runs, so the callback receives a dialog that is already
                    // closing.
                    dialog.cancel();
                    if (onPositiveBtnClick != null) {
                        onPositiveBtnClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        } else {
            btnPositive.setVisibility(View.INVISIBLE);
        }

        if (negativeBtnTextResId != -1) {
            btnNegative.setText(activity.getResources().getString(negativeBtnTextResId));
            btnNegative.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dialog.cancel();
                    if (onNegativeBtnClick != null) {
                        onNegativeBtnClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        } else {
            btnNegative.setVisibility(View.INVISIBLE);
        }

        // The neutral button follows the same rules as the positive and negative ones and reports
        // BUTTON_NEUTRAL.
        if (neutralBtnResId != -1) {
            btnNeutral.setText(activity.getResources().getString(neutralBtnResId));
            btnNeutral.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dialog.cancel();
                    if (onNeutralBtnClick != null) {
                        onNeutralBtnClick.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                }
            });
        } else {
            btnNeutral.setVisibility(View.INVISIBLE);
        }

        // Centre mode runs after the other buttons are set up and overrides their visibility with
        // GONE. For example, showInfoDialogWithCenterBtn passes -1 for all three, so only the
        // centre button remains.
        if (centerBtnResId != -1) {
            btnCenter.setVisibility(View.VISIBLE);
            btnPositive.setVisibility(View.GONE);
            btnNeutral.setVisibility(View.GONE);
            btnNegative.setVisibility(View.GONE);
            btnCenter.setText(activity.getString(centerBtnResId));
            btnCenter.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Unlike the other buttons, this one calls dismiss(), so no cancel listener
                    // fires. Its callback reports BUTTON_POSITIVE because there is no separate
                    // constant for a centre button.
                    dialog.dismiss();
                    if (onCenterBtnClick != null) {
                        onCenterBtnClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        } else {
            btnCenter.setVisibility(View.GONE);
        }

        dialog.show();
        return dialog;
    }

    /**
     * String overload: no centre button, and the dialog can be cancelled.
     */
    private static Dialog showCustomDialog(Activity activity, int titleResId, String msg,
                                           int positiveBtnTextResId, int negativeBtnTextResId,
                                           int neutralBtnResId,
                                           OnClickListener onPositiveBtnClick,
                                           OnClickListener onNegativeBtnClick,
                                           OnClickListener onNeutralBtnClick) {
        return showCustomDialog(activity, titleResId, msg, positiveBtnTextResId, negativeBtnTextResId, neutralBtnResId, -1, true, onPositiveBtnClick, onNegativeBtnClick, onNeutralBtnClick, null);
    }

    /**
     * Turns the message id into text. -1 becomes an empty message instead of a resource lookup,
     * which would fail.
     */
    private static void showCustomDialog(Activity activity, int titleResId, int msgResId,
                                         int positiveBtnResId, int negativeBtnResId, int neutralBtnResId,
                                         OnClickListener onPositiveBtnClick,
                                         OnClickListener onNegativeBtnClick,
                                         OnClickListener onNeutralBtnClick) {
        String msg = (msgResId == -1) ? "" : activity.getResources().getString(msgResId);
        DialogManager.showCustomDialog(activity, titleResId, msg, positiveBtnResId,
                negativeBtnResId, neutralBtnResId, onPositiveBtnClick, onNegativeBtnClick, onNeutralBtnClick);
    }

    /**
     * Shows the purchase prompt from custom_premium_alert_dialog with three actions: purchase,
     * decline and restore. The purchase and decline actions cancel the dialog and then report
     * POSITIVE or NEGATIVE to the caller's listener.
     */
    private static void showCustomPremiumDialog(final Activity activity, final OnClickListener onPositiveBtnClick, final OnClickListener onNegativeBtnClick, OnDismissListener onDismiss) {
        View view = activity.getLayoutInflater()
                .inflate(R.layout.custom_premium_alert_dialog, null);
        TextView purchase, no, restore;
        purchase = (TextView)view.findViewById(R.id.iap_dialog_purchase);
        no = (TextView)view.findViewById(R.id.iap_dialog_no);
        restore = (TextView)view.findViewById(R.id.iap_dialog_restore);

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        purchase.setText(activity.getResources().getString(R.string.purchase_now));
        // The price is looked up for the "pdf_output" product id; null means no price is
        // available, and the label is changed to suit.
        String productId = "pdf_output";
        String price = IabUtil.getPrice(productId);
        String msg = activity.getResources().getString(R.string.purchase_now);
        if (price == null) {
            // With no price, the format placeholder and its leading space are cut out instead of
            // being formatted. For example, a string "Upgrade (%1$s)" becomes "Upgrade". If the
            // placeholder is not in the string, the text is left as it is.
            final String toRemove = " (%1$s)";
            int idx = msg.indexOf(toRemove);
            if (idx >= 0) {
                msg = msg.substring(0, idx)
                        + msg.substring(idx + toRemove.length(), msg.length());
            }
            purchase.setText(msg);
        } else {
            // With a price, it fills the %1$s placeholder. For example, "Upgrade (%1$s)" with
            // price "1.99" becomes "Upgrade (1.99)".
            purchase.setText(String.format(msg, price));
        }
        purchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                if (onPositiveBtnClick != null) {
                    onPositiveBtnClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                if (onNegativeBtnClick != null) {
                    onNegativeBtnClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });

        // Restore closes the prompt first and then asks the billing helper for the inventory
        // again. If App.getIabHelper() returns null, the tap does nothing further.
        restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                IabHelper iabHelper = App.getIabHelper();
                if (iabHelper != null) {
                    try {
                        iabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                // The result goes to the shared inventory listener before any
                                // message is chosen, so IabUtil.isPro() below can reflect the new
                                // inventory if that listener updates it.
                                IabListener.onIabGotInventoryListener.onQueryInventoryFinished(result, inv);
                                // There are three outcomes: a failed query shows an error naming
                                // the app, and a successful one shows "purchased" or "not
                                // purchased" depending on IabUtil.isPro(). The -1 title hides the
                                // title line.
                                if (result.isFailure()) {
                                    DialogManager.showInfoDialog(activity, R.string.error,
                                            String.format(activity.getString(R.string.billing_unavailable), activity.getString(R.string.app_name)), null);
                                } else if (IabUtil.isPro()) {
                                    DialogManager.showInfoDialog(activity, -1 , R.string.billing_restore_purchased, null);
                                } else {
                                    DialogManager.showInfoDialog(activity, -1 , R.string.billing_restore_not_purchased, null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        DialogManager.showInfoDialog(activity, R.string.error,
                                String.format(activity.getString(R.string.billing_unavailable), activity.getString(R.string.app_name)), null);
                    }
                }
            }
        });
        // The dismiss listener runs however the dialog closes, including after each of the three
        // buttons, because they all call cancel().
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * Plain AlertDialog with two buttons that close it automatically. The title is set only when
     * its id is above zero, so both 0 and -1 leave it out. The message id is not checked and must
     * be valid.
     */
    public static void showDialog(Activity activity, int title, int msg, int positiveBtnText,
                                  int negativeBtnText, OnClickListener onPositiveBtnClick,
                                  OnClickListener onNegativeBtnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title > 0) {
            builder.setTitle(activity.getResources().getString(title));
        }
        builder.setMessage(msg)
                .setPositiveButton(positiveBtnText, onPositiveBtnClick)
                .setNegativeButton(negativeBtnText, onNegativeBtnClick)
                .show();
    }

    /**
     * Passes false for onTouchDismiss, so the only way to close an error is the OK button. Its
     * listener then runs with BUTTON_POSITIVE.
     */
    public static void showErrorDialog(final Activity activity, int titleResId, String msg,
        final OnClickListener onYesAction) {
        showCustomDialog(activity, titleResId, msg, R.string.ok, -1, -1, -1, false, onYesAction, null, null, null);
    }

    /**
     * OK-only dialog that can be cancelled. It returns the Dialog so callers can dismiss it
     * themselves.
     */
    public static Dialog showInfoDialog(final Activity activity, int titleResId, String msg,
                                final OnClickListener onYesAction) {
        return DialogManager.showCustomDialog(activity, titleResId, msg,
                R.string.ok, -1, -1,
                onYesAction, null, null);
    }

    /**
     * The int overload resolves the message and then calls the String overload. msgResId must be a
     * real id, because -1 is not handled here.
     */
    public static void showInfoDialog(final Activity activity, int titleResId, int msgResId,
            final OnClickListener onYesAction) {
        DialogManager.showInfoDialog(activity, titleResId,
                activity.getResources().getString(msgResId),
                onYesAction);
    }

    /**
     * A dialog with no title and one centre button. Taking a CharSequence keeps styled text, which
     * the String overloads would lose.
     */
    public static void showInfoDialogWithCenterBtn(final Activity activity, CharSequence msg,
                                                   int centerBtnTextResId,
                                                   final OnClickListener onCenterBtnClick) {

        DialogManager.showCustomDialog(activity, -1, msg,
                -1, -1, -1,
                centerBtnTextResId, true, null, null, null, onCenterBtnClick);
    }

    /**
     * Resolves msgResId directly, so -1 would fail here, unlike showConfirmDialog.
     */
    public static void showOKCancelDialog(Activity activity, int titleResId, int msgResId,
                                          OnClickListener onOKBtnClick,
                                          OnClickListener onCancelBtnClick) {
        DialogManager.showCustomDialog(activity, titleResId,
                activity.getResources().getString(msgResId), R.string.ok, R.string.cancel, -1,
                onOKBtnClick, onCancelBtnClick, null);
    }

    /**
     * Builds the PDF export options dialog with two spinners, page direction and page size, plus a
     * "remember" checkbox. The caller's listeners receive each change. Each spinner starts from a
     * default held in an integer resource; the saved preference replaces that default only when
     * Util says the user is not asked for that setting.
     */
    public static void showPDFPreferenceDialog(Activity activity, OnClickListener onNextBtnClick, OnClickListener onCancelBtnClick, OnDismissListener onDismiss, OnItemSelectedListener onPageDirection, OnItemSelectedListener onPageSize, OnCheckedChangeListener onRememberChecked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater()
                .inflate(R.layout.export_pdf_preference, null);

        builder.setView(view)
                .setTitle(R.string.export_preference);

        // List.remove(Object) deletes the first element equal to the last entry; with distinct
        // entries, the spinner does not offer the array's final choice. An empty array would throw
        // on get(-1).
        String items[] = activity.getResources().getStringArray(R.array.pdf_page_direction);
        List<String> itemsAsList = new ArrayList<String>(Arrays.asList(items));
        itemsAsList.remove(itemsAsList.get(itemsAsList.size()-1));
        items = itemsAsList.toArray(new String[0]);
        Spinner pageDirection = (Spinner)view.findViewById(R.id.spinnerPdfPageDirection);
        ArrayAdapter<String> adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, items);
        pageDirection.setAdapter(adapter);
        // The saved preference is stored as a string index and parsed with Integer.valueOf, which
        // throws NumberFormatException on non-numeric text. A missing value keeps the resource
        // default.
        int index = activity.getResources().getInteger(R.integer.pref_pdf_pagedirection);
        if (!Util.isAskForPageDirection()) {
            String pageDirectionValue = PreferenceHolder.instance().getValue("pref_pdf_page_direction");
            if (pageDirectionValue != null) {
                index = Integer.valueOf(pageDirectionValue);
            }
        }
        // The initial selection is set before the caller's listener is attached.
        pageDirection.setSelection(index);
        pageDirection.setOnItemSelectedListener(onPageDirection);

        // The page-size spinner repeats the page-direction steps with its own array, resource
        // default and preference key.
        items = activity.getResources().getStringArray(R.array.pdf_page_size);
        itemsAsList = new ArrayList<String>(Arrays.asList(items));
        itemsAsList.remove(itemsAsList.get(itemsAsList.size()-1));
        items = itemsAsList.toArray(new String[0]);
        Spinner pageSize = (Spinner)view.findViewById(R.id.spinnerPdfPageSize);
        adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, items);
        pageSize.setAdapter(adapter);
        index = activity.getResources().getInteger(R.integer.pref_pdf_pagesize);
        if (!Util.isAskForPageSize()) {
            String pageSizeValue = PreferenceHolder.instance().getValue("pref_pdf_page_size");
            if (pageSizeValue != null) {
                index = Integer.valueOf(pageSizeValue);
            }
        }
        pageSize.setSelection(index);
        pageSize.setOnItemSelectedListener(onPageSize);

        // The checkbox's checked state is only reported through the listener; this method does not
        // read or save it.
        CheckBox remember = (CheckBox)view.findViewById(R.id.checkboxRemember);
        remember.setOnCheckedChangeListener(onRememberChecked);

        builder.setPositiveButton(R.string.next, onNextBtnClick)
                .setNegativeButton(R.string.cancel, onCancelBtnClick);

        // The dialog is created before show so the dismiss listener can be attached. That listener
        // then runs after Next, Cancel or the back key.
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * Rename prompt that starts with the placeholder text. The OK and Cancel callbacks get the
     * Dialog, whose content view holds the editTextRename field.
     */
    public static void showRenameDialog(Activity activity, int titleResId, String placeholder, final OnClickListener onOKBtnClick, final OnClickListener onCancelBtnClick) {
        View view = activity.getLayoutInflater()
            .inflate(R.layout.rename_dialog, null);
        EditText rename = (EditText)view.findViewById(R.id.editTextRename);
        rename.setText(placeholder);
        // Selecting all of the placeholder lets the first keystroke replace it.
        rename.selectAll();
        TextView title;
        final Button btnOK, btnCancel;

        title = (TextView)view.findViewById(R.id.dialog_title);
        btnOK = (Button)view.findViewById(R.id.dialog_positive_btn);
        btnCancel = (Button)view.findViewById(R.id.dialog_negative_btn);

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Each view is null-checked, so a layout without a title or buttons still works and just
        // skips those parts.
        if (title != null) {
            title.setText(activity.getString(titleResId));
        }

        if (btnOK != null) {
            btnOK.setText(activity.getString(R.string.ok));
            btnOK.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // As in the other custom dialogs, cancel() comes before the caller's
                        // listener.
                        dialog.cancel();
                        if (onOKBtnClick != null) {
                            onOKBtnClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
        }

        if (btnCancel != null) {
            btnCancel.setText(activity.getString(R.string.cancel));
            btnCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.cancel();
                        if (onCancelBtnClick != null) {
                            onCancelBtnClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
        }

        // The OK button is only enabled while the name is not blank
        rename.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                    if (btnOK != null) {
                        if (s.toString().trim().length() == 0) {
                            btnOK.setEnabled(false);
                        } else {
                            btnOK.setEnabled(true);
                        }
                    }
                }
            });
            // Keeps the soft keyboard open while the dialog has focus, so the user can type right
            // away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        	dialog.show();
    }

    /**
     * The int-message path turns -1 into an empty message; all three buttons are shown, with Save
     * as positive, No as negative and Cancel as neutral.
     */
    public static void showSaveDialog(Activity activity, int titleResId, int msgResId,
                                      OnClickListener onSaveBtnClick, OnClickListener onNoBtnClick,
                                      OnClickListener onCancelBtnClick) {
        showCustomDialog(activity, titleResId, msgResId, R.string.save, R.string.no, R.string.cancel, onSaveBtnClick, onNoBtnClick, onCancelBtnClick);
    }

    /**
     * Calls msg.toString(), so a null msg throws a NullPointerException here.
     */
    public static Dialog showSimpleDialog(Activity activity, CharSequence msg, OnClickListener onBtnClick) {
        return DialogManager.showInfoDialog(activity, -1, msg.toString(), onBtnClick);
    }

    /**
     * Delegates to the premium dialog and passes the caller's listeners through unchanged.
     */
    public static void showUpgradeDialog(int msgResId, final Activity activity, final OnClickListener onPositiveBtnClick, final OnClickListener onNegativeBtnClick, OnDismissListener onDismiss) {
        DialogManager.showCustomPremiumDialog(activity, onPositiveBtnClick, onNegativeBtnClick, onDismiss);
    }

    /**
     * Shows any layout in an AlertDialog. The caller fills in the views through InflateListener
     * before the dialog appears.
     */
    public static class GenericViewBuilder {

        /**
         * Owns the dialog and is the source of the UI thread that buildAndShow posts to.
         */
        private final Activity activity;

        /**
         * Layout inflated fresh on each show, with no parent.
         */
        @LayoutRes
        private final int viewLayoutId;

        /**
         * Optional; if it is null, the dialog is shown with the layout just as it was inflated.
         */
        private final InflateListener onViewInflated;

        /**
         * Passed to AlertDialog.Builder as the theme; the shorter constructor uses the platform's
         * light device-default theme.
         */
        @StyleRes
        private final int themeResId;


        public GenericViewBuilder(@NonNull Activity activity, @LayoutRes int viewLayoutId, @StyleRes int themeResId, InflateListener onViewInflated) {
            this.activity = activity;
            this.viewLayoutId = viewLayoutId;
            this.onViewInflated = onViewInflated;
            this.themeResId = themeResId;
        }

        public GenericViewBuilder(@NonNull Activity activity, @LayoutRes int viewLayoutId, InflateListener onViewInflated) {
            this(activity, viewLayoutId, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, onViewInflated);
        }

        /**
         * Called once for each show, after the dialog is created and before it is shown. This is
         * where handlers can be wired and a reference to the dialog kept so it can be closed
         * later.
         */
        public interface InflateListener {
            void onFinishInflate(View view, Dialog createdDialog);
        }

        /**
         * Must run on the UI thread; buildAndShow makes sure of that.
         */
        private void _buildAndShow() {
            // Returns early on a finishing or destroyed activity, because showing a dialog on its
            // window would fail.
            if(activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            View mainView = LayoutInflater.from(activity).inflate(this.viewLayoutId, null);

            final Dialog dialog = new AlertDialog.Builder(activity, this.themeResId)
                    .setView(mainView)
                    .create();
            // Both the back key and an outside touch close this dialog.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            if(this.onViewInflated != null) {
                this.onViewInflated.onFinishInflate(mainView, dialog);
            }

            dialog.show();
        }

        /**
         * runOnUiThread runs the work at once when called on the UI thread, and otherwise posts
         * it. That makes this method callable from a background thread, such as a network
         * callback.
         */
        public void buildAndShow() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _buildAndShow();
                }
            });
        }

    }

}
