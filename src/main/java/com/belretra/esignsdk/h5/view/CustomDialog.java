/*
 * Builds a plain one-button dialog in code. The Builder collects title, message, message centring
 * and the button's text and listener. create lays these out vertically in a padded LinearLayout
 * inside a dialog with no title bar. create does not show the dialog; the caller calls show. The
 * button only forwards clicks, so dismissing is the listener's job.
 */
package com.belretra.esignsdk.h5.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and one button.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private boolean messageCenter;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessageCenter(boolean messageCenter) {
            this.messageCenter = messageCenter;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, because the platform requires window features to be
            // requested before content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Converts 16 dp to pixels: at density 2.0 this gives 32 px, and at 1.5 it gives 24;
            // the cast drops any fraction.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);

            TextView titleView = new TextView(context);
            // A null title or message just leaves that view empty; all three views are always
            // added.
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            layout.addView(titleView);

            TextView messageView = new TextView(context);
            messageView.setText(message);
            // Vertical padding alone separates the message from the title above and the button
            // below.
            messageView.setPadding(0, padding, 0, padding);
            // Without centring, the message keeps the TextView's default gravity.
            if (messageCenter) {
                messageView.setGravity(Gravity.CENTER);
            }
            layout.addView(messageView);

            Button button = new Button(context);
            button.setText(positiveText);
            // The listener field is read at click time and receives the dialog with
            // BUTTON_POSITIVE, as a standard dialog's positive button would.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, the click does nothing and the dialog stays open.
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            layout.addView(button);

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
