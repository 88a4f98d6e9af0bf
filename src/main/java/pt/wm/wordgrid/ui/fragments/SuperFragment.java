/*
 * Logs each resume as a screen view under the concrete subclass's simple name and routes the
 * attach callbacks so that onAttach(Context) is reached on every API level. It also gives the view
 * a hardware layer while an enter or exit animator runs, then restores the previous layer type.
 */
package pt.wm.wordgrid.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.walkme.wmanalytics.WMAnalyticsManager;

import pt.wm.wordgrid.TutorialActivity;

public class SuperFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        WMAnalyticsManager.Companion.logScreen(getClass().getSimpleName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 the framework calls only this overload, so it forwards to the Context
        // version itself.
        if (Build.VERSION.SDK_INT < 23) {
            onAttach((Context) activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        try {
            // Below API 23 the Context overload of super is skipped, because
            // super.onAttach(Activity) has already run.
            if (Build.VERSION.SDK_INT > 22) {
                super.onAttach(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getContext() {
        // Before API 23 the activity serves as the context.
        if (Build.VERSION.SDK_INT >= 23)
            return super.getContext();
        else
            return super.getActivity();
    }

    public TutorialActivity getBaseActivity() {
        // The host must be a TutorialActivity or this cast throws; the method returns null while
        // the fragment is not attached.
        if (getActivity() != null)
            return (TutorialActivity) getActivity();
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, final int nextAnim) {
        Animator anim = super.onCreateAnimator(transit, enter, nextAnim);

        // If the framework supplies no animator but a resource id was given, the animator is
        // inflated from that id.
        if (anim == null && nextAnim != 0) {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
        if (anim != null && getView() != null) {
            // Saved so the listener can restore the view's own layer type afterwards.
            final int layerType = getView().getLayerType();
            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (getView() != null)
                            getView().setLayerType(layerType, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled animation restores the layer the same way as one that completes.
                    onAnimationEnd(animator);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        return anim;
    }
}
