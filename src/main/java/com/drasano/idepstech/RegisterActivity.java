/*
 * Collects an email, a password, a region and terms consent, checks them locally, and submits a
 * registration request. Focus listeners on the two fields show or hide inline error hints when
 * focus leaves a field, and clearFocus or viewBeClicked trigger that check. The region comes back
 * from CountryActivity, and consent comes from the checkbox toggle or from the terms page result.
 * The register button checks the region, then the credentials, then consent, and only then shows a
 * loading dialog and sends the request; the returned result code picks the toast.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.RegisterData;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.idepstech.btcam.HelpActivity;
import com.drasano.idepstech.listeners.ResultListener;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes tell apart the two answers handled in onActivityResult, so they must stay
     * distinct.
     */
    private final int REQUEST_CODE_TO_CHOOSE_COUNTRY = 100;
    private final int REQUEST_CODE_TO_TERM = 101;
    private ImageView cbTerms;
    private EditText edtUserName;
    private EditText edtPassword;
    private TextView tvUsernameErrorHint;
    private TextView tvPasswordErrorHint;
    private TextView tvChooseCountry;//选择国家地区
    private TextView tvTerm;//用户条款
    private TextView tvLogin;//登录
    private Button btnRegister;
    /**
     * -1 means no region has been chosen yet. The register button refuses to submit while it holds
     * this value, and a country result without a country_code extra leaves it at -1.
     */
    private int countryCode = -1;
    /**
     * Consent flag read by the register button. The checkbox toggles it, and the terms page result
     * overwrites it.
     */
    private boolean isTermAgree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setStateBarShow(true);
        cbTerms = findViewById(R.id.cb_terms);
        cbTerms.setOnClickListener(this);
        btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        tvUsernameErrorHint = findViewById(R.id.tv_username_error_hint);
        tvPasswordErrorHint = findViewById(R.id.tv_password_error_hint);
        edtUserName = findViewById(R.id.edt_username);
        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field, not on each keystroke. An
                // empty field hides the hint, so a field the user never filled shows no error.
                if (!hasFocus) {
                    String userName = edtUserName.getText().toString();
                    if (!TextUtils.isEmpty(userName) && !FormatUtil.isEmail(userName)) {
                        tvUsernameErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        tvUsernameErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        edtPassword = findViewById(R.id.edt_password);
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same rule as the username check, but using the password format test instead of
                // the email test.
                if (!hasFocus) {
                    String password = edtPassword.getText().toString();
                    if (!TextUtils.isEmpty(password) && !FormatUtil.isTruePassword(password)) {
                        tvPasswordErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        tvPasswordErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        tvChooseCountry = findViewById(R.id.tv_choose_country);
        tvChooseCountry.setOnClickListener(this);
        tvTerm = findViewById(R.id.tv_terms);
        tvTerm.setOnClickListener(this);
        tvLogin = findViewById(R.id.tv_to_login);
        tvLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_register) {
            // Checks run in a fixed order and stop at the first failure, so each tap shows at most
            // one warning toast.
            if (countryCode == -1) {//未选择注册地区
                MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_choose_region));
                return;
            }
            // Input is trimmed here before the final format check, so surrounding spaces do not
            // fail registration.
            String userName = edtUserName.getText().toString().trim();
            String password = edtPassword.getText().toString().trim();
            if (!FormatUtil.isEmail(userName) || !FormatUtil.isTruePassword(password)) {
                MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_account_or_password_error));
                return;
            }
            if (!isTermAgree) {
                MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_agreement_not_checked));
                return;
            }
            showLoadingDialog();
            // The region code is sent as its decimal string, so 44 becomes "44". The loading
            // dialog shown just before is dismissed in both callbacks.
            RequestClient.register(new RegisterData(userName, password, "", countryCode + "", "", "1").getJsonString(), new ResultListener(this) {
                @Override
                public void onResponseInMainThread(int requestCode, int result) {
                    dismissLoadingDialog();
                    // A result code other than 0, 1 or 2 only closes the loading dialog and shows
                    // no toast.
                    switch (result) {
                        case 0://邮箱验证失败
                            MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_email_verification_failed));
                            break;
                        case 1://注册成功
                            MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_register_success_pls_login));
                            break;
                        case 2://邮箱已被注册
                            MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_email_already_registered));
                            break;
                    }
                }

                @Override
                public void onFailed(int requestCode, Exception e) {
                    dismissLoadingDialog();
                    DDLog.i("注册错误:" + e.getMessage());
                    MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_register_failed));
                }
            });

        } else if (viewId == R.id.tv_choose_country) {
            // Focus is cleared before leaving so the focus listeners run their validation and the
            // hints are current on return.
            clearFocus();
            startActivityForResult(new Intent(this, CountryActivity.class), REQUEST_CODE_TO_CHOOSE_COUNTRY);
        } else if (viewId == R.id.tv_terms) {
            clearFocus();
            // The terms page is started for a result so that its isAgree extra can set the consent
            // state in onActivityResult.
            startActivityForResult(new Intent(this, HelpActivity.class).putExtra("to", 0), REQUEST_CODE_TO_TERM);
        } else if (viewId == R.id.tv_to_login) {
            clearFocus();
        } else if (viewId == R.id.cb_terms) {
            clearFocus();
            // Each tap flips consent and redraws the checkbox and the register button to match.
            isTermAgree = !isTermAgree;
            setCheckedUi(isTermAgree);
        }
    }

    private void clearFocus() {
        edtUserName.clearFocus();
        edtPassword.clearFocus();
    }

    /**
     * Receives touch coordinates. Clearing the focus of a field touched outside fires its focus
     * listener, and with it that field's validation.
     */
    @Override
    public void viewBeClicked(float x, float y) {
        if (isClickedOutSide(edtUserName, x, y)) {
            edtUserName.clearFocus();
        }
        if (isClickedOutSide(edtPassword, x, y)) {
            edtPassword.clearFocus();
        }
    }


    /**
     * The button background only signals consent. The button stays clickable, and the isTermAgree
     * check in onClick is what blocks submission.
     */
    public void setCheckedUi(boolean isChecked) {
        cbTerms.setImageResource(isChecked ? R.mipmap.img_term_checked : R.mipmap.img_term_uncheck);
        btnRegister.setBackgroundResource(isChecked ? R.drawable.bg_corner_solid_gradual : R.drawable.bg_corner_solid_gray);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TO_CHOOSE_COUNTRY:
                if (resultCode == Activity.RESULT_OK) {
                    // The -1 default keeps the region unchosen when the extra is absent. The label
                    // changes only when a name is returned.
                    countryCode = data.getIntExtra("country_code", -1);
                    String countryName = data.getStringExtra("country_name");
                    if (countryName != null) {
                        tvChooseCountry.setText(countryName);
                    }
                }
                break;
            case REQUEST_CODE_TO_TERM:
                if (resultCode == Activity.RESULT_OK) {
                    // The terms page result replaces the consent state rather than toggling it,
                    // and a missing extra counts as not agreed.
                    isTermAgree = data.getBooleanExtra("isAgree", false);
                    setCheckedUi(isTermAgree);
                }
                break;
        }
    }
}
