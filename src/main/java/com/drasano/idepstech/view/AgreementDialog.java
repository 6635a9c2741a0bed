/*
 * A modal AlertDialog whose two buttons both call the listener without a null check, so a listener
 * must be given.
 */
package com.drasano.idepstech.view;

import android.app.AlertDialog;
import android.content.Context;

import com.drasano.idepstech.R;

/** Summary of the user agreement and privacy policy; the user must agree or cancel. */
public class AgreementDialog extends AlertDialog {
    public AgreementDialog(Context context, OnResultListener listener) {
        super(context);
        setTitle(R.string.txt_agreement_title);
        setMessage(context.getString(R.string.txt_agreement_summary));
        // The back key and outside taps cannot close it, so the only ways out are the two buttons,
        // which AlertDialog dismisses after their callback.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(R.string.txt_agree_continue), (d, which) -> listener.onAgree());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.txt_cancel), (d, which) -> listener.onCancel());
    }

    public interface OnResultListener {
        void onAgree();

        void onCancel();
    }
}
