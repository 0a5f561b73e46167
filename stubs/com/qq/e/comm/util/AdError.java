// Stand-in for the ad SDK (stubs/): not the vendor's code, only what AdManager calls.
package com.qq.e.comm.util;

/** The reason an ad failed; the stand-in's blank ad never fails. */
public class AdError {
}
