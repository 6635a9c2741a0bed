/*
 * Exercises RegisterActivity, which is reached from the home menu, against AccountServer. The
 * tests cover the field hints shown on losing focus, the result from the country chooser, the
 * terms tick, and the order of checks before anything is sent. They also cover the server's
 * answers shown as toasts, closing the loading dialog when the server can't be reached, and the
 * two-press back exit. formatRules tests FormatUtil's email and password rules directly. The
 * static helpers at the end type into fields, fill them, press register and pick a country for the
 * tests above.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.btcam.HelpActivity;
import com.ipotensic.baselib.utils.FormatUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/** The register screen, from the home menu, against the account stand-in. */
public class RegisterTest extends AppTestBase {
    /**
     * This password passes FormatUtil.isTruePassword, as formatRules confirms.
     */
    static final String PASSWORD = "abc123";

    @Test
    public void leavingAFieldShowsItsFormatHint() {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        EditText email = register.findViewById(R.id.edt_username);
        EditText password = register.findViewById(R.id.edt_password);
        View emailHint = register.findViewById(R.id.tv_username_error_hint);
        View passwordHint = register.findViewById(R.id.tv_password_error_hint);
        // The arrays are parallel, and shown[i] is the expected visibility of both hints: bad
        // values at 0 and 2 give true, good values at 1 give false, and empty fields at 3 give
        // false, so an empty field shows no hint.
        String[] emails = {"user@mail", "user@mail.com", "user mail.com", ""};
        String[] passwords = {"abc12", PASSWORD, "123456", ""};
        boolean[] shown = {true, false, true, false};
        for (int i = 0; i < shown.length; i++) {
            // type moves focus to the other field, and losing focus is what runs the hint check.
            type(email, emails[i], password);
            assertEquals(emails[i], shown[i], emailHint.getVisibility() == View.VISIBLE);
            type(password, passwords[i], email);
            assertEquals(passwords[i], shown[i], passwordHint.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void chosenCountryShowsAndIsKept() {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        // Position 3 in the country list is Germany, and the returned name is read from the list
        // itself.
        assertEquals("Germany", chooseCountry(register, 3));
        assertEquals("Germany", ((TextView) register.findViewById(R.id.tv_choose_country)).getText().toString());
        // With the region kept, register goes on to the next check.
        click(register, R.id.btn_register);
        // The fields are still empty, so register fails on the format check, which shows the
        // region check already passed.
        assertEquals(register.getString(R.string.txt_account_or_password_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsTickToggleAndOpenTheAgreement() {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        ImageView tick = register.findViewById(R.id.cb_terms);
        View button = register.findViewById(R.id.btn_register);
        // The first click ticks the box and the second unticks it, and each state changes both the
        // tick image and the register button background.
        for (boolean checked : new boolean[]{true, false}) {
            click(register, R.id.cb_terms);
            assertEquals(checked ? R.mipmap.img_term_checked : R.mipmap.img_term_uncheck,
                    shadowOf(tick.getDrawable()).getCreatedFromResId());
            assertEquals(checked ? R.drawable.bg_corner_solid_gradual : R.drawable.bg_corner_solid_gray,
                    shadowOf(button.getBackground()).getCreatedFromResId());
        }
        click(register, R.id.tv_terms);
        HelpActivity terms = follow(register, HelpActivity.class);
        assertEquals(register.getString(R.string.txt_user_agreement),
                ((TextView) terms.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void registerChecksRegionThenFormatThenTerms() {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        fill(register, "user@mail.com", PASSWORD);
        // The email and password are valid but no region is chosen, so the region is checked
        // first.
        assertToastOnRegister(register, R.string.txt_choose_region);
        chooseCountry(register, 0);
        fill(register, "user@mail", PASSWORD);
        assertToastOnRegister(register, R.string.txt_account_or_password_error);
        // "abcdef" is long enough but has no digit, so it fails the password format.
        fill(register, "user@mail.com", "abcdef");
        assertToastOnRegister(register, R.string.txt_account_or_password_error);
        // An email with leading and trailing spaces passes the format check here and reaches the
        // terms check.
        fill(register, " user@mail.com ", PASSWORD);
        assertToastOnRegister(register, R.string.txt_agreement_not_checked);
        // None of the failed checks may leave a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registerShowsTheServersAnswer() throws Exception {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        chooseCountry(register, 1);
        click(register, R.id.cb_terms);
        // System.nanoTime makes the email new to AccountServer on every run, so the first answer
        // is a successful registration.
        String email = "user" + System.nanoTime() + "@mail.com";
        // A new email, the same again, one the server cannot verify (the app's format passes it).
        String[] emails = {email, email, "user" + System.nanoTime() + "@mail.c0m"};
        int[] answers = {R.string.txt_register_success_pls_login, R.string.txt_email_already_registered,
                R.string.txt_email_verification_failed};
        for (int i = 0; i < emails.length; i++) {
            fill(register, emails[i], PASSWORD);
            Dialog loading = pressRegister(register);
            String expected = register.getString(answers[i]);
            // The answer arrives asynchronously, so the test waits for its toast and then checks
            // that the loading dialog was closed.
            waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void unreachableServerDismissesTheDialog() throws Exception {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        chooseCountry(register, 2);
        click(register, R.id.cb_terms);
        fill(register, "user" + System.nanoTime() + "@mail.com", PASSWORD);
        // AccountServer is stopped before register is pressed, so the request fails, and the
        // loading dialog must still close.
        AccountServer.stop();
        try {
            Dialog loading = pressRegister(register);
            waitFor("the dialog to close", () -> !loading.isShowing());
        } finally {
            // The server is restarted on the port taken from the server.url system property, so
            // later tests reach it at the same address.
            AccountServer.start(java.net.URI.create(System.getProperty("server.url")).getPort());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        RegisterActivity register = fromMenu(R.id.btn_register, RegisterActivity.class);
        register.onBackPressed();
        assertEquals(register.getString(R.string.txt_press_again_to_exit_app), ShadowToast.getTextOfLatestToast());
        // The app times the presses by the wall clock: a press after 2 s only warns again.
        Thread.sleep(2050);
        register.onBackPressed();
        // This press came after the 2 s window, so it only warns again.
        assertFalse(register.isFinishing());
        register.onBackPressed();
        // This press falls within 2 s of the previous one, so the screen finishes.
        assertTrue(register.isFinishing());
    }

    @Test
    public void formatRules() {
        // The expected email rules accept dots, plus tags, hyphens and underscores in the local
        // part, and reject a missing dot in the domain, an empty part, spaces, a trailing dot, a
        // double @ and an underscore in the domain.
        String[] emails = {"a@b.co", "first.last+tag@mail-1.example.com", "a_b@c.d"};
        String[] notEmails = {"", "a@b", "@b.com", "a@.com", "a b@c.com", "a@b.com.", "a@@b.com", "a@b_c.com"};
        for (String e : emails) assertTrue(e, FormatUtil.isEmail(e));
        for (String e : notEmails) assertFalse(e, FormatUtil.isEmail(e));
        // The expected password rules need 6 to 16 letters and digits with both kinds present:
        // "abc12" has 5 and "1a3i4a0l7c8i8c7f4" has 17, so both fail, and symbols or spaces also
        // fail.
        String[] passwords = {"abc123", "1a5u1x4j1l0v4f6v", "A1B2C3"};
        String[] notPasswords = {"", "abc12", "1a3i4a0l7c8i8c7f4", "abcdef", "123456", "abc12!", "abc 123"};
        for (String p : passwords) assertTrue(p, FormatUtil.isTruePassword(p));
        for (String p : notPasswords) assertFalse(p, FormatUtil.isTruePassword(p));
    }

    /** Types text into the field, then moves to the next one (the field loses focus). */
    static void type(EditText field, String text, EditText next) {
        // The field is focused before the text is set and then focus moves on, so the field loses
        // focus afterwards, which is the event that shows or hides its hint.
        field.requestFocus();
        field.setText(text);
        next.requestFocus();
    }

    static void fill(Activity register, String email, String password) {
        ((EditText) register.findViewById(R.id.edt_username)).setText(email);
        ((EditText) register.findViewById(R.id.edt_password)).setText(password);
    }

    static void assertToastOnRegister(Activity register, int text) {
        click(register, R.id.btn_register);
        assertEquals(register.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Presses register and returns its loading dialog, checked showing before the answer is handled. */
    static Dialog pressRegister(Activity register) {
        // The button is clicked directly and the dialog is read straight away, so the showing
        // check happens before any answer from the server is handled.
        register.findViewById(R.id.btn_register).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        return loading;
    }

    /** Picks the country at position in the chooser and hands its result back; returns its name. */
    static String chooseCountry(Activity register, int position) {
        click(register, R.id.tv_choose_country);
        // The startActivityForResult request is kept so its result can be handed back to register
        // below.
        Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
        CountryActivity country = follow(register, CountryActivity.class);
        ListView list = country.findViewById(R.id.list_country);
        // The click passes a null view and uses the position as the row id, and the chooser must
        // finish itself in response.
        list.performItemClick(null, position, position);
        assertTrue(country.isFinishing());
        // The chooser's result code and intent are delivered to register by hand, so register
        // receives the chosen country.
        shadowOf(register).receiveResult(request, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        return (String) list.getItemAtPosition(position);
    }
}
