package com.you;

import android.content.Context;

/**
 * Stand-in for the third-party ad SDK's initialisation. There are no ads, so it does nothing.
 */
public class D {

    public static void init(Context context, String appKey, String channel) {
    }
}
