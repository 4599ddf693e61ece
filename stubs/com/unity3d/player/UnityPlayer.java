// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which is not rebuilt here.
// It holds only the members that AndroidNPIActivity calls, renders nothing, and logs under the tag
// "Unity" what the engine is told, so that a run shows what the engine was sent.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer extends FrameLayout implements GLSurfaceView.Renderer {
	private static final String TAG = "Unity";
	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
	}

	/**
	 * This stub only logs the message, while Unity calls the named method on the named GameObject
	 * in the running scene and passes it the string argument.
	 */
	public static void UnitySendMessage(String object, String method, String arg) {
		Log.i(TAG, object + "." + method + " " + arg);
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init " + glesMode + " " + trueColor8888);
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged " + newConfig.orientation);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "focus " + hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "keyDown " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "keyUp " + keyCode);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "touch " + event.getAction());
		return true;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
