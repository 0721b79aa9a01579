package com.miritia.market.effectDialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Entry animations of {@link NiftyDialogBuilder}.
 */
public enum Effectstype {

    /** the dialog shakes sideways */
    Shake,
    /** the dialog rises from the bottom of the screen and fades in */
    SlideBottom;

    /** Builds this effect's animation for the dialog panel. */
    Animator createAnimator(View view, long duration) {
        Animator animator;
        switch (this) {
            case Shake:
                animator = ObjectAnimator.ofFloat(view, "translationX", 0, 25, -25, 25, -25, 15,
                        -15, 6, -6, 0);
                break;
            case SlideBottom:
            default:
                float distance = view.getResources().getDisplayMetrics().heightPixels / 2f;
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(view, "translationY", distance, 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
                animator = set;
                break;
        }
        animator.setDuration(Math.abs(duration));
        return animator;
    }
}
