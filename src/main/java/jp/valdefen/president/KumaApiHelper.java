/*
 * Runs a friend-invite flow for a Unity game against an HTTP API. It creates and caches the user's
 * own invite code, submits a code a friend entered, and polls how many invitations the user's code
 * has earned. Every request is a form POST built by RequestBase and keyed by APP_ID and a
 * device-derived user_key, and each JSON reply is parsed with Gson into the small nested reply
 * classes. Results go into the default SharedPreferences, dialogs posted to the UI thread, and
 * messages to the Unity object Menu_Friend. init must run first, because the other methods read
 * the stored activity.
 */
package jp.valdefen.president;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valdefen.util.Crypto;
import jp.valdefen.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class KumaApiHelper {

	public static final String TAG = "KumaApiHelper";

	//定数
	public static final String URL_MAIN = "http://invite-api.example/";
	/**
	 * Sent as app_id in every request and used as the prefix of the identifier that getUniqueId
	 * builds.
	 */
	public static final String APP_ID = "5";

	/**
	 * Preference key for this user's own invite code once a create call has returned one; a stored
	 * value stops any further create requests.
	 */
	public static final String SETTING_KEY_INVITE_CODE = "KUMA_API_INVITE_CODE";
	public static final String SETTING_KEY_INVITE_USED = "KUMA_API_INVITE_USED";

	/**
	 * Highest reward_count the status call has reported so far; CheckInviteOwnerStatus compares
	 * against it so that Unity hears only of increases.
	 */
	public static final String SETTING_KEY_INVITE_COUNT = "KUMA_API_INVITE_COUNT";
	public static final String SETTING_KEY_INVITE_LIMIT = "KUMA_API_INVITE_LIMIT";
	/**
	 * Set to true after one accepted code input; from then on RequestInviteInput refuses any
	 * further input.
	 */
	public static final String SETTING_KEY_INVITE_ALREADY = "KUMA_API_INVITED_ALREADY";

	/**
	 * Every UnitySendMessage call targets this game object.
	 */
	public static final String UNITY_GAME_OBJECT = "Menu_Friend";
	public static final String UNITY_METHOD_INVITATION = "GetInvitationCode";

	//プライベートフィールド
	private static String mEndpointURL;
	/**
	 * Set by init and read by the preference, dialog, intent and device-id code; it stays null
	 * until init runs.
	 */
	private static StartActivity activity;
	/**
	 * Code that ShowInviteCodeCreateDialog shows and mails; it is set from the preference or from
	 * the create reply before the dialog opens.
	 */
	private static String mInviteCode;

	//初期化
	public static void init( StartActivity ac ) {
		//エンドポイントURLを設定
		mEndpointURL = NetworkHelper.getServer(URL_MAIN);
		activity = ac;
	}

	//招待コードを作成し、招待コードを共有する
	public static String RequestInviteCreate()
	{
		//招待コード対応済みかどうか確認
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The empty default means no code has been stored yet.
		String currentInviteCode = preferences.getString(SETTING_KEY_INVITE_CODE, "");
		// Check SharedPreference
		if (currentInviteCode != "")
		{
			//既に取得済みの場合は通信しない
			mInviteCode = currentInviteCode;
			// A cached code is shown and returned without any network request.
			ShowInviteCodeCreateDialog(mInviteCode);
			return currentInviteCode;
		} else {
			//未取得の場合は通信
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add(new BasicNameValuePair("app_id", APP_ID));
			// user_key is the identifier from getUniqueId, which is an empty string if it could
			// not be built.
			post_params.add(new BasicNameValuePair("user_key", getUniqueId()));

			// RequestBase runs synchronously on the calling thread. A non-200 reply throws and
			// lands in the catch below, and a connection error yields null, which Gson parses to a
			// null result.
			try {
				// call
				String json = RequestBase("Invite", "create", post_params);

				Gson gson = new Gson();
				InviteCode created = gson.fromJson(json, InviteCode.class);
				if (created != null)
				{
					// The code is saved before the dialog opens, so later calls, including
					// RequestInviteInput, reuse it instead of creating another.
					preferences.edit().putString(SETTING_KEY_INVITE_CODE, created.reward_key).commit();
					mInviteCode = created.reward_key;
					ShowInviteCodeCreateDialog(mInviteCode);
					return mInviteCode;
				}

			}
			catch (Exception e) {
				Util.dLog(TAG, e.toString());
			}
		}

		// Reached when the reply was null or the request threw; no dialog is shown in that case.
		return null;
	}

	//招待コード入力を開始される
	public static void StartInviteInput()
	{
		ShowInviteCodeInputDialog();
	}

	/**
	 * 招待コードをAPIに送る
	 *
	 * @param inviteCode 招待コード
	 */
	public static boolean RequestInviteInput(final String inviteCode) {
		// Becomes true only when the input reply parses to an object, whether or not the server
		// accepted the code.
		boolean result = false;

		//招待コード対応済みかどうか確認
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		boolean isAlready = preferences.getBoolean(SETTING_KEY_INVITE_ALREADY, false);
		// A device that already had a code accepted gets an error dialog and false, and no request
		// is sent.
		if (isAlready) {
			ShowMessageDialog(activity.getString(R.string.invite_input_error_already), "OK");
		} else {

			//招待IDの初期化
			String currentInviteCode = preferences.getString(SETTING_KEY_INVITE_CODE, "");
			// Before the entered code is submitted, the user's own code is fetched and cached as
			// in RequestInviteCreate, but it is not shown.
			if (currentInviteCode != "")
			{
				//既に取得済みの場合は通信しない
				mInviteCode = currentInviteCode;
			} else {

				//未取得の場合は通信
				List<NameValuePair> post_params = new ArrayList<NameValuePair>();
				post_params.add(new BasicNameValuePair("app_id", APP_ID));
				post_params.add(new BasicNameValuePair("user_key", getUniqueId()));

				try {
					// call
					String json = RequestBase("Invite", "create", post_params);

					Gson gson = new Gson();
					InviteCode created = gson.fromJson(json, InviteCode.class);
					if (created != null)
					{
						preferences.edit().putString(SETTING_KEY_INVITE_CODE, created.reward_key).commit();
						mInviteCode = created.reward_key;
					}

				}
				catch (Exception e) {
					Util.dLog(TAG, e.toString());
					// An exception while creating the own code aborts the whole input with false
					// and no dialog.
					return result;
				}
			}

			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add(new BasicNameValuePair("app_id", APP_ID));
			post_params.add(new BasicNameValuePair("user_key", getUniqueId()));
			// reward_key carries the code the user typed, alongside this device's user_key.
			post_params.add(new BasicNameValuePair("reward_key", inviteCode));

			try {
				// call
				String json = RequestBase("Invite", "input", post_params);

				Gson gson = new Gson();
				Reward reward = gson.fromJson(json, Reward.class);

				if (reward != null) {
					if (reward.status) {
						//成功した場合
						preferences.edit().putBoolean(SETTING_KEY_INVITE_ALREADY, true).commit();
						ShowMessageDialog(activity.getString(R.string.invite_complete), "OK");
						// Unity is told only on success; a rejection shows the error dialog and
						// nothing more.
						UnitySendMessage("InvitationSucceed", "OK");

					} else {
						//失敗した場合
						ShowMessageDialog(activity.getString(R.string.invite_input_error), "OK");
					}

					result = true;
				}
			} catch (Exception ex) {
				//失敗した場合
				ShowMessageDialog(activity.getString(R.string.invite_input_error), "OK");
				Util.dLog(TAG, ex.toString());
			}
		}

		return result;

	}

	/**
	 * Builds the code-entry dialog on the UI thread and returns at once; the button listener
	 * handles the typed code later.
	 */
	public static void ShowInviteCodeInputDialog()
	{

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final EditText editText = new EditText(activity);

				// アラートダイアログを生成
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(R.string.invite_title);
				alertBuilder.setMessage(R.string.invite_input_description);
				alertBuilder.setView(editText);
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

				// 他のボタン処理
				alertBuilder.setPositiveButton(R.string.invite_input_submit,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {

							final String inviteCode = editText.getText().toString();
							// Empty input is ignored and the dialog simply closes.
							if (inviteCode.length() > 0)
							{
								// Off the UI thread: the request is network I/O.
								NetworkHelper.EXECUTOR.execute(new Runnable() {
									public void run() {
										KumaApiHelper.RequestInviteInput(inviteCode);
									}
								});
							}
						}
					});

				// ダイアログ表示
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();

			}
		});
	}

	//招待実績を更新する
	public static void CheckInviteOwnerStatus()
	{
		final String uniqueId = getUniqueId();

		//ID取得できなかったら処理しない
		if (uniqueId != null) {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

			// Posts Invite/status with this device's user_key.
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			post_params.add(new BasicNameValuePair("app_id", APP_ID));
			post_params.add(new BasicNameValuePair("user_key", uniqueId));

			try {
				// Runs on the calling thread; every failure, including a non-200 reply, is
				// swallowed below.
				String json = RequestBase("Invite", "status", post_params);
				Gson gson = new Gson();
				InviteOwnerStatus inviteOwner = gson.fromJson(json, InviteOwnerStatus.class);
				if (inviteOwner != null) {
					if (inviteOwner.status) {
						//招待したユーザーの実績を追加
						int cur = preferences.getInt(SETTING_KEY_INVITE_COUNT, 0);
						// Only a rise is stored and reported. With 2 stored, a reply of 3 saves 3
						// and sends "3", while a later reply of 3 or less does nothing.
						if (inviteOwner.reward_count > cur) {
							preferences.edit().putInt(SETTING_KEY_INVITE_COUNT, inviteOwner.reward_count).commit();
							//Unityに実績数を送信
							UnitySendMessage("InvitationOwnerSucceed", "" + inviteOwner.reward_count);

						}
					}

				}
			} catch (Exception ex) {
				//失敗した場合は何もしない
			}
		}
	}

	/**
	 * Gson fills these fields by JSON key name. A missing key leaves status null, and the int
	 * fields default to 0.
	 */
	class Reward {
		Boolean status;
		String message;

	}

	/**
	 * Reply of the create call; reward_key is the user's own code.
	 */
	class InviteCode {
		Boolean status;
		String message;
		String reward_key;
	}

	/**
	 * Reply of the status call; reward_count is the value CheckInviteOwnerStatus compares.
	 */
	class InviteOwnerStatus {
		Boolean status;
		String message;
		int reward_count;
		int reward_limit;
	}


	/**
	 * Shows the user's own code read-only, with a button that opens a mail chooser prefilled with
	 * it. It is posted to the UI thread, so it can be called from a worker thread.
	 */
	public static void ShowInviteCodeCreateDialog(final String inviteCode) {
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {

				final EditText editText = new EditText(activity);
				editText.setText(inviteCode);
				editText.setKeyListener(null); // 編集不可に

				// アラートダイアログを生成
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(R.string.invite_title);
				alertBuilder.setMessage(R.string.invite_description);
				alertBuilder.setView(editText);
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

				// 他のボタン処理
				alertBuilder.setPositiveButton(R.string.invite_mail_button,
								new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {

								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("plain/text");
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
								// The body formats mInviteCode rather than the parameter; both
								// callers set it to the same code before opening the dialog.
								String mailBody = String.format(activity.getString(R.string.invite_mail_body), mInviteCode);
								emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
								activity.startActivity(Intent.createChooser(emailIntent, "Mail"));
							}
						});


				// ダイアログ表示
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();

			}
		});
	}

	/**
	 * Single-button notice under the invite title. Posting to the UI thread lets
	 * RequestInviteInput call it from the executor.
	 */
	public static void ShowMessageDialog(final String Message, final String PositiveButtonCaption) {
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				// アラートダイアログを生成
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(R.string.invite_title);
				alertBuilder.setMessage(Message);

				alertBuilder.setPositiveButton(PositiveButtonCaption, null);

				// ダイアログ表示
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();

			}
		});
	}

	//UnitySendMessageラッパー
	public static void UnitySendMessage(String Method, String argv)
	{
		// Arguments are strings, so counts are sent as decimal text, for example "3".
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, Method, argv);
	}

	/**
	 * Builds the user_key. It takes the first non-null of device ID, SIM serial, subscriber ID,
	 * line number or a stored random ID, passes it with a fixed salt through Crypto.encryptMD5,
	 * prefixes APP_ID and a colon, and then applies Crypto.encrypt.
	 */
	public static String getUniqueId()
	{
			String id = "";
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

			// Without a telephony service the empty string is returned, and the fallback IDs are
			// not tried.
			if (telephonyManager == null)
				return id;

		    String deviceid = telephonyManager.getDeviceId();

		    if (deviceid == null)
		    	deviceid = telephonyManager.getSimSerialNumber();

		    if (deviceid == null)
		    	deviceid = telephonyManager.getSubscriberId();

		    if (deviceid == null)
		    	deviceid = telephonyManager.getLine1Number();

		    // The stored random ID keeps the last fallback the same across calls on one install.
		    if (deviceid == null)
		    	deviceid = getDeviceIdFromUUID();

   		    try {
   		    	String hash = Crypto.encryptMD5( deviceid + ":" + "SALT_PLACEHOLDER");
   		    	// With APP_ID "5", this gives "5:" followed by the hash.
   		    	deviceid = APP_ID + ":" + hash;
   		    	id = Crypto.encrypt(deviceid);
   		    }
   		    catch (Exception e) {
   		    	// On failure id stays empty, so requests go out with an empty user_key.
   		    	e.printStackTrace();
   		    }

		return id;
	}


	/**
	 * Returns a random UUID followed by Crypto.getGuestSeed(). It is created on the first call and
	 * kept in preferences, so it stays the same until app data is cleared.
	 */
	private static String getDeviceIdFromUUID()
	{
		// UUIDで端末をアイデンティファイ
		String prefKey = "KUMA_API_DEVICE_ID_UUID";
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	    String uuid = sharedPref.getString( prefKey, "" );
	    if( uuid.length() == 0 ) {
	      // 格納されてない場合 UUIDを作る
	      String seed = Crypto.getGuestSeed();
	      uuid = UUID.randomUUID().toString() + seed;
	      sharedPref.edit().putString( prefKey, uuid ).commit();
	    }

		return uuid;
	}

	//ベースリクエストメソッド
	public static String RequestBase(String controller, String method, List<NameValuePair> requestParams) {

		// Posts the form parameters to mEndpointURL + controller + "/" + method; for example,
		// Invite and create give the endpoint followed by Invite/create. It returns the body of a
		// 200 reply.
		String response = null;

	    // インターネットと接続するためのオブジェクトを生成する
	    HttpClient httpClient = new DefaultHttpClient();

		HttpPost request = new HttpPost(mEndpointURL + controller + "/" + method );

		//パラメータを設定する
		try {
			request.setEntity(new UrlEncodedFormEntity(requestParams, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

		    // リクエストを送信する
		    HttpResponse httpResponse = httpClient.execute(request);

		    // レスポンスデータを取得する
		    switch (httpResponse.getStatusLine().getStatusCode()) {
		        case 200:
		            response = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
		            break;

		        // A 404 or any other status throws an unchecked exception that passes the
		        // IOException catches, so callers see it after the client has been shut down.
		        case 404:
		        	throw new RuntimeException("NoData");

		        default:
		    		throw new RuntimeException("Error");
		    }

		} catch (ClientProtocolException e) {
			// 通信エラー時はnullを返す
		} catch (IOException e) {
			// 通信エラー時はnullを返す
		} finally {
			// A new client is made for each call, so its connections are released every time,
			// whether the call returned or threw.
			httpClient.getConnectionManager().shutdown();
		}

		// null here means a network or protocol error, not a missing record, because a missing
		// record throws instead.
		return response;

	}

	public static void GoGooglePlayMyself()
	{
		// Opens the store details page for this app's own package through a market: URI.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(browserIntent);
	}

	public static void OpenURL(String url)
	{
		// Any failure to open the URL, such as no app that handles it, is ignored.
		try {
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(i);

		} catch (Exception e) {

			//エラーの場合は何もしない

		}
	}

}
