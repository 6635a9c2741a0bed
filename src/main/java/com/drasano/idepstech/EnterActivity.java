package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sz.app.ConnectActivity;

public class EnterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter);
        // The button opens ConnectActivity. This screen is not finished, so it stays beneath the
        // preview in the back stack.
        findViewById(R.id.btn_enter_device).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(),ConnectActivity.class));
            }
        });
    }
}
