/*
 * Shows one bundled PDF asset, picked by the "to" intent extra, with a matching title: 2 (also the
 * default when the extra is missing) gives the product instructions, 1 the privacy policy and 0
 * the user agreement. isCN picks between the Chinese and English file of each pair. On notch
 * screens the top bar is padded by the status bar height, and onDestroy recycles the PDF view.
 */
package com.drasano.idepstech.btcam;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ipotensic.baselib.utils.DDLog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;

import notchtools.geek.com.notchtools.NotchTools;

public class HelpActivity extends BaseActivity {

    private PDFView pdfView;
    private TextView tvTitle;
    /**
     * Replaced in onCreate by the intent extra, which falls back to 2 when absent, so this initial
     * 0 is never what loadPdf reads.
     */
    private int to = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        pdfView = findViewById(R.id.pdfView);

        RelativeLayout layoutTop = findViewById(R.id.layout_top);
        if (NotchTools.getFullScreenTools().isNotchScreen(getWindow())) {
            layoutTop.setPadding(0, NotchTools.getFullScreenTools().getStatusHeight(getWindow()),0,0);
        }

        to = getIntent().getIntExtra("to", 2);
        tvTitle = findViewById(R.id.tv_title);
        loadPdf();
    }

    private void loadPdf() {
        DDLog.w("laod pdf");
        String pdfPath = null;
        // A value other than 0, 1 or 2 leaves the title unchanged and pdfPath null.
        if (to == 2) {
            tvTitle.setText(getResources().getString(R.string.txt_product_instruction));
            pdfPath =   isCN()?"leipan_product_cn.pdf":"leipan_product_en.pdf";
        } else if (to == 1) {
            tvTitle.setText(getResources().getString(R.string.txt_privacy_policy));
            pdfPath = isCN()? "private_privacy_ch.pdf":"private_privacy_en.pdf";
        } else if (to == 0) {
            tvTitle.setText(getResources().getString(R.string.txt_user_agreement));
            pdfPath = isCN()? "user_agreement_ch.pdf":"user_agreement_en.pdf";
        }
        // Opens on the first page with no scroll handle, renders annotations and scales each page
        // to the view width; the page-change, load and error callbacks are empty.
        pdfView.fromAsset(pdfPath)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {

                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {

                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .scrollHandle(null)
                .spacing(10) // in dp
                .enableAnnotationRendering(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }



    /**
     * Returns the installed package's versionName, or an empty string if the package lookup throws
     * NameNotFoundException.
     */
    public String getVersion() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the PDF view's rendering resources as the activity is destroyed.
        pdfView.recycle();
    }
}
