/*
 * Loads an anim resource through AnimationUtils and passes the context and resource id on
 * unchanged.
 */
package pt.wm.wordgrid.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * An anim resource whose root is a set comes back as an AnimationSet.
 */
public class OptAnimationLoader {

    public static Animation loadAnimation(Context context, int animRes) {
        return AnimationUtils.loadAnimation(context, animRes);
    }
}
