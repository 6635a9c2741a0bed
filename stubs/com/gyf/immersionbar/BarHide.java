// Stand-in for ImmersionBar's BarHide, which can't be used here (its AAR needs androidx.fragment).
package com.gyf.immersionbar;

public enum BarHide {
    /** Hides the status and navigation bars. */
    FLAG_HIDE_BAR,
    /** Shows the status bar. */
    FLAG_SHOW_BAR,
    /** Hides the status bar only. */
    FLAG_HIDE_STATUS_BAR
}
