package com.you;

import android.content.Context;

/**
 * Stand-in for the third-party ad SDK's exit ad. There are no ads, so it does nothing.
 */
public class Config {

    public static void open(Context context, int type) {
    }
}
