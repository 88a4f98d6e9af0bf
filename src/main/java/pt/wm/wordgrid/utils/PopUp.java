/*
 * Shows a blocking progress indicator in one of two forms. One is a translucent overlay view added
 * straight to a window's decor view; the other is a ProgressDialog with the same custom layout.
 * The overlay is found again by its fixed view ID 17. One dialog is kept in _pd, so
 * showProgressDialog and hideProgressDialog act on the same instance.
 */
package pt.wm.wordgrid.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import pt.wm.wordgrid.R;

public class PopUp {
    private static ProgressDialog _pd;

    private static List<String> _allMessages = new ArrayList<>();

    /**
     * The overlay spans the full width and the given height, starting at start_y. The inflated
     * progress layout is its first child and is centered. removeProgressView finds the overlay by
     * ID 17.
     */
    public static View buildProgressView(Context context, Window window, float start_y, float height) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) height));
        layout.setY(start_y);
        View.inflate(context, R.layout.simple_progressdialog, layout);
        layout.setId(17);
        ((RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setBackgroundColor(context.getResources().getColor(R.color.blackWithAlphaProgressDialog));
        ((ViewGroup) window.getDecorView()).addView(layout);

        return layout;
    }

    /**
     * Only the first view with ID 17 is removed, so each buildProgressView call needs its own call
     * here.
     */
    public static void removeProgressView(Window window) {
        if (window != null) {
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            if (decorView != null && decorView.findViewById(17) != null) {
                decorView.removeView(decorView.findViewById(17));
            }
        }
    }

    public static void showProgressDialog(Context context) {
        hideProgressDialog();
        _pd = buildProgressDialog(context, null);
        _pd.show();
    }

    /**
     * The dialog is cancelable only when a listener is given. Its content is replaced by the
     * custom layout once it is shown.
     */
    public static ProgressDialog buildProgressDialog(Context context, @Nullable DialogInterface.OnCancelListener cancelListener) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setCancelable(cancelListener != null);
        if (cancelListener != null)
            pd.setOnCancelListener(cancelListener);
        pd.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                pd.setContentView(R.layout.simple_progressdialog);
            }
        });

        return pd;
    }

    /**
     * Errors while dismissing are printed and ignored. _pd is cleared either way, so the next
     * showProgressDialog builds a new dialog.
     */
    public static void hideProgressDialog() {
        if (_pd != null && _pd.isShowing()) {
            try {
                _pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _pd = null;
    }
}
