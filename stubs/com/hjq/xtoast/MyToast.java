// Stand-in for the XToast library's warning toast, which no registry here serves: a plain Toast.
package com.hjq.xtoast;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void showWarn(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
