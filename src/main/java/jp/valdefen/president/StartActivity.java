/*
 * Hosts the Unity player inside a NativeActivity, forwards input, focus and lifecycle events to
 * it, and bridges native features back to Unity through UnityPlayer.UnitySendMessage. A purchase
 * starts at inappbillingStart, which sets mBillingRunning and queries the inventory. Purchase,
 * consumption and server deposit then chain through IabHelper and ValdefenDepositHelper listeners,
 * each step posted to a Handler. Every ending path calls finishBillingRunning or OpenTerm to clear
 * the flag. The same activity also holds a screen wake lock between start/resume and pause/stop,
 * copies one allowed URL-scheme parameter into SharedPreferences, cancels the notification that
 * launched it, and runs Google Play Games sign-in and achievement sync.
 */
package jp.valdefen.president;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.gcm.RegistrarHelper;
import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;
import jp.valdefen.libs.NtcIntentService;
import jp.valdefen.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GameHelperListener so GameHelper reports sign-in outcomes to onSignInSucceeded and
 * onSignInFailed, which relay them to Unity.
 */
public class StartActivity extends NativeActivity implements GameHelper.GameHelperListener
{
	private enum EOptionsMenu
	{
		QUIT,
	}
	/**
	 * Query-parameter names in a deep-link URL: "k" carries the preference key and "v" its value.
	 */
	private final static String SCHEME_PLAYER_PREFS_KEY_FOR_KEY  = "k";
	private final static String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE= "v";
	/**
	 * Only keys in this list may be written from a deep link; any other key in the URL is ignored.
	 */
	private final static List<String> SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList( new ArrayList<String>(){{add("lt");}} );
	
	/**
	 * A URL is accepted only if its scheme equals SCHEME and its host ends with HOST, so
	 * subdomains of HOST also pass.
	 */
	private final static String SCHEME = "coloplpresident";
	private final static String HOST   = "president.valdefen.jp" ;
	
	private static final String TAG = "presidentStartActivity" ;

	/**
	 * Filled once in the static block below. OPTIONS_MENU_ID maps each menu entry to its item id,
	 * which is also its index into the OptionsMenuLabels string array. OPTIONS_MENU_VALUE is the
	 * reverse lookup used when an item is selected.
	 */
	private final static EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID   = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	private final static EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	private final static HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	
	/**
	 * Request code for the affiliate browser; when it comes back with result code 0,
	 * onActivityResult commits the process kill and skips all other handling.
	 */
	public static final int AFFILIATE_BROWSER_REQUEST_CODE  = 556677;

	private static final int SHOW_ACHIEVEMENTLIST_CODE = 1000;

	/**
	 * Milliseconds a repeated MENU key-down must trail the recorded time before onKeyDown consumes
	 * it.
	 */
	private static final long LONG_PRESS_TIME = 200;

	/**
	 * Static timestamp of the MENU key press being tracked; 0 means no press is tracked. onKeyUp
	 * resets it.
	 */
	private static long timer = 0;

	/**
	 * Static reference to the most recently created instance, set first thing in onCreate.
	 */
	private static Activity act = null;

	public UnityPlayer mUnityPlayer;

	/**
	 * Set only when the Unity view is added to the layout without throwing.
	 */
	private static boolean isAlreadyInitialized = false;

	private ImageView mSplashView;
	private LinearLayout mSplashLayout;

	/**
	 * Holds the id of the last menu item added in onCreateOptionsMenu; onPrepareOptionsMenu looks
	 * the item up by it to retitle it.
	 */
	private int menuID;

	private BroadcastReceiver receiver;
	private KeyguardManager keyGuardMng;
	
	private PowerManager.WakeLock mWakeLock;
	private AlarmManager mAlarmMng;
	private Config config;
	
	private TextView purchaseStatusText;
	private IabHelper mBillingHelper = null ;
	private ValdefenDepositHelper mColoDepositHelper = null ;
	private Handler handler = new Handler() ;
	/**
	 * Per-flow retry counters for consumption and server deposit, compared against
	 * IABV3_API_RETRY_LIMIT and reset when a flow starts or a step succeeds.
	 */
	private int consumptionRetry = 0 ;
	private int depositRetry = 0 ;
	private static int IABV3_API_RETRY_LIMIT = 3 ;
	/**
	 * Guards against overlapping purchase or restore flows; set by inappbillingStart and
	 * restoreInventory, cleared only by finishBillingRunning and OpenTerm.
	 */
	private boolean mBillingRunning = false ;
	
	public boolean isBootBrowserForAffiliate ;
	
	// Google Play ゲームサービスAPI.
	private GameHelper gameHelper;
	private static final int MENU_ID_APP_END = Menu.FIRST ;
	
	public static final int REQUEST_SHOW_ITEM_LIST = 10;
	
	/**
	 * Purchases with a non-empty developer payload found in the store inventory, and purchases
	 * still waiting for server deposit. The inventory listeners fill both, and the dialogs'
	 * execute buttons drain them.
	 */
	ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	ArrayList<Purchase> mUndepositedPurchaseList = new ArrayList<Purchase>();
	ProgressDialog mProgressDialog = null ;
	
	/**
	 * Result handler for checkInventory, the first step of a new purchase; a failed query just
	 * ends the flow with no dialog.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = 
			new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if( result.isFailure() ) {
				Util.eLog(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
				finishBillingRunning();
			}
			else {
				// Picks one of three paths: undeposited purchases first (offer to deposit them),
				// else owned but unconsumed purchases (offer to consume them), else the terms
				// dialog that leads to a fresh purchase.
				boolean hasPurchase = false ;
				
				// 購入済み商品を取得.
				mPurchaseList.clear();
				List<Purchase> inventoryList = inventory.getAllPurchases();
				if (inventoryList != null && inventoryList.size() > 0) {
					for( Purchase p : inventoryList  ) {
						if( verifyDeveloperPayload(p) ) {
							hasPurchase = true ;
							mPurchaseList.add(p);
						}
					}
				}
				
				// 未コロプル登録商品を取得.
				mUndepositedPurchaseList.clear();
				// Pending deposits come from the deposit helper rather than the store, and are
				// filtered by the same payload check as store purchases.
				ArrayList<Purchase> undepositedPurchases = mColoDepositHelper.getUndepositedPurchase();
				if (undepositedPurchases != null && undepositedPurchases.size() > 0) {
					for( Purchase p : undepositedPurchases  ) {
						if( verifyDeveloperPayload(p) ) {
							mUndepositedPurchaseList.add(p);
						}
					}
				}
					
				// 選択ダイアログを出す.
				if( mUndepositedPurchaseList.size() > 0 ) {
					String productName = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(), StartActivity.this) ;
					showDepositDialog( productName );
				}
				else if( hasPurchase ) {
					// The dialog names only the first purchase, using its title from the store's
					// SKU details.
					String productName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
					showConsumeDialog( productName );
				}
				else {
					// No earlier purchase to recover, so the buyer must accept the terms. Cancel,
					// back-out or Close end the flow. The neutral button opens the terms through
					// OpenTerm, which also ends it.
					final String message = String.format( getString(R.string.dialog_message_terms_conditions), InAppBillingHelper.productName );
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder( StartActivity.this );
					alertBuilder.setTitle( R.string.dialog_title_terms_conditions );
					alertBuilder.setMessage( message );
					alertBuilder.setNegativeButton( R.string.dialog_button_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishBillingRunning();
						}
					});
					alertBuilder.setNeutralButton( R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							OpenTerm() ;
						}
					});
					// The positive button does not end the flow; prepareDepositAsync continues it,
					// and mDepositPrepareListener picks up from there.
					alertBuilder.setPositiveButton( R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// 初回購入処理へ.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									mColoDepositHelper.prepareDepositAsync(InAppBillingHelper.getProductId(), mDepositPrepareListener) ;
								}
							}) ;
						}
					});
					alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finishBillingRunning();
						}
					});
					AlertDialog alertDialog = alertBuilder.create();
					alertDialog.show();
				}
			}
		}
	};
	
	/**
	 * Runs after each consumeAsync. On success it records the purchase as undeposited before
	 * posting it to the server, so a failed deposit can be offered again on the next inventory
	 * check.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if( result.isSuccess() ) {
				consumptionRetry = 0 ;
				
				// コロプル登録処理へ移行
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Recording precedes the post; if the order were swapped, a crash during
						// the post could lose the consumed purchase entirely.
						mColoDepositHelper.addUndepositedPurchase(purchase);
						mColoDepositHelper.postDepositAsync(purchase, mDepositPostListener);
					}
				});
				
			}
			else {
				Util.eLog(TAG, "[IABV3] Consumption failed. consume item " + result);
				
				// 応答コード8の場合は購入遅延を通知して終了させる
				if( result.getResponse() == 8 ) {
					// Response code 8 ends the flow at once with the delayed-purchase notice,
					// without retrying.
					showSimpleDialog( R.string.network_error, R.string.network_purchase_delay, R.string.ok) ;
					finishBillingRunning() ;
					return ;
				}
				
				// With a limit of 3 the counter reads 1 and then 2 on the first two failures, and
				// both retry; the third failure reaches 3 and shows the error dialog. A null
				// purchase stops immediately because there is nothing to retry.
				consumptionRetry++ ;
				if( consumptionRetry >= IABV3_API_RETRY_LIMIT || purchase == null ) {
					showSimpleDialog( R.string.network_error, R.string.network_error_occurred, R.string.ok) ;
					finishBillingRunning() ;
					return ;
				}

				// リトライ処理.
				Util.eLog(TAG, "[IABV3] Consumption finished. retry " + purchase + "  retry=" + consumptionRetry);
				
				// The retry is posted rather than called inline, so consumeAsync starts after this
				// callback has returned.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener);
					}
				}) ;
			}
		}
	};

	/**
	 * Handles the store's purchase result. A failure or an empty developer payload ends the flow
	 * with the same purchase-error dialog; otherwise the purchase moves on to consumption.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if( result.isFailure() ) {
				showSimpleDialog( R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok) ;
				finishBillingRunning() ;
				return ;
			}
			
			if( !verifyDeveloperPayload(purchase) ) {
				showSimpleDialog( R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok) ;
				finishBillingRunning() ;
				return ;
			}
			
			// 消費処理へ移行
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener);
				}
			});				
		}
	};
	
	
	/**
	 * The server's prepare step supplies the item id and developer payload. The purchase flow uses
	 * request code 10001, and onActivityResult hands that result to
	 * mBillingHelper.handleActivityResult.
	 */
	ValdefenDepositHelper.PrepareDepositFinishedListener mDepositPrepareListener = new ValdefenDepositHelper.PrepareDepositFinishedListener() {
		@Override
		public void onPrepareDepositFinished(
				ValdefenDepositHelper.PrepareResult result) {
			if( result.getSuccess() ) {
				mBillingHelper.launchPurchaseFlow(StartActivity.this, result.getItemId(), "inapp", 10001, mPurchaseFinishedListener, result.getPayload());
			}
			else {
				Util.eLog(TAG, "[IABV3] Prepare deposit failed. Show Error.");
				StartActivity.this.showSimpleDialog( result.getErrorTitle(), result.getErrorMessage(), R.string.ok);
				finishBillingRunning() ;
			}
		}
	};
	

	/**
	 * Final step of every purchase or recovery. It succeeds only if the server both reports
	 * success and returns a valid status code. An already-cancelled purchase ends quietly. Any
	 * other outcome retries the same purchase up to the limit.
	 */
	ValdefenDepositHelper.PostDepositFinishedListener mDepositPostListener = new ValdefenDepositHelper.PostDepositFinishedListener() {
		@Override
		public void onPostDepositFinished(
				ValdefenDepositHelper.PostDepositResult result) 
		{
			Util.dLog(TAG, "Resultcode:" + result.getStatusCode());
			if( result.getSuccess()     && result.isValidStatusCode() ) {
				// Success Process
				depositRetry = 0 ;
				
				String productName = AppConsts.getProductNameById( result.getPurchasedSku(), StartActivity.this);
				String notifyString = null ;
				if( productName != null ) {
					notifyString = String.format( getString(R.string.notification_purchase_item), productName ) ;
				}
				else {
					notifyString = getString(R.string.notification_purchase_item_default) ;
				}
				
				Toast.makeText(StartActivity.this, notifyString, Toast.LENGTH_LONG).show() ;
				// Unity receives the product id here, and then finishBillingRunning sends an empty
				// buyItem message right after.
				UnityPlayer.UnitySendMessage("NativeReceiver", "buyItem", InAppBillingHelper.getProductId());
				new AlertDialog.Builder(StartActivity.this).setTitle(R.string.notification_purchase_title).setMessage( notifyString ).setPositiveButton(
						R.string.ok, null).create().show();
				finishBillingRunning() ;
			}
			else if( result.getSuccess() && result.isAlreadyCancelled()) {
				// The purchase was already cancelled on the server side: only a toast is shown,
				// and no product id is sent to Unity.
				String productName = AppConsts.getProductNameById( result.getPurchasedSku(), StartActivity.this);
				String notifyString = getString( R.string.notification_purchase_already_cancelled );
				Toast.makeText(StartActivity.this, notifyString, Toast.LENGTH_LONG).show() ;
				finishBillingRunning() ;
			}
			else {
				depositRetry++ ;
				Util.eLog(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
				// The counter works like consumptionRetry: the third failure stops. A result
				// without a purchase cannot be re-posted, so it stops at once.
				if( depositRetry >= IABV3_API_RETRY_LIMIT || result.getPurchase() == null ) {
					showSimpleDialog( R.string.network_error, R.string.network_error_occurred, R.string.dialog_button_ok) ;
					finishBillingRunning() ;
					return ;
				}

				// リトライ処理.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mColoDepositHelper.postDepositAsync(result.getPurchase(), mDepositPostListener);
					}
				}) ;
			}
		}
	};
	
	/**
	 * Returns the Config held by the application object, not the config field this activity builds
	 * in onCreate.
	 */
	protected Config getConfig() {
		return ((ValdefenApplication)getApplication()).getConfig();
	}
	
	static {
		// Ids start at 0 and increase in enum order, so each id doubles as the label index in
		// onCreateOptionsMenu.
		int aCurrentID = 0 ;

		// EOptionsMenuElementの初期方を行う
		OPTIONS_MENU_ID.put( EOptionsMenu.QUIT,   aCurrentID++ );
		OPTIONS_MENU_ICON.put( EOptionsMenu.QUIT,   android.R.drawable.ic_menu_close_clear_cancel );

		// EOptionsMenu --- OPTIONS_MENU_ID 変換- の作成
	 	for(final EOptionsMenu aOptionsMenu : EOptionsMenu.values()){
	 		OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(aOptionsMenu), aOptionsMenu);
	 	}
	}

	@SuppressLint("NewApi") @Override protected void onCreate(Bundle savedInstanceState)
	{
		act = this;

		// Must be requested before super.onCreate and setContentView; the framework rejects window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Passing null stops NativeActivity from taking the window surface itself, so the Unity
		// view added below can render into the window.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		setContentView(R.layout.main);
		mSplashLayout = (LinearLayout) findViewById(R.id.splash_layout);
		mSplashView = (ImageView) findViewById(R.id.splash_image);

		config = new Config(this.getApplicationContext());
		mAlarmMng = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PowerManager aPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Bright-screen lock keeps the display on during play; AcquireWakeLock and ReleaseWakeLock
		// are its only users.
		mWakeLock = aPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		// Acquired on both start and resume but released once on pause: one release must let it go.
		mWakeLock.setReferenceCounted(false);
		
		AppHelper.init( this );
		AppHelper.setConfig( config );
		AppConsts.appContext = getApplicationContext() ;
		
		try {
			AppConsts.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		KumaApiHelper.init(this) ;
		KumaInstallChecker.Init( this );
		NetworkHelper.init( this );
		
		// URLスキームからUnityPlayerPrefsの情報を引き継ぎ.
		setSchemeParameterToPlayerPrefs() ;
		
		FrameLayout aUnityLayout = ((FrameLayout) findViewById(R.id.UnityLayout));
		aUnityLayout.setBackgroundColor(Color.rgb(0x01, 0x01, 0x01));
		mUnityPlayer = new UnityPlayer(this);
		// Hides the status bar unless the Unity settings set hide_status_bar to false; a missing
		// setting counts as true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try
		{
			aUnityLayout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			isAlreadyInitialized = true;
		} catch (Exception ex) {
			Util.dLog(TAG, "onCreate");
			ex.printStackTrace();
		}
		// Billing setup must run before any purchase call because it creates mBillingHelper and
		// mColoDepositHelper; a setup failure is only logged.
		initBilling() ;

		purchaseStatusText = (TextView)findViewById(R.id.text_purchase_status);
		purchaseStatusText.setVisibility(View.GONE);
		AnalyticsHelper.init( this );

		// Restores background music once the user unlocks the screen, but only if onPause flagged
		// it with soundResume = 1. resumeUnitySound registers this receiver and onPause
		// unregisters it.
		receiver =
		        new BroadcastReceiver() 
		        {
		            @Override
		            public void onReceive(Context context, Intent intent) 
		            {
		            	if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
		            	{
		            		if(AppHelper. soundResume == 1) 
		            		{
		            			UnityPlayer.UnitySendMessage("SoundManager", "RestoreBgmFromNative", "");
		            			AppHelper. soundResume = 0;
		            		}
		            	}
		            }
		        };

		keyGuardMng = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		RegistrarHelper.init(this);
		CheatAppsChecker.init(this);

		// For GPGS.
		gameHelper = new GameHelper(this, 5);
		gameHelper.enableDebugLog(true);
		// Automatic connection at start is turned off unless an earlier sign-in stored "true", so
		// a user who never signed in is not prompted on launch.
		if(!loadPlayerPrefs(ALREADY_SIGNIN_KEY).equals("true"))
		{
			gameHelper.setConnectOnStart(false);
		}
		gameHelper.setup(this);
		
		// NOTE: for receive notification.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// A notifyid of 0 means the launch did not come from a notification; a missing tag
			// becomes the empty string before the cancel.
			int id = getIntent().getIntExtra("notifyid", 0);
			if(id != 0){
				String tag = getIntent().getStringExtra("notifytag");
				if(tag == null){
					tag = "";
				}

				cancelNotification(tag, id);
			}
		}
		
		// Starts NtcIntentService on every creation.
		Intent intent = new Intent(this, NtcIntentService.class);
		startService(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	/**
	 * 新しいIntentを受け取った際、起動元の通知をキャンセルする.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets later getIntent calls, such as the deep-link parsing in
		// onResume, see this new intent instead of the one that created the activity.
		setIntent(intent);
		
		int id = getIntent().getIntExtra("notifyid", 0);
		if(id != 0){
			String tag = getIntent().getStringExtra("notifytag");
			if(tag == null){
				tag = "";
			}

			cancelNotification(tag, id);
		}
	}

	/**
	 * Cancels by tag and id together, so the tag must match the one the notification was posted
	 * with.
	 */
	private void cancelNotification(String tag, int id)
	{
        // 通知をキャンセルする.
        NotificationManager nm = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(tag, id);
	}

	/**
	 * Called from outside this class once the splash should go away; it hides and then removes all
	 * children of the splash layout.
	 */
	public void RemoveSplashView()
	{
		Util.dLog(TAG, "RemoveSplash");
		mSplashView.setVisibility(View.INVISIBLE);
		mSplashLayout.removeView(mSplashView);
		mSplashLayout.removeAllViews();

	}

	/** Unityサウンド復活処理 */
	private void resumeUnitySound()
	{
		// ロックされていない状態の場合
		if (!keyGuardMng.inKeyguardRestrictedInputMode())
		{
            // When the screen is not locked, the flag is simply cleared. When it is locked, the
            // flag stays at 1, so the receiver restores the music on unlock.
            if(AppHelper. soundResume == 1) 
            {
            	AppHelper. soundResume = 0 ;
            }
		}

		// 画面ロック解除の通知を受け取る
		IntentFilter filter = new IntentFilter();
		// Registration here pairs with unregisterReceiver in onPause.
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver,filter);
	}

	/**
	 * Releases the wake lock and tears down billing before the framework destroys the activity;
	 * billing callbacks that arrive afterwards find both helpers null.
	 */
	@Override protected void onDestroy()
	{
		ReleaseWakeLock();
		disposeBilling();
		super.onDestroy();
	}

	/**
	 * Re-reads the deep link on every resume, so a URL delivered through onNewIntent is saved too;
	 * saving the same pair again just rewrites it.
	 */
	@Override protected void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
		
		// URLスキームからUnityPlayerPrefsの情報を引き継ぎ.
		setSchemeParameterToPlayerPrefs() ;
		
		try
		{
			mUnityPlayer.resume();
		}
		catch(Exception ex)
		{
			Util.dLog(TAG, "onCreate");
			ex.printStackTrace();
		}

		resumeUnitySound();
		AcquireWakeLock();

	}
	
	/**
	 * URLスキームからUnityPlayerPrefsの情報を引き継ぎ.
	 */
	private void setSchemeParameterToPlayerPrefs() {
		// Example: a VIEW intent whose URL has the right scheme and host and the query k=lt&v=1
		// stores "lt" = "1". A missing or empty k or v, or any key other than lt, writes nothing.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()) ) {
			Uri url = getIntent().getData();
			if( url == null ) return ;
			
			Util.dLog(TAG, "url=" + url.toString());
			
			String scheme = url.getScheme();
			String host = url.getHost();
			if(SCHEME.equals(scheme) && host != null && host.endsWith(HOST)) {
				
				String pKey = url.getQueryParameter( SCHEME_PLAYER_PREFS_KEY_FOR_KEY );
				String pValue = url.getQueryParameter( SCHEME_PLAYER_PREFS_KEY_FOR_VALUE );
				
				if(pKey != null && !pKey.isEmpty() 
						&& pValue != null && !pValue.isEmpty()
						&& SCHEME_ALLOWED_PREFS_KEY_LIST.contains( pKey ) ) {
					savePlayerPrefs( pKey, pValue );
				}
			}
		}
	}
	
	public void savePlayerPrefs(String key, String value)
	{
		Util.dLog(TAG, "savePlayerPrefs Key:" + key + " Value:" + value);
		Context context = getApplicationContext();
		// All keys share one preferences file named after the package, opened in private mode 0;
		// commit writes synchronously.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.commit();
	}

	/** Google + 初回サインイン時に使用されるフラグの保存Key文字列 */
	private final String ALREADY_SIGNIN_KEY = "have_ever_signin";
	/**
	 * Google Play ゲームサービスサインイン時に使用されるユーザデータ読み込み処理
	 * 
	 * @param key
	 */
	private String loadPlayerPrefs(String key)
	{
		Context context = getApplicationContext() ;
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		// A key never saved reads as "false", so callers can compare against "true" and "false"
		// without a null check.
		return prefs == null ? "" : prefs.getString(key, "false");
	}

	@Override protected void onPause()
	{
		// Pairs with the registerReceiver in resumeUnitySound. Setting soundResume to 1 and
		// pausing the music here marks the music for restoring on the next unlock or resume.
		unregisterReceiver(receiver);
		// 念のため
		AppHelper.soundResume = 1;
		UnityPlayer.UnitySendMessage("SoundManager", "PauseBgmFromNative", "false");
		
		ReleaseWakeLock();
		super.onPause();
		mUnityPlayer.pause();
		
		// FB関連.
		AppEventsLogger.deactivateApp(this);

		// コロプル分析.
		AnalyticsHelper.dispatch() ;
	}

	/**
	 * Resumes Unity and takes the wake lock here as well as in onResume. Because the lock is not
	 * reference counted, taking it twice is still undone by a single release.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		try
		{
			mUnityPlayer.resume();
		}
		catch(Exception ex)
		{
			Util.dLog(TAG, "onStart");
			ex.printStackTrace();
		}
		AcquireWakeLock();
		gameHelper.onStart(this);
	}

	/**
	 * Drops the wake lock before handing the stop to GameHelper, which manages its own connection.
	 */
	@Override protected void onStop()
	{
		ReleaseWakeLock();
		gameHelper.onStop();
		super.onStop();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Multi-character key events go straight to Unity instead of through normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * BACK goes to Unity. For MENU, the first key-down records the time and returns false. A
	 * repeat more than 200 ms later returns true and consumes the key; an earlier repeat resets
	 * the time. Example: down at 1000 ms, repeat at 1150 ms (150 ms, reset), repeat at 1400 ms
	 * (250 ms, consumed).
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean aResult = false;

		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			aResult = mUnityPlayer.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (timer == 0)
			{
				timer = System.currentTimeMillis();
			}
			else
			{
				if (System.currentTimeMillis() - timer > LONG_PRESS_TIME)
				{
					aResult = true;
				}
				else
				{
					timer = System.currentTimeMillis();

				}
			}

		}
		else
		{
			aResult = super.onKeyDown(keyCode, event);
		}

		return aResult;
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean aResult = false;

		// Releasing MENU always clears the tracked press, so the next key-down starts a fresh
		// measurement.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			timer = 0;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			aResult = mUnityPlayer.onKeyUp(keyCode, event);
		}
		else
		{
			aResult = super.onKeyUp(keyCode, event);
		}
		
		return aResult;
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onCreateOptionsMenu(Menu iMenu) {
		final String[] aOptionsMenuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);

		for (EOptionsMenu aOptionsMenu : EOptionsMenu.values() ) {
			// The id also indexes the label array, so OptionsMenuLabels must have at least as many
			// entries as EOptionsMenu has values.
			int aID = OPTIONS_MENU_ID.get(aOptionsMenu);
			menuID = aID;
			MenuItem aMenuItem = iMenu.add(Menu.NONE, aID, Menu.NONE, aOptionsMenuLabels[aID] );
			aMenuItem.setIcon(OPTIONS_MENU_ICON.get(aOptionsMenu) );
		}

		return super.onCreateOptionsMenu(iMenu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
        // In shop mode the single item is relabelled as purchase history, and outside it as quit;
        // onOptionsItemSelected acts only outside shop mode.
        MenuItem item = menu.findItem(menuID);
        if(AppHelper.getShopMode())
        {
        	item.setTitle(getString(R.string.menu_purchased_history) ) ;
        }
        else
        {
        	item.setTitle(getString(R.string.menu_quit_app)) ;
        }

        return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem iItem)
	{
		boolean aIsUnknownCommand = true;
		int aID = iItem.getItemId();

		// Any id found in the map counts as handled and returns true, even when shop mode makes
		// QUIT do nothing.
		if (OPTIONS_MENU_VALUE.containsKey(aID))
		{
			switch (OPTIONS_MENU_VALUE.get(aID)) {
			case QUIT:
				if(!AppHelper.getShopMode())
				{
					AppHelper.PrepareKillProcess() ;
				}
				break;
			default:
				break;
			}
			aIsUnknownCommand = false;
		}
		return (aIsUnknownCommand ? super.onOptionsItemSelected(iItem) : true);
	}

	public void AcquireWakeLock()
	{
		// The lock is taken only when screen-lock mode is off, so with screen-lock mode on the
		// display may sleep normally.
		if((!config.getScreenLockMode()) && (mWakeLock != null))
			mWakeLock.acquire();
	}

	public boolean ReleaseWakeLock()
	{
		// Returns whether a held lock was actually released.
		if((mWakeLock != null) && mWakeLock.isHeld())
		{
		    mWakeLock.release();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// プログレスバーの表示切替
	public void setProgressBar(final boolean flag){
		
		// Posted through the activity's Handler so callers may use it from another thread. Views
		// missing from the layout are skipped.
		handler.post(new Runnable() {

		    @Override
		    public void run() {
		    	
				TextView text = (TextView)findViewById(R.id.textView1);
				ProgressBar progress = (ProgressBar)findViewById( R.id.progressBar1 );
				   //TextView に反映する   
	        	if( text != null ){
            		if (flag) {
            			text.setVisibility(View.VISIBLE );
            		} else { 
		        		text.setVisibility(View.GONE );
            		}
            	} 
		        
            	if( progress != null){
            		if (flag) {
            			progress.setVisibility(View.VISIBLE );
            		} else { 
		        		progress.setVisibility(View.GONE );
            		}
            	}
		    }
		});
	}
	//---------------------------------------------------------------------
	//ここからはInAppBILLING
	//---------------------------------------------------------------------
	private void initBilling() {
		Util.dLog(TAG, "[IABV3] initBilling start") ;
		Util.dLog(TAG, NetworkHelper.getHost()) ;

    	// Both helpers are created before startSetup, and InAppBillingHelper receives the same
    	// IabHelper instance.
    	mColoDepositHelper = new ValdefenDepositHelper(this);
    	mBillingHelper = new IabHelper(this, AppConsts.getAppLicenseKey());
		mBillingHelper.enableDebugLogging(true);
		
		InAppBillingHelper.init(mBillingHelper, this);
		
		consumptionRetry = 0 ;
		depositRetry = 0 ;
		mBillingRunning = false ;

		mBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if( !result.isSuccess() ) {
					Util.eLog(TAG, "[IABV3] initBilling problem : " + result);
					return ;
				}
			}
		});
	}
	
	private void disposeBilling() {
		if( mBillingHelper != null ) {
			mBillingHelper.dispose();
			mBillingHelper = null ;
		}
		if( mColoDepositHelper != null ) {
			mColoDepositHelper = null ;
		}
	}

	/**
	 * The commodity code argument is not used; the product comes from InAppBillingHelper. A call
	 * made while a flow is running is dropped silently.
	 */
	public void inappbillingStart(String commodityCode) {
		if( mBillingRunning == true ) {
			return ;
		}
		
		mBillingRunning = true ;
		consumptionRetry = 0 ;
		depositRetry = 0 ;

		checkInventory() ;
	}
	
	/**
	 * Accepts any purchase whose developer payload is non-empty; a null purchase or a null or
	 * empty payload is rejected. Only accepted purchases reach the lists and the consume step.
	 */
	protected boolean verifyDeveloperPayload( Purchase p ) {
		if( p != null ) {
			String payload = p.getDeveloperPayload() ;
			if( payload != null && !payload.isEmpty() ) {
				return true ;
			}
		}
		
		return false ;
	}
	
	/**
	 * Same inventory walk as mGotInventoryListener, but an empty result ends the flow instead of
	 * offering a new purchase. showErrorDialog controls both the progress dialog and the error and
	 * no-item dialogs, so false makes the check silent.
	 */
	public void restoreInventory( final boolean showErrorDialog ) {
		if( mBillingRunning ) {
			Util.eLog(TAG, "[IABV3] Billing Process is already running") ;
			return ;
		}
		
		mBillingRunning = true ;
		consumptionRetry = 0 ;
		depositRetry = 0 ;

		final IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Util.dLog(TAG, "[IABV3] onQueryInventoryFinished");
				if( result.isFailure() ) {
					if( showErrorDialog ) {
						showSimpleDialog( R.string.payment_check_inventory_error_title, R.string.payment_check_inventory_error_message, R.string.dialog_button_ok );
					}
					finishBillingRunning();
				}
				else {
					boolean hasPurchase = false ;

					// 購入済み商品を取得.
					mPurchaseList.clear();
					List<Purchase> inventoryList = inventory.getAllPurchases();
					if (inventoryList != null && inventoryList.size() > 0) {
						for( Purchase p : inventoryList  ) {
							if( verifyDeveloperPayload(p) ) {
								hasPurchase = true ;
								mPurchaseList.add(p);
							}
						}
					}

					// 未コロプル登録商品を取得.
					mUndepositedPurchaseList.clear();
					ArrayList<Purchase> undepositedPurchases = mColoDepositHelper.getUndepositedPurchase();
					if (undepositedPurchases != null && undepositedPurchases.size() > 0) {
						for( Purchase p : undepositedPurchases  ) {
							if( verifyDeveloperPayload(p) ) {
								mUndepositedPurchaseList.add(p);
							}
						}
					}

					Util.dLog(TAG, "[IABV3] onQueryInventoryFinished inventory check : has=" + hasPurchase + " size=" + mPurchaseList.size() );

					// 選択ダイアログを出す.
					if( mUndepositedPurchaseList.size() > 0 ) {
						String productName = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(), StartActivity.this) ;
						showDepositDialog( productName );
					}
					else if( hasPurchase ) {
						String productName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
						showConsumeDialog( productName );
					}
					else {
						if( showErrorDialog ) {
							showSimpleDialog( R.string.payment_no_purchased_item_title, R.string.payment_no_purchased_item_message, R.string.dialog_button_ok );
						}
						finishBillingRunning() ;
					}

					Util.dLog(TAG, "[IABV3] enabling dialog to select action.");
				}
			}
		};

		// The progress dialog is built inside the posted runnable, on the Handler's thread, before
		// the query starts.
		if( showErrorDialog ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showProgressDialog2( 0, R.string.payment_checking_inventory);
					mBillingHelper.queryInventoryAsync(gotInventoryListener) ;
				}
			}) ;
		}
		else {
			Util.dLog(TAG, "[IABV3] restoreInventory start querying inventory");
			mBillingHelper.queryInventoryAsync(gotInventoryListener) ;
		}
	}
	
	public void showProgressDialog2(int titleId, int messageId) {
		// Only one progress dialog is kept: a new call dismisses the previous one. A title or
		// message id of 0 means that part is not set.
		if( mProgressDialog != null ) mProgressDialog.dismiss();

		mProgressDialog = new ProgressDialog( this );
		if(titleId != 0 ) mProgressDialog.setTitle(titleId);
		if(messageId != 0 )mProgressDialog.setMessage(getString(messageId));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so it stays until finishBillingRunning or OpenTerm calls
		// dismissProgressDialog2.
		mProgressDialog.setCancelable( false );
		mProgressDialog.show();
	}
	
	/**
	 * Returns false when no dialog is showing.
	 */
	public boolean dismissProgressDialog2() {
		if( mProgressDialog == null ) return false ;
		mProgressDialog.dismiss();
		mProgressDialog = null ;
		return true ;
	}
	
	public void showDepositDialog(String productName) {
		final String message = String.format( getString(R.string.dialog_message_terms_recovery), productName );
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder( this );
		alertBuilder.setTitle( R.string.dialog_title_terms_recovery );
		alertBuilder.setMessage( message );
		alertBuilder.setNegativeButton( R.string.dialog_button_close, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishBillingRunning();
			}
		});
		alertBuilder.setNeutralButton( R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OpenTerm() ;
			}
		});
		alertBuilder.setPositiveButton( R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Posts one deposit per pending purchase. All of them report to
				// mDepositPostListener and share the single depositRetry counter, and each success
				// or final failure calls finishBillingRunning.
				for( final Purchase p : mUndepositedPurchaseList ) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(p, mDepositPostListener) ;
						}
					}) ;
				}
				// The list is cleared right away; each runnable already captured its own purchase.
				mUndepositedPurchaseList.clear();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
	
	public void showConsumeDialog( String productName ) {
		final String message = String.format( getString(R.string.dialog_message_terms_recovery), productName );
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder( this );
		alertBuilder.setTitle( R.string.dialog_title_terms_recovery );
		alertBuilder.setMessage( message );
		alertBuilder.setNegativeButton( R.string.dialog_button_close, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishBillingRunning();
			}
		});
		alertBuilder.setNeutralButton( R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OpenTerm() ;
			}
		});
		alertBuilder.setPositiveButton( R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Consumes every listed purchase. Each success is then recorded and deposited
				// through mConsumeFinishedListener.
				for( final Purchase p : mPurchaseList ) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mBillingHelper.consumeAsync(p, mConsumeFinishedListener) ;
						}
					}) ;
				}
				mPurchaseList.clear();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Starts the new-purchase path; mGotInventoryListener decides what follows.
	 */
	public void checkInventory() {
		Util.dLog(TAG, "[IABV3] checkInventory start querying inventory") ;
		mBillingHelper.queryInventoryAsync(mGotInventoryListener) ;
	}

	private void showSimpleDialog( int titleId, int messageId, int positiveButtonStrId ) {
		new AlertDialog.Builder(StartActivity.this).setTitle( titleId ).setMessage( messageId ).setPositiveButton(
			positiveButtonStrId, null).create().show();
	}
	
	/**
	 * Common exit for every billing path: it drops the progress dialog and tells Unity with an
	 * empty buyItem message. After that, mBillingRunning is false and a new flow may start.
	 */
	private void finishBillingRunning() {
		dismissProgressDialog2() ;
		UnityPlayer.UnitySendMessage("NativeReceiver", "buyItem", "");

		mBillingRunning = false ;
	}
	
    /**
     * Ends the billing flow in the same way but asks Unity to show the terms; the user has to
     * start the purchase again afterwards.
     */
    private void OpenTerm() 
    {
		dismissProgressDialog2() ;
		UnityPlayer.UnitySendMessage("NativeReceiver", "OpenTerm", "");
		mBillingRunning = false ;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Util.dLog( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data );
		AppHelper.OnActivityResult(requestCode, resultCode, data);

		// Result code 0 is Activity.RESULT_CANCELED. This return skips billing, achievement and
		// GameHelper handling for the affiliate browser.
		if(requestCode == AFFILIATE_BROWSER_REQUEST_CODE && resultCode == 0) {
			Util.dLog( TAG, "Referrer browser result" );
			AppHelper.ProcessKillCommit();
			return ;
		}

		// Request code 200200200 is passed to AppHelper.TwitterResponse with its result code.
		if (requestCode == 200200200) AppHelper.TwitterResponse(resultCode);

		// Pass on the activity result to the helper for handling
		if( !mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Util.dLog(TAG, "onActivityResult handled by IABUtil.");
		}

		if(requestCode == SHOW_ACHIEVEMENTLIST_CODE){
			// When the achievements screen reports that a reconnect is required, storing "false"
			// makes the next signin take the reconnect path and turns off automatic connection on
			// the next launch.
			if(resultCode ==  GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
				savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
			}
		}
		
		// call onActivityResult() method of the GPGS client to handle
		// sign in
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Storing "false" keeps connectOnStart off for later launches. Unity receives
	 * {"succeeded":false} on onGameServiceSignIn.
	 */
	@Override
	public void onSignInFailed() {
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");

		JSONObject json = new JSONObject();
		try {
			json.put("succeeded", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NativeReceiver", "onGameServiceSignIn", json.toString());
	}

	/**
	 * Storing "true" lets GameHelper connect automatically on the next launch and makes
	 * isConnected report true. Unity receives {"succeeded":true}.
	 */
	@Override
	public void onSignInSucceeded() {
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");

		JSONObject json = new JSONObject();
		try {
			json.put("succeeded", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NativeReceiver", "onGameServiceSignIn", json.toString());
	}

	public void signin()
	{
		boolean isConnected = gameHelper.getApiClient().isConnected() ;
		String lastSignInResultStr = loadPlayerPrefs(ALREADY_SIGNIN_KEY);

		// A live client with a stored "false" is reconnected instead of starting a new user
		// sign-in.
		if(isConnected && lastSignInResultStr.compareTo("false") == 0) {
			//GPGsがイリーガルな状態(Apiは生きているけど、GPGsとしてのサインインが無効）である場合の対応
			//apiClientを切断してからコネクトさせることで復帰可能
			gameHelper.reconnectClient();
		} else {
			gameHelper.beginUserInitiatedSignIn();
		}
	}

	public void connect()
	{
		// Connects only when Google Play services reports SUCCESS; otherwise nothing happens and
		// no callback follows.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			gameHelper.getApiClient().connect() ;
		}
	}

	public boolean isConnected() 
	{
		boolean isConnected = gameHelper.getApiClient().isConnected() ;
		String lastSignInResultStr = loadPlayerPrefs(ALREADY_SIGNIN_KEY);

		// Both the client connection and a stored "true" are required, so a connected client after
		// a failed sign-in still counts as disconnected.
		return isConnected && lastSignInResultStr.compareTo("true") == 0;
	}

	public void showAchievementsList() {
		// Its result arrives in onActivityResult under SHOW_ACHIEVEMENTLIST_CODE.
		startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()),
				SHOW_ACHIEVEMENTLIST_CODE);
	}

	public void unlockAchievement(String id)
	{
		// Unity receives {"achievementId":..., "statusCode":...} once the server answers, whatever
		// the outcome.
		PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.unlockImmediate(gameHelper.getApiClient(), id);
		result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
		{
			@Override
			public void onResult(Achievements.UpdateAchievementResult result)
			{
				JSONObject json = new JSONObject();
				try {
					json.put("achievementId", result.getAchievementId());
					json.put("statusCode", result.getStatus().getStatusCode());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityPlayer.UnitySendMessage("NativeReceiver", "onAchievementUpdated", json.toString());
			}
		});
	}

	/**
	 * Unlocks on the server any requested id that is not unlocked yet, and reports which ids it
	 * unlocked. Example: ids [a, b] with only a unlocked sends {"achievementIds":["b"]}. An empty
	 * list or a failed load sends "{}".
	 */
	public void syncUnlockedAchievements(final List<String> ids)
	{
		if (ids.isEmpty()){
			UnityPlayer.UnitySendMessage("NativeReceiver", "onAchievementSyncUnlocked", "{}");
		} else {
			final GoogleApiClient apiClient = gameHelper.getApiClient();

			// false asks for cached achievement data rather than a forced reload.
			Games.Achievements.load(apiClient, false).setResultCallback(
				new ResultCallback<Achievements.LoadAchievementsResult>() {
					@Override
					public void onResult(Achievements.LoadAchievementsResult result) {
						if (!result.getStatus().isSuccess()) {
							UnityPlayer.UnitySendMessage("NativeReceiver", "onAchievementSyncUnlocked", "{}");
						} else {
							List<String> unlocked = new ArrayList<String>();
							AchievementBuffer buf = result.getAchievements();
							int bufSize = buf.getCount();
							for (int i = 0; i < bufSize; ++i) {
								Achievement achievement = buf.get(i);
								String id = achievement.getAchievementId();
								if (achievement.getState() == Achievement.STATE_UNLOCKED) {
									unlocked.add(id);
								}
							}
							// Ids are copied out as strings before the buffer is closed, because
							// closing releases the data behind the Achievement objects.
							buf.close();
							JSONArray jsonAchievementIds = new JSONArray();
							// These unlocks are not awaited; the ids are reported as unlocked once
							// the calls are issued.
							for (String id : ids) {
								if (!unlocked.contains(id)) {
									Games.Achievements.unlock(apiClient, id);
									jsonAchievementIds.put(id);
								}
							}
							JSONObject json = new JSONObject();
							try {
								json.put("achievementIds", jsonAchievementIds);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UnityPlayer.UnitySendMessage("NativeReceiver", "onAchievementSyncUnlocked", json.toString());
						}
					}
				});
		}
	}
	
	/**
	 * Returns the AlarmManager fetched in onCreate; it is null before onCreate has run.
	 */
	public AlarmManager getAlarmManager() {
		return mAlarmMng ;
	}
}
