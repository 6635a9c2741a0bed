/*
 * Settings screen built from clickable rows for resolution, wifi, agreement and help, plus a back
 * button. The resolution row shows only when a USB device is attached and lets the user pick one
 * of its supported sizes. The wifi row opens the system wifi settings and is hidden while the
 * device reports connected. The agreement and help rows open HelpActivity pages.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.CommonUtil;
import com.drasano.idepstech.btcam.HelpActivity;
import com.drasano.idepstech.view.SelectorDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout layoutResolution;
    private RelativeLayout layoutWifi;
    private RelativeLayout layoutAgreement;
    private RelativeLayout layoutHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_setting);
        layoutResolution = findViewById(R.id.layout_resolution);
        layoutWifi = findViewById(R.id.layout_wifi);
        layoutAgreement = findViewById(R.id.layout_agreement);
        layoutHelp = findViewById(R.id.layout_help);
        layoutResolution.setOnClickListener(this);
        layoutWifi.setOnClickListener(this);
        layoutAgreement.setOnClickListener(this);
        layoutHelp.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        //usb模式下显示分辨率
        if (GlobalState.isUsbDeviceAttached()) {
            layoutResolution.setVisibility(View.VISIBLE);
        } else {
            layoutResolution.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDevConnectState(boolean isConnected) {
        super.onDevConnectState(isConnected);
        // Connection changes arrive through BaseActivity. The wifi row hides while a device is
        // connected and returns when it disconnects.
        layoutWifi.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.layout_resolution) {
            // The row shows only with a USB device, so its config is set here.
            final List<Size> sizes = GlobalState.usbDeviceConfig.getSupportSizes();
            List<String> names = new ArrayList<>();
            for (Size size : sizes) {
                names.add(size.width + "x" + size.height);
            }
            // Preselects the current size by its list position. If that size is not in the list,
            // indexOf gives -1.
            final SelectorDialog dialog = new SelectorDialog(this, names, sizes.indexOf(GlobalState.usbDeviceConfig.getCurSize()));
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // The selected index is applied to sizes directly, which works because names
                    // was built from sizes in the same order.
                    GlobalState.usbDeviceConfig.setCurSize(sizes.get(dialog.getSelectId()));
                }
            });
        } else if (viewId == R.id.layout_wifi) {
            // The system wifi settings open only while no wifi connection is recorded; otherwise
            // the tap does nothing.
            if (!GlobalState.isWifiConnected) {
                CommonUtil.toSystemWifiSetting(this);
            }
        } else if (viewId == R.id.layout_agreement) {
            startActivity(new Intent(this, HelpActivity.class).putExtra("to", 0));
        } else if (viewId == R.id.layout_help) {
            startActivity(new Intent(this, HelpActivity.class).putExtra("to", 2));
        } else if (viewId == R.id.btn_back) {
            finish();
        }
    }
}
