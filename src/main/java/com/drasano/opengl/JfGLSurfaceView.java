/*
 * Sets up an OpenGL ES 2.0 surface drawn only on demand: each setter stores its value and calls
 * requestRender, and setBlackBackground just requests a frame. onSurfaceChanged sizes the viewport
 * to the whole surface, and pause and resume forward to GLSurfaceView's onPause and onResume.
 */
package com.drasano.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL preview surface that keeps its rotation and scale; its renderer only clears to black.
 */
public class JfGLSurfaceView extends GLSurfaceView {
    private int rotate;
    private float scale = 1f;

    public JfGLSurfaceView(Context context) {
        this(context, null);
    }

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must precede setRenderer, which fixes the EGL context version.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        // Valid only after setRenderer; in this mode a frame is drawn only on requestRender or a
        // surface change.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
        requestRender();
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestRender();
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    public void setBlackBackground() {
        requestRender();
    }
}
