/*
 * A FrameLayout that infers from its own measured height whether the soft keyboard is open, and
 * reports each change to one optional listener.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Detects when the software keyboard is shown/hidden and notifies the listener.
 */
public class SoftKeyboardDetectingFrameLayout extends FrameLayout {
    private static final String TAG = SoftKeyboardDetectingFrameLayout.class.getSimpleName();

    /** Minimum height of the software keyboard, in pixels */
    public static final int SOFT_KEYBOARD_MINIMUM_HEIGHT = 100;

    private boolean mSoftKeyboardIsShown;
    private OnSoftKeyShownListener mListener;

    public SoftKeyboardDetectingFrameLayout(Context context) {
        super(context);
    }

    public void setListener(OnSoftKeyShownListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity)getContext();

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        final int statusBarHeight = rect.top;

        int display_size_y;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display_size_y = activity.getDisplay().getHeight();
        } else {
            WindowManager windowManager = activity.getWindowManager();
            display_size_y = windowManager.getDefaultDisplay().getHeight();
        }

        // Space missing below the view counts as the keyboard once it exceeds 100 px. A 1920 px
        // display, 60 px status bar and 1000 px height leave 860, so the keyboard reads as shown.
        boolean isShown = display_size_y - statusBarHeight - h > SOFT_KEYBOARD_MINIMUM_HEIGHT;
        // Only transitions notify the listener. The flag starts false, so a first measure with no
        // keyboard reports nothing.
        if (isShown != mSoftKeyboardIsShown) {
            mSoftKeyboardIsShown = isShown;
            Log.d(TAG, "onMeasure: h=" + h + ", isShown=" + isShown);
            if (mListener != null) {
                mListener.onSoftKeyboardShown(isShown);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Internal notification of keyboard display. */
    public interface OnSoftKeyShownListener {
        void onSoftKeyboardShown(boolean isShowing);
    }
}
