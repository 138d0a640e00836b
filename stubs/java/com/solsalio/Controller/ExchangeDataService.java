package com.solsalio.Controller;

import android.app.Activity;
import android.util.Log;

import com.solsalio.Model.AdvertiserConfig;
import com.solsalio.Public.ExchangeConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's (com.solsalio) ExchangeDataService, which fetches the promoted apps.
 * The ad service is not rebuilt: the promotions come from the stand-in server, as a JSON array of
 * {"adName", "apk"} objects.
 */
public class ExchangeDataService {

	static final String PROMOTIONS_URL = "http://exchange.example/promotions.json";

	private static volatile List<AdvertiserConfig> promotions = new ArrayList<AdvertiserConfig>();

	/**
	 * Fetches the promotions on a thread of its own and answers on the activity's UI thread with
	 * their number, which is 0 when there are none or the fetch failed.
	 */
	public static void requestDataAsyn(final Activity activity, final ExchangeDataRequestListener listener) {
		new Thread() {
			public void run() {
				int count = 0;
				try {
					promotions = fetch();
					count = promotions.size();
				} catch (Exception e) {
					Log.w(ExchangeConstants.LOG_TAG, "no promotions: " + e);
				}
				final int status = count;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.dataReceived(status);
					}
				});
			}
		}.start();
	}

	public static boolean hasData() {
		return !promotions.isEmpty();
	}

	/** The promotions of the last successful fetch. */
	public static List<AdvertiserConfig> getPromotions() {
		return promotions;
	}

	private static List<AdvertiserConfig> fetch() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(PROMOTIONS_URL).openConnection();
		con.setConnectTimeout(5 * 1000);
		try {
			InputStream is = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			is.close();
			JSONArray array = new JSONArray(body.toString("UTF-8"));
			List<AdvertiserConfig> list = new ArrayList<AdvertiserConfig>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject ad = array.getJSONObject(i);
				list.add(new AdvertiserConfig(ad.getString("adName"), ad.getString("apk")));
			}
			return list;
		} finally {
			con.disconnect();
		}
	}
}
