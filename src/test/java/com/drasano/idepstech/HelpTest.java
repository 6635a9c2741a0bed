/*
 * Checks that the help screen, HelpActivity, opens with the right title and a one-page PDF from
 * each screen and button that leads to it. It also checks that the intent extra "to" and the UI
 * language together choose which PDF asset is opened and which title is shown. The second test
 * installs AssetRecorder as a shadow of AssetManager, so the asset name the PDF view opened can be
 * read back after each launch.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.widget.TextView;

import com.drasano.idepstech.btcam.HelpActivity;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.FileNotFoundException;

/** The help documents (PDF assets) open from every screen that offers them, in the UI language. */
public class HelpTest extends AppTestBase {

    @Test
    public void eachCallerOpensItsDocument() throws Exception {
        // Setting1Activity is launched directly with cameraSettings(), while SettingActivity and
        // RegisterActivity are reached from the home menu; home is the inherited home screen and
        // serves as the caller for the first two buttons.
        Activity settings1 = launch(Setting1Activity.class, cameraSettings());
        Activity settings = fromMenu(R.id.btn_setting, SettingActivity.class);
        Activity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        // The three arrays are parallel, and entry i pairs a caller, the view clicked on it and
        // the title expected on the help screen, so all three must keep the same length and order;
        // for example, i = 3 clicks tv_agreement on settings1 and expects txt_user_agreement.
        Activity[] callers = {home, home, settings1, settings1, settings, settings, register};
        int[] views = {R.id.btn_description_book, R.id.btn_privacy, R.id.tv_help, R.id.tv_agreement,
                R.id.layout_help, R.id.layout_agreement, R.id.tv_terms};
        int[] titles = {R.string.txt_product_instruction, R.string.txt_privacy_policy,
                R.string.txt_product_instruction, R.string.txt_user_agreement,
                R.string.txt_product_instruction, R.string.txt_user_agreement, R.string.txt_user_agreement};
        for (int i = 0; i < views.length; i++) {
            click(callers[i], views[i]);
            HelpActivity help = follow(callers[i], HelpActivity.class);
            // The label names the caller class and the index, so a failing assertion shows which
            // pair broke.
            String what = callers[i].getClass().getSimpleName() + " view " + i;
            assertEquals(what, app.getString(titles[i]), ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
            // Each bundled PDF is expected to have exactly one page, and a count of 1 also shows
            // that the document loaded at all.
            assertEquals(what, 1, ((PDFView) help.findViewById(R.id.pdfView)).getPageCount());
        }
    }

    @Test
    @Config(shadows = AssetRecorder.class)
    public void languagePicksTheAssetAndTitle() {
        // "to" 0, 1 and absent (the product instructions).
        Integer[] to = {0, 1, null};
        // Rows are indexed by language (0 for en, 1 for zh) and columns by the position in "to";
        // for example, l = 1 and i = 2 launches with no extra under zh and expects
        // leipan_product_cn.pdf.
        String[][] assets = {{"user_agreement_en.pdf", "private_privacy_en.pdf", "leipan_product_en.pdf"},
                {"user_agreement_ch.pdf", "private_privacy_ch.pdf", "leipan_product_cn.pdf"}};
        String[][] titles = {{"User agreement", "Privacy policy", "Product instructions"}, {"用户协议", "隐私政策", "产品说明"}};
        String[] languages = {"en", "zh"};
        for (int l = 0; l < 2; l++) {
            // Switches the resource qualifiers before each group of launches, so the activity
            // reads its title strings and chooses its asset in that language.
            RuntimeEnvironment.setQualifiers(languages[l]);
            for (int i = 0; i < 3; i++) {
                Intent intent = new Intent(app, HelpActivity.class);
                // For i = 2 the extra is left out entirely, which covers what the activity does
                // when "to" is absent.
                if (to[i] != null) intent.putExtra("to", to[i]);
                HelpActivity help = launch(HelpActivity.class, intent);
                // Compares against the last name passed to nativeOpenAsset while this launch was
                // loading its PDF.
                assertEquals(assets[l][i], AssetRecorder.asset);
                assertEquals(titles[l][i], ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
                assertEquals(assets[l][i], 1, ((PDFView) help.findViewById(R.id.pdfView)).getPageCount());
            }
        }
    }

    /** Records the asset the help screen's PDF view opens. */
    @Implements(AssetManager.class)
    public static class AssetRecorder extends ShadowArscAssetManager14 {
        /**
         * This field is static because the shadowed method is static, and each open overwrites it.
         */
        static String asset;

        @Implementation
        protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
            // Records the name, then delegates to ShadowArscAssetManager10's implementation so the
            // asset still opens and the PDF view receives its bytes.
            asset = name;
            return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
        }
    }
}
