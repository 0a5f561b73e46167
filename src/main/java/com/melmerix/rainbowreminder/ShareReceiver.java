/*
 * Hands the caller a shared image's URI string, once per share. A URI pushed through pushShareUri
 * is returned first and then cleared. Otherwise the activity's launching SEND intent is read at
 * most once, which sIntentConsumed tracks until the next push resets it. readContentUriToBytes
 * loads a URI's full content into memory. All state is static and shared by every caller in the
 * process.
 */
package com.melmerix.rainbowreminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ShareReceiver {

    // Java 层缓存的分享 URI（只用 String + 静态变量）
    private static String sLastSharedUri = "";
    // 去重：标记 getIntent() 中的 SEND Intent 是否已消费过
    // getIntent() 会反复返回同一个 Intent，需要此标志避免重复消费
    private static boolean sIntentConsumed = false;

    // 推送新的分享 URI，并允许再次消费
    public static void pushShareUri(Uri uri) {
        if (uri != null) {
            sLastSharedUri = uri.toString();
            sIntentConsumed = false;
        }
    }

    // 取出分享图片的 URI 字符串，没有时返回空字符串
    // 去重逻辑：优先从缓存变量取值后清空；
    //   否则只在 getIntent() 有 SEND 图片 Intent 且未消费过时才取值。
    public static String getSharedImageUriString(Activity activity) {
        try {
            if (!sLastSharedUri.isEmpty()) {
                String result = sLastSharedUri;
                sLastSharedUri = "";
                return result;
            }
            Intent intent = activity.getIntent();
            // Checked before the action, so after one consumption every call returns "" until
            // pushShareUri runs, even if the intent has changed.
            if (sIntentConsumed) return "";
            if (Intent.ACTION_SEND.equals(intent.getAction()) &&
                    intent.getType() != null && intent.getType().startsWith("image/")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                sIntentConsumed = true;
                return uri != null ? uri.toString() : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static byte[] readContentUriToBytes(Context ctx, Uri uri) {
        // Returns null on any failure, including a null stream, which fails at read(). The whole
        // content is buffered in memory, 8192 bytes per read.
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
