/*
 * Stand-in for the Ralnevan platform SDK's social service screens (bank, community, user profile,
 * documents). Each is a plain AlertDialog on the activity given to Ralnevan.initialize; closing it
 * in any way reports OnDialogComplete.onDismiss. The bank sells nothing: it answers that no
 * purchase can be made, and never reports a purchase to the InAppBillingListener.
 */
package com.ralnevan.android.social.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.Ralnevan;

public final class Service {

    /** Reports that a service screen was closed. */
    public interface OnDialogComplete {
        void onDismiss();
    }

    private Service() {
    }

    public static void showBankUi(OnDialogComplete onComplete) {
        showDialog("Ralnevan bank", "No purchase can be made here: the balance stays unpaid.", onComplete);
    }

    public static void showCommunityUI(OnDialogComplete onComplete) {
        showDialog("Ralnevan community", "Community", onComplete);
    }

    public static void openUserProfile(String userId, OnDialogComplete onComplete) {
        showDialog("Ralnevan user profile", "User " + userId, onComplete);
    }

    /** pageType is one of contact, legal, agreement. */
    public static void openDocument(String pageType, OnDialogComplete onComplete) {
        showDialog("Ralnevan document", "Document: " + pageType, onComplete);
    }

    private static void showDialog(String title, String message, final OnDialogComplete onComplete) {
        Activity activity = Ralnevan.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onComplete.onDismiss();
            }
        });
        dialog.show();
    }
}
