/*
 * Listens to the title and tip slide-out. When it ends, it queues the second-action relabelling
 * and slides both text views back in with the stored slide-in animation.
 */
package com.belretra.esignsdk.video;

import android.view.animation.Animation;

public class SlideOutListener implements Animation.AnimationListener {

    public final Animation slideAnimation;
    public final FaceAnimationCallback callback;

    public SlideOutListener(FaceAnimationCallback faceAnimationCallback, Animation slideIn) {
        callback = faceAnimationCallback;
        slideAnimation = slideIn;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting runs ActionTwoRunnable after this callback returns, on the thread that handles
        // the button's messages.
        callback.activity.btnRecord.post(new ActionTwoRunnable(this));
        // One slide-in animation object drives both the title and the tip.
        callback.activity.tvTitle.startAnimation(slideAnimation);
        callback.activity.tvTip.startAnimation(slideAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
