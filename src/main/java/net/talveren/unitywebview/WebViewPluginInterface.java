/*
 * Exposes call to a WebView's JavaScript and forwards each message to Unity's CallFromJS on the
 * game object named at construction.
 */
package net.talveren.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

public class WebViewPluginInterface {

	public static final String UNITY_METHOD = "CallFromJS";

	private final String gameObject;

	public WebViewPluginInterface(String gameObject) {
		this.gameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(gameObject, UNITY_METHOD, message);
	}
}
