package com.solsalio.View;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalio.Controller.ExchangeDataService;
import com.solsalio.Model.AdvertiserConfig;
import com.solsalio.Public.DownloadAgent;

/**
 * Stand-in for the ad SDK's (com.solsalio) ExchangeViewManager, which puts the banner of promoted
 * apps into a page. The banner is a plain column with one line for each promotion that
 * ExchangeDataService fetched; a tap on a line hands that app to DownloadAgent, which downloads it
 * with a progress notification and then opens the installer.
 */
public class ExchangeViewManager {

	private LinearLayout banner;

	/**
	 * Adds the banner at the end of the frame. The type is the page code DownloadAgent reports
	 * with.
	 */
	public void addView(final Activity activity, ViewGroup frame, final int type) {
		banner = new LinearLayout(activity);
		banner.setOrientation(LinearLayout.VERTICAL);
		for (final AdvertiserConfig ad : ExchangeDataService.getPromotions()) {
			TextView line = new TextView(activity);
			line.setText(ad.adName);
			line.setPadding(10, 10, 10, 10);
			line.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new DownloadAgent(activity, ad.apk, ad.adName, ad.adName, ad.apk, ad, type);
				}
			});
			banner.addView(line);
		}
		frame.addView(banner);
	}

	public void hideBanner() {
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}
	}

	public void showBanner() {
		if (banner != null) {
			banner.setVisibility(View.VISIBLE);
		}
	}
}
