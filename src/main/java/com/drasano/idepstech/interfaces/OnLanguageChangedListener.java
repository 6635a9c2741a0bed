/*
 * Called by MultiLanguageUtil.changeLanguage after the new locale has been applied.
 */
package com.drasano.idepstech.interfaces;

public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
