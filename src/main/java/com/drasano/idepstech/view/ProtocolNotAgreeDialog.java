package com.drasano.idepstech.view;

import android.content.Context;

import com.drasano.idepstech.R;

/** Tells the user that the app cannot be used without agreeing to the agreement. */
public class ProtocolNotAgreeDialog extends CommonDialog {
    public ProtocolNotAgreeDialog(Context context) {
        super(context, context.getString(R.string.txt_tips), context.getString(R.string.txt_not_agree_exit));
    }
}
