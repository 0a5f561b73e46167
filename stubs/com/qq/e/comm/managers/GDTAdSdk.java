// Stand-in for the ad SDK (stubs/): not the vendor's code, only what AdManager calls.
package com.qq.e.comm.managers;

import android.content.Context;

/**
 * Lacks the real SDK's start method.
 */
public class GDTAdSdk {
    // The stand-in needs no setup: its ads come from no server.
    public static void initWithoutStart(Context context, String mediaId) {
    }
}
