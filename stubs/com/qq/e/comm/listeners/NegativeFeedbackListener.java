// Stand-in for the ad SDK (stubs/): not the vendor's code, only what AdManager calls.
package com.qq.e.comm.listeners;

public interface NegativeFeedbackListener {
    void onComplainSuccess();
}
