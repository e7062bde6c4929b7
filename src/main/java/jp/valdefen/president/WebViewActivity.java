/*
 * Shows a web page for a Unity plugin, full screen over a transparent backdrop that closes the
 * page when tapped. onCreate reads the url, cookie and layout extras from the launching intent,
 * sets the cookies for the URL's host, and builds a WebView. Its client loads every navigation
 * itself with extra headers and treats back: and close: URLs as commands. closeWebView notifies
 * the game through WebViewPluginInterface before finishing, and the back key goes through it too.
 */
package jp.valdefen.president;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import net.talveren.unitywebview.WebViewParameter;
import net.talveren.unitywebview.WebViewPluginInterface;

public class WebViewActivity extends Activity {
    
	/**
	 * Frame that holds the WebView; it sits above the close button, so only the area outside the
	 * WebView reaches the button.
	 */
	private FrameLayout layout = null;
    private WebView mWebView;
    
    /**
     * Exposed to page script as "Unity", and used by closeWebView to report closing.
     */
    private WebViewPluginInterface webviewPluginInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	Intent intent = getIntent();
    	Bundle bundle = intent.getExtras();
    	// The url and cookie extras are both expected; cookie is a semicolon-separated list that
    	// is set one entry at a time.
    	String url = bundle.getString("url");
    	String cookie = bundle.getString("cookie");
    	
    	// Webのクッキーを更新
    	CookieSyncManager.createInstance(this);
    	CookieManager cookieManager = CookieManager.getInstance();
        String[] cookies = cookie.split(";");

        int hostEnd = url.indexOf("/", 10);
        String cookieUrl = url.substring(0, hostEnd < 0 ? url.length() : hostEnd).replace("http://", "").replace("https://", "");
		for (int i = 0; i < cookies.length; i ++ ) {
			cookieManager.setCookie(cookieUrl, cookies[i]);
		}
        // Flushes the cookie store before the page is loaded below.
        CookieSyncManager.getInstance().sync();
    	
        mWebView = new WebView(this);
    	
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        
        if (layout == null) {
        	layout = new FrameLayout(this);
		    layout.setFocusable(true);    	
		    layout.setFocusableInTouchMode(true);
        }
        
        layout.addView ( mWebView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY ) );
        // Built from the same extras; it supplies the WebView's size and position and the extra
        // request headers.
        final WebViewParameter parameter = new WebViewParameter(bundle);
        FrameLayout.LayoutParams params = parameter.createFrameLayoutParam();
        // These params replace the match-parent ones given when the WebView was added, so the
        // WebView can leave part of the backdrop exposed.
        mWebView.setLayoutParams(params);
        mWebView.setWebChromeClient(new WebChromeClient());
        
        WebViewClient webViewClient = new WebViewClient()
        {
          boolean isBackUrl(String url)
          {
            return url.startsWith("back:");
          }

          boolean isCloseUrl(String url)
          {
            return url.startsWith("close:");
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url)
          {
            // back: finishes without notifying the game, while close: goes through closeWebView,
            // which does notify it.
            if (isBackUrl(url))
            {
              finish();
            }
            else if (isCloseUrl(url))
            {
              closeWebView();
            }
            else
            {
              view.loadUrl(url, parameter.createAdditionalHeaders());
            }
            // Returning true in every case means the WebView never follows a link on its own;
            // ordinary URLs are reloaded here so they carry the additional headers.
            return true;
          }

          @Override
          public void onLoadResource(WebView view, String url)
          {
            // Resource loads and page starts are checked as well, so a back: or close: URL ends
            // the activity whichever way it is reached.
            if (isBackUrl(url))
            {
              finish();
            }
            else if (isCloseUrl(url))
            {
              closeWebView();
            }
            else
            {
              super.onLoadResource(view, url);
            }
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon)
          {
            if (isBackUrl(url))
            {
              finish();
            }
            else if (isCloseUrl(url))
            {
              closeWebView();
            }
            else
            {
              super.onPageStarted(view, url, favicon);
            }
          }
        };
  
        mWebView.setWebViewClient(webViewClient);
		webviewPluginInterface = new WebViewPluginInterface(bundle.getString("gameobject"));
        // With JavaScript enabled, pages can call the interface's exposed methods through a global
        // object named Unity.
        mWebView.addJavascriptInterface(webviewPluginInterface, "Unity");
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        mWebView.loadUrl(url, parameter.createAdditionalHeaders());
        
        //外側をタップ時に終了されるためのバリアレイヤーを重ねるレイアウト
        RelativeLayout root = new RelativeLayout(this);
        
        //バリアタップ処理を持った上で透明なレイアウト
        FrameLayout buttonLayout = new FrameLayout(this);

        //透明なボタンをレイアウトに乗せる
        Button button = new Button(this); 
        // Fully transparent but still clickable, so a tap outside the WebView closes the view.
        button.setBackgroundColor(Color.argb(0, 0, 0, 0));
        button.setAlpha(0);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// ボタンクリックで閉じる
            	closeWebView();
            }
        });
        // The button fills the backdrop; the WebView's layout is added after it, so it is drawn
        // and receives touches above the button.
        buttonLayout.addView(button, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY ));

        //ルートレイアウトにバリア処理を持ったバリアをセット
        root.addView(buttonLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        //バリア処理を持ったレイアウトにWebViewのレイアウトを乗せる
        buttonLayout.addView ( layout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

        //画面を設定する
        setContentView ( root );
        
        // Focus is moved onto the WebView so that key input reaches the page.
        layout.requestFocus();
        mWebView.requestFocus();

        // 親クラスのonCreateは最後に呼ぶ
        super.onCreate(savedInstanceState);
    }

	/**
	 * Tells the game the window closed and then finishes; close: URLs, backdrop taps and the back
	 * key all use it.
	 */
	void closeWebView() {
		// Unity側に閉じたことを通知して終了
		webviewPluginInterface.call("closewindow:");
		finish();
	}
	
	// バックキーを押した
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeWebView();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * These lifecycle and configuration callbacks only delegate to the superclass.
     */
    protected void onDestroy() 
    {
    	super.onDestroy();
    }

    protected void onPause() 
    {
        super.onPause();
    }

    protected void onResume() 
    {
        super.onResume();
    }   
   
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
    }
    
    protected void onNewIntent(Intent intent) 
    { 
        super.onNewIntent(intent); 
        // Stores the newer intent so later getIntent calls see it; onCreate does not run again, so
        // the page stays as it was loaded.
        setIntent(intent); 
    }
}
