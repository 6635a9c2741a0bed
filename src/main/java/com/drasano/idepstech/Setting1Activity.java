/*
 * Settings screen whose content follows the connection state in GlobalState. With a USB device it
 * lists that device's sizes and hides the wifi row. With wifi it lists the wifi resolutions and
 * offers a panel for changing the wifi name and password. Otherwise it only leads to wifi setup.
 * Requests for channel, resolution and credentials go through RequestClient and update GlobalState
 * only on a zero result. The activity registers with DeviceInfoManager in onCreate and unregisters
 * in onDestroy, and isChangeUI decides whether back closes the credentials panel or the screen.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnWifiResponseListener;
import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.JsonParser;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.btcam.HelpActivity;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 设置界面
 */
public class Setting1Activity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {
    private TextView tvResolution;//分辨率
    private TextView tvLanguage;//语言
    private TextView tvWifiConnect;//wifi连接
    /**
     * Language names shown in the selector. The current language label is matched against this
     * list by indexOf.
     */
    private List<String> languages = MultiLanguageUtil.getSupportLanguages();
    /**
     * Stays null when neither a USB config nor a wifi resolution list is available, and then
     * tapping the resolution row does nothing. For USB it is built in the same order as
     * getSupportSizes, so a list index doubles as a size index.
     */
    private List<String> resolutions;//分辨率列表
    private TextView tvHelp;//帮助和支持

    private EditText editWifiName;//wifi名称编辑框
    private EditText editPassword;//wifi密码编辑框
    private TableRow trChannel;//切换信道
    private TableRow trWifiConnect;//wifi连接
    private TextView tvTitle;//设置界面
    private TextView tvSwitchChannel;//切换信道
    private TextView tvWifiSetting;//wifi连接
    private TextView tvAgreement;//usb下的协议
    private Button btnReset;//修改密码重置按钮
    private TableLayout layoutChangeWifi;//wifi 设置面板
    private TableLayout layoutMain;//底部主面板
    /**
     * True while the wifi name and password panel replaces the main panel. toBack reads it.
     */
    private boolean isChangeUI = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_setting);
        // initView must run first because initData writes into the views that initView looks up.
        initView();
        initData();
        // Registered after the views exist, since onGetInfo changes row visibility. It is removed
        // again in onDestroy.
        DeviceInfoManager.getInstance().addCallback(this);
    }

    private void initView() {
        tvWifiSetting = findViewById(R.id.tv_wifi_set_title);
        tvTitle = findViewById(R.id.tv_title);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        editWifiName = findViewById(R.id.edit_set_wifi_name);
        editPassword = findViewById(R.id.edit_set_wifi_password);
        trChannel = findViewById(R.id.view_channel_switch);
        // Stays hidden until onGetInfo reports device info for a model other than WMS010.
        trChannel.setVisibility(View.GONE);
        trWifiConnect = findViewById(R.id.tb_wifi_connect);
        tvSwitchChannel = findViewById(R.id.tv_switch_channel);
        tvSwitchChannel.setOnClickListener(this);
        layoutChangeWifi = findViewById(R.id.table_change_wifi);
        layoutMain = findViewById(R.id.table_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        tvHelp = findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        // Help and support is not offered on the Eutto flavor.
        if (FlavorUtils.isEutto()) {
            tvHelp.setVisibility(View.GONE);
        }
        tvResolution = findViewById(R.id.tv_resolution);
        tvLanguage = findViewById(R.id.tv_language);
        tvWifiConnect = findViewById(R.id.tv_wifi_connect);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        tvResolution.setOnClickListener(this);
        tvLanguage.setOnClickListener(this);
        tvWifiConnect.setOnClickListener(this);
        String language = MultiLanguageUtil.getCurLanguage(this);
        tvLanguage.setText(language);
    }

    private void initData() {
        // USB is checked first, so an attached USB device wins even if wifi is also marked
        // connected.
        if (GlobalState.isUsbDeviceAttached()) {//usb连接状态下 隐藏wifi连接模块
            trWifiConnect.setVisibility(View.GONE);
            //显示分辨率等
            if (GlobalState.usbDeviceConfig != null) {
                // Each size becomes a width-x-height label, so 1280 by 720 gives "1280x720". The
                // current size is labelled the same way so the dialog can find it in the list.
                int count = GlobalState.usbDeviceConfig.getSupportSizes().size();
                resolutions = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Size size = GlobalState.usbDeviceConfig.getSupportSizes().get(i);
                    resolutions.add(size.width + "x" + size.height);
                }
                Size curSize = GlobalState.usbDeviceConfig.getCurSize();
                tvResolution.setText(curSize.width + "x" + curSize.height);
            }
        } else if (GlobalState.isWifiConnected) {//wifi连接
            tvWifiConnect.setText(this.getResources().getString(R.string.txt_change_password));
            trWifiConnect.setVisibility(View.VISIBLE);
            if (GlobalState.wifiDeviceConfig != null) {
                if (GlobalState.wifiDeviceConfig.wifiSupportResolutionList != null) {
                    // The wifi list is assigned directly rather than copied, so its order matches
                    // the index stored in curWifiResolutionIndex.
                    resolutions = GlobalState.wifiDeviceConfig.wifiSupportResolutionList;
                    if (GlobalState.wifiDeviceConfig.curWifiResolution != null) {
                        tvResolution.setText(GlobalState.wifiDeviceConfig.curWifiResolution);
                    }
                }
            }
            tvWifiSetting.setText(this.getResources().getString(R.string.txt_wifi_setting));
            tvWifiConnect.setText(this.getResources().getString(R.string.txt_one_key_reset));
        } else {
            tvWifiSetting.setText(this.getResources().getString(R.string.txt_wifi_connect));
        }
    }

    @Override
    public void onBackPressed() {
        toBack();
    }

    private void returnToCameraActivity() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_return) {
            toBack();
        } else if (viewId == R.id.tv_switch_channel) {
            if (GlobalState.wifiDeviceConfig != null) {
                int channel;
                // The channel moves by 5 in either direction. Below 7 it goes up, so 3 becomes 8;
                // at 7 or above it goes down, so 9 becomes 4.
                if (GlobalState.wifiDeviceConfig.curChannel < 7) {
                    channel = GlobalState.wifiDeviceConfig.curChannel + 5;
                } else {
                    channel = GlobalState.wifiDeviceConfig.curChannel - 5;
                }
                RequestClient.setChannel(2, channel, new CallBackUtil() {
                    @Override
                    public Object onParseResponse(int requestCode, Call call, Response response) {
                        try {
                            String result = response.body().string();
                            // GlobalState is updated only on result code 0. Other codes and
                            // exceptions leave the stored channel unchanged and show nothing.
                            if (result != null && JsonParser.getResultCode(result) == 0) {
                                GlobalState.wifiDeviceConfig.curChannel = channel;
                                // The confirmation dialog is posted with runOnUiThread so that it
                                // is shown on the main thread.
                                Setting1Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new CommonDialog(Setting1Activity.this, getString(R.string.txt_tips), getString(R.string.txt_setting_channel_success)).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(int requestCode, Object response) {

                    }
                });
            }
        } else if (viewId == R.id.tv_resolution) {
            if (resolutions != null && resolutions.size() > 0) {
                String curResolution = tvResolution.getText().toString();
                // Preselects the row that matches the current label and falls back to the first
                // row. For example, the label "1280x720" in ["640x480", "1280x720"] selects index
                // 1.
                int dialogSelectId = 0;
                if (resolutions.contains(curResolution)) {
                    dialogSelectId = resolutions.indexOf(curResolution);
                }
                //弹出分辨率列表
                SelectorDialog selectDialog = new SelectorDialog(this, resolutions, dialogSelectId);
                selectDialog.show();
                selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Both the index and the name are read after the dialog closes, because
                        // this listener runs on every dismissal.
                        int selectId = selectDialog.getSelectId();
                        String resolution = selectDialog.getItemName();
                        DDLog.i("select :" + selectId + "," + resolution);
                        // As in initData, an attached USB camera takes precedence over a wifi
                        // config.
                        if (!GlobalState.isUsbDeviceAttached() && GlobalState.wifiDeviceConfig != null) {
                            // Picking the resolution that is already active sends no request.
                            if (resolution.equals(GlobalState.wifiDeviceConfig.curWifiResolution))
                                return;
                            // The label changes before the request. The config is updated only on
                            // result code 0, and the answer or a failure sets the label back to it.
                            tvResolution.setText(resolution);
                            // Kept as a local reference so the callbacks read the same config
                            // object that the request was made for.
                            WifiDeviceConfig config = GlobalState.wifiDeviceConfig;
                            if (GlobalState.isWifiConnected) {//wifi模式下 设置分辨率
                                RequestClient.setResolution(1, resolution, new CallBackUtil() {
                                    @Override
                                    public Object onParseResponse(int requestCode, Call call, Response response) {
                                        try {
                                            String result = response.body().string();
                                            if (result != null && JsonParser.getResultCode(result) == 0) {
                                                DDLog.i("设置分辨率成功");
                                                // Both the name and the index are stored. The index
                                                // matches because resolutions is the wifi list
                                                // itself.
                                                GlobalState.wifiDeviceConfig.setCurWifiResolution(resolution);
                                                GlobalState.wifiDeviceConfig.curWifiResolutionIndex = selectId;
                                            }
                                        } catch (Exception e) {
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onFailure(int requestCode, Call call, Exception e) {
                                        tvResolution.setText(config.curWifiResolution);
                                    }

                                    @Override
                                    public void onResponse(int requestCode, Object response) {
                                        tvResolution.setText(config.curWifiResolution);
                                    }
                                });
                            }
                        } else {
                            if (GlobalState.isUsbDeviceAttached()) {
                                // selectId indexes getSupportSizes directly, which works because
                                // the labels were built in that same order.
                                Size size = GlobalState.usbDeviceConfig.getSupportSizes().get(selectId);
                                GlobalState.usbDeviceConfig.setCurSize(size);
                                tvResolution.setText(resolution);
                                DDLog.i("设置当前size:" + GlobalState.usbDeviceConfig.getCurSize().toString());
                            }
                        }
                    }
                });
            }

        } else if (viewId == R.id.tv_language) {//切换语言
            // If the current language is not in the list, indexOf passes -1 as the preselection.
            SelectorDialog selectorDialog = new SelectorDialog(this, languages, languages.indexOf(MultiLanguageUtil.getCurLanguage(this)));
            selectorDialog.show();
            selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    selectorDialog.getSelectId();
                    String language = selectorDialog.getItemName();
                    // Applied on every dismissal, including when the same language is picked
                    // again.
                    MultiLanguageUtil.changeLanguage(Setting1Activity.this, language);
                    tvLanguage.setText(language);
                }
            });
        } else if (viewId == R.id.tv_wifi_connect) {//wifi连接状态下说明是一键复位 否则去手机设置界面
            if (GlobalState.isWifiConnected) {//wifi连接状态下
                // With wifi connected, this row opens the in-screen name and password panel;
                // otherwise ToWifiSettingDialog is shown.
                setChangeWifiUI(true);
            } else {
                ToWifiSettingDialog toWifiSettingDialog = new ToWifiSettingDialog(this);
                toWifiSettingDialog.show();
            }
        } else if (viewId == R.id.tv_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            // Page selector for HelpActivity: 2 here for help and 0 for the agreement, the same 0
            // that RegisterActivity passes for its terms page.
            intent.putExtra("to", 2);
            startActivity(intent);
        } else if (viewId == R.id.tv_agreement) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("to", 0);
            startActivity(intent);
        } else if (viewId == R.id.btn_reset) {//修改密码重置
            String wifiName = editWifiName.getText().toString().trim();
            String password = editPassword.getText().toString().trim();
            // The name must be 4 to 24 characters after trimming, so "Cam" (3 characters) is
            // rejected. The password must be exactly 8 characters. Each failure shows its own tips
            // dialog and sends nothing.
            if (TextUtils.isEmpty(wifiName) || wifiName.length() < 4 || wifiName.length() > 24) {
                new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_name_error)).show();
                return;
            }
            if (TextUtils.isEmpty(password) || password.length() != 8) {
                new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_password_format_error)).show();
                return;
            }
            // The loading dialog is closed by the request's onResponse or onFailure.
            showLoadingDialog();
            changeUsernameAndPassword(wifiName, password);
        }
    }

    /**
     * Back first closes the credentials panel and leaves the screen only from the main panel. Both
     * the return button and the system back key route here.
     */
    private void toBack() {
        if (isChangeUI) {
            setChangeWifiUI(false);
        } else {
            returnToCameraActivity();
        }
    }

    /**
     * Swaps the main and credentials panels and the title, and records the state in the field so
     * toBack and later calls see it.
     */
    private void setChangeWifiUI(boolean isChangeUI) {
        layoutMain.setVisibility(isChangeUI ? View.GONE : View.VISIBLE);
        layoutChangeWifi.setVisibility(isChangeUI ? View.VISIBLE : View.GONE);
        // Help stays hidden on the Eutto flavor even when the panel closes, which keeps the rule
        // from initView.
        tvHelp.setVisibility(isChangeUI || FlavorUtils.isEutto() ? View.GONE : View.VISIBLE);
        tvAgreement.setVisibility(isChangeUI ? View.GONE : View.VISIBLE);
        this.isChangeUI = isChangeUI;
        tvTitle.setText(getString(isChangeUI ? R.string.txt_change_wifi_name_password : R.string.txt_related_setting));
    }

    private void changeUsernameAndPassword(String wifiName, String password) {
        RequestClient.setWifiNameAndPassword(1001, wifiName, password, new CallBackUtil<Integer>() {
            @Override
            public Integer onParseResponse(int requestCode, Call call, Response response) {
                // -1 stands for a response that could not be read or parsed, and it is passed to
                // onResponse as the result.
                int result = -1;
                try {
                    String json = response.body().string();
                    result = JsonParser.getIntValue(json, "result");
                    DDLog.i("result:" + json);
                } catch (Exception e) {
                    DDLog.e("设置密码错误:" + e.getMessage());
                }
                return result;
            }

            @Override
            public void onResponse(int requestCode, Integer result) {
                dismissLoadingDialog();
                // Only result 0 shows success and closes the panel. Any other result, including
                // -1, just closes the loading dialog.
                if (result == 0) {
                    MyToast.showWarn(Setting1Activity.this, getResources().getString(R.string.txt_password_change_success));
                    toBack();
                }
            }

            @Override
            public void onFailure(int requestCode, Call call, Exception e) {
                dismissLoadingDialog();
                MyToast.showWarn(Setting1Activity.this, getResources().getString(R.string.txt_password_change_failed));
            }
        });
    }

    @Override
    public void onGetInfo(WifiDeviceConfig info) {
        if (info != null) {
            if (GlobalState.isWMS010()) {//wms010 隐藏切换信道
                trChannel.setVisibility(View.GONE);
                trWifiConnect.setVisibility(View.GONE);
            } else {
                trChannel.setVisibility(View.VISIBLE);
                trWifiConnect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addCallback in onCreate so the manager stops calling back into this finished
        // activity.
        DeviceInfoManager.getInstance().removeCallback(this);
    }
}
