/*
 * Stand-in for Cocos2d-x's Java engine activity (the engine is not rebuilt): shows the view that
 * onCreateView() makes; with no GL thread here, runOnGLThread runs on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    /**
     * Abstract in this stub, while Cocos2d-x gives a default that builds the GL view.
     */
    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
