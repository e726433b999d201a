package com.evtelix.mobile.stream.ui;

import android.content.Context;

public class UiUtils {

    /**
     * Converts a size in dp to pixels for the display's density.
     */
    public static int dipToPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Runs the task on a new background thread, for work such as network writes that must stay off
     * the main thread.
     */
    public static void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
