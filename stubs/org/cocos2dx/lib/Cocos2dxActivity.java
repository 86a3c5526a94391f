/*
 * Stand-in for the Cocos2d-x engine's activity base (org.cocos2dx.lib.Cocos2dxActivity): no GL view
 * and no native engine; the GL thread's queue is the main looper here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
