/*
 * Runs the start screen that shows whether the device is connected, its battery and remaining
 * time, and a side menu that opens the other screens. onCreate may first show the agreement
 * dialog, then binds the views, registers with the UdpReceiveParser singleton and draws the state
 * held in GlobalState.isDevConnected. Later connection and battery updates come through callbacks
 * and are moved onto the UI thread before any view is touched. A single click listener handles
 * every button by checking the view id. The parser registration made in onCreate is removed in
 * onDestroy.
 */
package com.sz.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.listeners.ScaleClickListener;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.GalleryActivity;
import com.drasano.idepstech.RegisterActivity;
import com.drasano.idepstech.SettingActivity;
import com.drasano.idepstech.btcam.CamActivity;
import com.drasano.idepstech.btcam.HelpActivity;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.AgreementDialog;
import com.drasano.idepstech.view.ProtocolNotAgreeDialog;
import com.drasano.idepstech.view.ToSystemWifiDialog;
import com.drasano.udp.UdpReceiveParser;
import com.sz.rieubcam.R;

public class ConnectActivity extends BaseActivity implements UdpReceiveParser.onParseResultListener {
    private ImageView imgWifiConnect;
    private TextView btnStart;
    private TextView tvConnectTip, tvHowConnect;
    private LinearLayout layoutBattery;
    private ConstraintLayout layoutLeftMenu;
    private ImageButton btnOpenMenu;
    private TextView btnGallery, btnDescriptionBook, btnPrivacy;
    private TextView tvRemainPower, tvRemainTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        // The agreement flag is stored in SPHelper, so the dialog appears only until the user
        // agrees once. Showing a dialog does not block, so the rest of onCreate runs while it is
        // open.
        if (!SPHelper.getInstance().isAgree()) {
            AgreementDialog agreementDialog = new AgreementDialog(this, new AgreementDialog.OnResultListener() {
                @Override
                public void onAgree() {
                    SPHelper.getInstance().setAgree(true);
                    // Permissions are requested only after the user agrees. When the user refuses,
                    // the flag is stored as false and the not-agree dialog is shown instead.
                    requestPermissions();
                }

                @Override
                public void onCancel() {
                    SPHelper.getInstance().setAgree(false);

                    ProtocolNotAgreeDialog protocolNotAgreeDialog = new ProtocolNotAgreeDialog(ConnectActivity.this);
                    protocolNotAgreeDialog.show();
                }
            });
            agreementDialog.show();


        }


        // The unqualified R here is com.sz.rieubcam.R, which supplies the layout and view ids. The
        // images, strings and some colours come from com.drasano.zsrc.R and are written with the
        // full name.
        imgWifiConnect = findViewById(R.id.img_wifi_connect);
        btnStart = findViewById(R.id.btn_connect_product);
        btnStart.setOnClickListener(scaleClickListener);
        tvConnectTip = findViewById(R.id.tv_connect_tip);
        tvHowConnect = findViewById(R.id.tv_how_connect);
        layoutBattery = findViewById(R.id.layout_battery);

        layoutLeftMenu = findViewById(R.id.layout_left_menu);
        btnOpenMenu = findViewById(R.id.btn_open_left_menu);
        btnOpenMenu.setOnClickListener(scaleClickListener);
        // A tap on the blank area beside the menu closes it, which pairs with btn_open_left_menu
        // opening it.
        findViewById(R.id.layout_blank).setOnClickListener(scaleClickListener);

        btnGallery = findViewById(R.id.btn_gallery);
        btnDescriptionBook = findViewById(R.id.btn_description_book);
        btnPrivacy = findViewById(R.id.btn_privacy);
        btnGallery.setOnClickListener(scaleClickListener);
        btnDescriptionBook.setOnClickListener(scaleClickListener);
        btnPrivacy.setOnClickListener(scaleClickListener);
        findViewById(R.id.btn_setting).setOnClickListener(scaleClickListener);
        findViewById(R.id.btn_register).setOnClickListener(scaleClickListener);

        tvRemainPower = findViewById(R.id.tv_remain_power);
        tvRemainTime = findViewById(R.id.tv_remain_time);

        // Registering adds this activity to a shared singleton. It must be matched by
        // removeCallback in onDestroy, or the parser would keep calling a destroyed activity.
        UdpReceiveParser.getInstance().addCallback(this);

        // Draws the current connection state right away, using the global flag, instead of waiting
        // for a callback to arrive.
        setConnectState(GlobalState.isDevConnected);
    }

    @Override
    public void onPermissionAgree() {
        super.onPermissionAgree();

        FileManager.getInstance().init();
    }

    @Override
    public void onDevConnectState(final boolean connect) {
        super.onDevConnectState(connect);
        DDLog.e("connect:" + connect);
        // The callback may arrive off the UI thread, so the view changes are posted with
        // runOnUiThread. That is why connect is declared final.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setConnectState(connect);
            }
        });
    }

    /**
     * Switches each status view between its two states. Connected shows the connected image, the
     * start label, a green tip and the battery row, and hides the how-to link. Disconnected
     * reverses all of these. The how-to link gets its click handler only in the disconnected
     * branch, so it is set again on each such call and replaces the previous one.
     */
    private void setConnectState(boolean connect) {
        if (connect) {
            imgWifiConnect.setImageResource(com.drasano.zsrc.R.mipmap.img_bg_wifi_connected);
            btnStart.setText(getString(com.drasano.zsrc.R.string.txt_to_start));
            tvHowConnect.setVisibility(View.GONE);

            tvConnectTip.setText(getString(com.drasano.zsrc.R.string.txt_already_connect_product));
            tvConnectTip.setTextColor(getResources().getColor(R.color.colorGreen));

            layoutBattery.setVisibility(View.VISIBLE);
        } else {
            imgWifiConnect.setImageResource(com.drasano.zsrc.R.mipmap.img_bg_wifi_disconnect);
            btnStart.setText(getString(com.drasano.zsrc.R.string.txt_connect_to_product));
            tvHowConnect.setVisibility(View.VISIBLE);

            tvConnectTip.setText(getString(com.drasano.zsrc.R.string.txt_phone_to_wifi));
            tvConnectTip.setTextColor(getResources().getColor(com.drasano.zsrc.R.color.color_full_black));
            tvHowConnect.setOnClickListener(new ScaleClickListener() {
                @Override
                public void click(View view) {
                    ToSystemWifiDialog dialog = new ToSystemWifiDialog(ConnectActivity.this);
                    dialog.show();
                }
            });

            layoutBattery.setVisibility(View.GONE);
        }
    }

    /**
     * Frame data is not used on this screen. The empty body only meets the listener interface.
     */
    @Override
    public void onJpegData(byte[] data, short len) {

    }

    @Override
    public void onBattery(final int battery, final int remainTime) {
        // The views are null-checked before use. For example, battery 80 and remainTime 45 show as
        // "80%" and "45min".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tvRemainPower != null) {
                    tvRemainPower.setText(battery + "%");
                }

                if (tvRemainTime != null) {
                    tvRemainTime.setText(remainTime + "min");
                }
            }
        });

    }

    @Override
    public void onLowPower() {

    }

    /**
     * One listener is shared by every clickable view, and the branch is chosen by view id.
     */
    private ScaleClickListener scaleClickListener = new ScaleClickListener() {
        @Override
        public void click(View view) {
            int id = view.getId();
            if (id == R.id.btn_connect_product) {
                // The start button reads the global flag when it is tapped, not the label it
                // shows. This keeps it correct even if a state update has not been drawn yet.
                if (GlobalState.isDevConnected) {
                    Intent intent = new Intent(ConnectActivity.this, CamActivity.class);
                    startActivity(intent);
                } else {
                    ToSystemWifiDialog dialog = new ToSystemWifiDialog(ConnectActivity.this);
                    dialog.show();
                }
            } else if (id == R.id.btn_open_left_menu) {
                layoutLeftMenu.setVisibility(View.VISIBLE);
            } else if (id == R.id.layout_blank) {
                layoutLeftMenu.setVisibility(View.GONE);
            } else if (id == R.id.btn_gallery) {
                Intent intent = new Intent(ConnectActivity.this, GalleryActivity.class);
                startActivity(intent);
            } else if (id == R.id.btn_description_book) {
                Intent intent = new Intent(ConnectActivity.this, HelpActivity.class);
                // The two HelpActivity launches differ only in this "to" extra: 2 for the
                // description book and 1 for privacy.
                intent.putExtra("to", 2);
                startActivity(intent);
            } else if (id == R.id.btn_privacy) {
                Intent intent = new Intent(ConnectActivity.this, HelpActivity.class);
                intent.putExtra("to", 1);
                startActivity(intent);
            } else if (id == R.id.btn_setting) {
                Intent intent = new Intent(ConnectActivity.this, SettingActivity.class);
                startActivity(intent);
            } else if (id == R.id.btn_register) {
                Intent intent = new Intent(ConnectActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the callback that was added in onCreate, so the parser no longer calls this
        // activity once it is destroyed.
        UdpReceiveParser.getInstance().removeCallback(this);
    }
}
