/*
 * Holds a web view's four margins and extra request headers, carries them through a Bundle whose
 * keys createBundle writes and the Bundle constructor reads back, and turns the margins into
 * FrameLayout parameters.
 */
package net.talveren.unitywebview;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.HashMap;

public class WebViewParameter {
	/**
	 * Starts empty so addHeader works on an instance built with the no-argument constructor.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();
	private int leftMargin;
	private int topMargin;
	private int rightMargin;
	private int bottomMargin;
	
	public WebViewParameter() {
	}
	
	public WebViewParameter(Bundle args) {
		// Missing margin keys default to 0, leaving that side without an inset.
		this.leftMargin = args.getInt("margin_left", 0);
		this.topMargin = args.getInt("margin_top", 0);
		this.rightMargin = args.getInt("margin_right", 0);
		this.bottomMargin = args.getInt("margin_bottom", 0);
		this.extraHeaders = (HashMap<String, String>) args.getSerializable("exheaders");
	}

	public synchronized void setMargins(int left,
			int top,
			int right,
			int bottom) {
		this.leftMargin = left;
		this.topMargin = top;
		this.rightMargin = right;
		this.bottomMargin = bottom;
	}

	public synchronized void addHeader(String key, String value) {
		this.extraHeaders.put(key, value);
	}
	
	/**
	 * Returns a copy, so callers can change the result without altering the stored headers.
	 */
	public synchronized HashMap<String, String> createAdditionalHeaders() {
		return new HashMap<String, String>(this.extraHeaders);
	}

	public synchronized Bundle createBundle(String url, String gameObject) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("gameobject", gameObject);
		args.putInt("margin_left", this.leftMargin);
		args.putInt("margin_top", this.topMargin);
		args.putInt("margin_right", this.rightMargin);
		args.putInt("margin_bottom", this.bottomMargin);
		args.putSerializable("exheaders", this.extraHeaders);
		return args;
	}
	
	public synchronized FrameLayout.LayoutParams createFrameLayoutParam() {
		// The view fills its parent and the margins inset it; left 10 and top 20 leave 10 pixels
		// free on the left and 20 on top.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(this.leftMargin, this.topMargin, this.rightMargin, this.bottomMargin);
		return params;
	}
}
