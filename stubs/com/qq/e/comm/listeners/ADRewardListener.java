// Stand-in for the ad SDK (stubs/): not the vendor's code, only what AdManager calls.
package com.qq.e.comm.listeners;

import java.util.Map;

public interface ADRewardListener {
    void onReward(Map<String, Object> map);
}
