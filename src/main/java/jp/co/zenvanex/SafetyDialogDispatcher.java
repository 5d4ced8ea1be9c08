package jp.co.zenvanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Safety dialog method
 */
public final class SafetyDialogDispatcher {

    private SafetyDialogDispatcher() {
    }

    /**
     * show Dialog
     *
     * @param dialog the Dialog to show
     * @return true if success, false if fail
     */
    public static boolean show(final Dialog dialog) {
        if (dialog == null) return false;

        final Activity activity = getActivity(dialog);
        if (activity == null || activity.isFinishing()) return false;

        dialog.show();
        return true;
    }

    /**
     * dismiss Dialog
     *
     * @param dialog the Dialog to dismiss
     * @return true if success, false if fail
     */
    public static boolean dismiss(final Dialog dialog) {
        if (dialog == null) return false;
        if (!dialog.isShowing()) return false;

        final Activity activity = getActivity(dialog);
        if (activity == null || activity.isFinishing()) return false;

        dialog.dismiss();
        return true;
    }

    /**
     * get activity to show dialog.
     *
     * @param dialog the Dialog
     * @return Activity of the Dialog. null if not found
     */
    private static Activity getActivity(Dialog dialog) {
        Activity activity = dialog.getOwnerActivity();
        Context context = dialog.getContext();
        while (activity == null && context != null) {
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                context = null;
            }
        }
        return activity;
    }
}
