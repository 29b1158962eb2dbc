/*
 * Reacts to the end of the face view's animation, which each record-button press starts. It either
 * finishes recording or pauses it and slides the texts over to the second action.
 */
package com.belretra.esignsdk.video;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belretra.esignsdk.R;

public class FaceAnimationCallback implements FaceView.AnimatorFinishListener {
    public final PreviewActivity activity;

    public FaceAnimationCallback(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimatorStart() {
    }

    @Override
    public void onAnimatorEnd() {
        // With one action, or once pauseRecord has cleared isReady, the clip that just ended is
        // the last one, so recording finishes and the activity returns its file.
        if (activity.actions.length == PreviewActivity.ACTION_COUNT_1 || !activity.isReady) {
            activity.finishRecord();
        } else {
            Animation slideOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
            Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
            // Both text views share one slide-out, so its listener fires once and chains the
            // slide-in and the relabelling.
            slideOut.setAnimationListener(new SlideOutListener(this, slideIn));
            activity.tvTitle.startAnimation(slideOut);
            activity.tvTip.startAnimation(slideOut);
            activity.pauseRecord();
        }

    }

}
