package com.drasano.idepstech.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;

import com.drasano.idepstech.R;
import com.ipotensic.baselib.utils.CommonUtil;

/** Asks the user to join the camera's wifi first, with a button to the system wifi settings. */
public class ToWifiSettingDialog extends AlertDialog {
    public ToWifiSettingDialog(Context context) {
        super(context);
        setTitle(R.string.txt_tips);
        setMessage(context.getString(R.string.txt_join_camera_wifi_first));
        setButton(BUTTON_POSITIVE, context.getString(R.string.txt_jump_to_wifi_setting),
                (d, which) -> CommonUtil.toSystemWifiSetting(context));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.txt_cancel), (Message) null);
    }
}
