package com.drasano.idepstech.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.drasano.idepstech.R;
import com.ipotensic.baselib.utils.CommonUtil;

/** The steps to join the camera's wifi and a button to the system wifi settings. */
public class ToSystemWifiDialog extends Dialog {
    public ToSystemWifiDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_to_system_wifi);
        findViewById(R.id.btn_dialog_back).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_to_wifi_setting).setOnClickListener(v -> {
            CommonUtil.toSystemWifiSetting(context);
            dismiss();
        });
    }
}
