package com.drasano.idepstech.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;

import com.drasano.idepstech.R;

/**
 * Title and message with either one OK button, or a left and a right button reported to the
 * OnButtonClickedListener. Every button dismisses the dialog after its callback.
 */
public class CommonDialog extends AlertDialog {
    private OnButtonClickedListener listener;

    public CommonDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(R.string.txt_sure), (Message) null);
    }

    public CommonDialog(Context context, String title, String message, String leftText, String rightText) {
        this(context, title, message);
        setButton(BUTTON_NEGATIVE, leftText, (d, which) -> {
            if (listener != null) listener.onLeftButtonClicked();
        });
        setButton(BUTTON_POSITIVE, rightText, (d, which) -> {
            if (listener != null) listener.onRightButtonClicked();
        });
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
