/*
 * Runnable posted on the record button once the title slide-out ends. It relabels the button,
 * title and tip for the second action, taking the action text from actions[1], then re-enables the
 * button.
 */
package com.belretra.esignsdk.video;

import app.util.CodeTextMapper;

public class ActionTwoRunnable implements Runnable {
    public final SlideOutListener listener;

    public ActionTwoRunnable(SlideOutListener slideOutListener) {
        listener = slideOutListener;
    }

    @Override
    public void run() {
        listener.callback.activity.btnRecord.setText("开始录制动作二");
        listener.callback.activity.tvTitle.setText("动作二：请" + CodeTextMapper.getText(listener.callback.activity.actions[1]));
        listener.callback.activity.tvTip.setText("录制时长：2s");
        listener.callback.activity.btnRecord.setEnabled(true);
    }
}
