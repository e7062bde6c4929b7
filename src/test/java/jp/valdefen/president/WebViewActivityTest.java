/*
 * Tests WebViewActivity as the game opens it: a new StartActivity first, then an intent with a
 * WebViewParameter bundle and a cookie string. The bundle carries the margins, an extra header,
 * the URL and the Unity object name. The tests check the loaded URL, the cookies, the header, the
 * layout margins and the messages sent back to Unity.
 */
package jp.valdefen.president;

import static jp.valdefen.president.AppHarness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Collections;

import net.talveren.unitywebview.WebViewParameter;
import net.talveren.unitywebview.WebViewPluginInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static final String URL = "http://president.valdefen.jp/web/news.html";
	/**
	 * Counted, because close: and the back key must each send it once while back: must not.
	 */
	private static final String CLOSED = "WebViewObject.CallFromJS(closewindow:)";

	// Opened as the Unity side opens it, while the game runs.
	private static WebViewActivity open() throws Exception {
		return open(URL);
	}

	private static WebViewActivity open(String url) throws Exception {
		StartActivity game = AppHarness.start();
		WebViewParameter parameter = new WebViewParameter();
		// Given as 10, 20, 30, 40; the test below expects 10 as the left margin and 40 as the
		// bottom.
		parameter.setMargins(10, 20, 30, 40);
		parameter.addHeader("X-Game", "president");
		Intent intent = new Intent(game, WebViewActivity.class)
				.putExtras(parameter.createBundle(url, "WebViewObject"))
				.putExtra("cookie", "sid=abc;lang=ja");
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView webViewOf(WebViewActivity activity) {
		// Searches the decor view for the WebView, so the test needs no view id.
		return AppHarness.find(activity.getWindow().getDecorView(), WebView.class);
	}

	@Test
	public void pageLoadsWithCookiesHeaderAndMarginsAndReachesUnity() throws Exception {
		WebView webView = webViewOf(open());
		String cookies = CookieManager.getInstance().getCookie("president.valdefen.jp");
		assertTrue(cookies.contains("sid=abc") && cookies.contains("lang=ja"));
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals("president", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Game"));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(40, params.bottomMargin);

		((WebViewPluginInterface) shadowOf(webView).getJavascriptInterface("Unity")).call("vote:1");
		assertTrue(unityMessages().contains("WebViewObject.CallFromJS(vote:1)"));

		// A URL with no path after the host.
		webView = webViewOf(open("https://valdefen.jp"));
		assertEquals("https://valdefen.jp", shadowOf(webView).getLastLoadedUrl());
		// Cookies are still set when the host has no path after it.
		assertTrue(CookieManager.getInstance().getCookie("valdefen.jp").contains("sid=abc"));
	}

	/**
	 * Hands the link to the web client as if the page navigated there, and asserts that the
	 * activity finishes.
	 */
	private static WebViewActivity followLink(String link) throws Exception {
		WebViewActivity activity = open();
		WebView webView = webViewOf(activity);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void closeLinkAndBackKeyTellUnityBackLinkDoesNot() throws Exception {
		// close: sends closewindow to Unity once; back: finishes but sends nothing, so the count
		// stays 1; the back key then sends it again, making 2.
		followLink("close:");
		assertEquals(1, Collections.frequency(unityMessages(), CLOSED));
		followLink("back:");
		assertEquals(1, Collections.frequency(unityMessages(), CLOSED));

		WebViewActivity activity = open();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(2, Collections.frequency(unityMessages(), CLOSED));
	}
}
