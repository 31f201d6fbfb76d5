package jp.co.calrotec.angeldrop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * プッシュ通知(GCM)のデータを管理する
 * */
public class CGMDataMan {
	static String _regId			= "";		// GCMの登録ID
	static boolean _hasNotification	= false;	// 通知が来たかどうか

	// ゲームサーバーのアドレス(システムプロパティ angeldrop.server で変更できる)
	static String getServerUrl() {
		return System.getProperty("angeldrop.server", "http://downloads.example");
	}

	public static void setRegId(String regId) {
		_regId = regId;
	}

	public static void setHasNotification(boolean hasNotification) {
		_hasNotification = hasNotification;
	}

	// 通知のON/OFF(未設定ならON)
	public static boolean GetNotificationState(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("__CGMDataMan__notification", true);
	}

	public static void SetNotificationState(Context context, boolean state) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("__CGMDataMan__notification", state);
		e.commit();
	}

	// ゲームサーバーに登録IDを登録
	public static void regServer(Context context, String regId) {
		post("/register", regId);
	}

	// ゲームサーバーから登録IDを削除
	public static void unRegServer(String regId) {
		post("/unregister", regId);
	}

	static void post(String path, String regId) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		try {
			HttpPost post = new HttpPost(getServerUrl() + path);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("regId", regId));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				Log.e("CGMDataMan", path + ":" + status);
			}
		} catch (Exception e) {
			Log.e("CGMDataMan", path + " Exception:" + e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
