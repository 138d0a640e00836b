package com.solsalio.Controller;

import android.content.Context;
import android.util.Log;

import com.solsalio.Model.AdvertiserConfig;
import com.solsalio.Public.ExchangeConstants;

import java.util.List;

/**
 * Stand-in for the ad SDK's (com.solsalio) ReportThread, which tells the ad service what the user
 * did with promoted apps (action 1: downloaded for install). The ad service is not rebuilt, so the
 * report is only logged.
 */
public class ReportThread extends Thread {

	private final int action;
	private final List<AdvertiserConfig> ads;
	private final int type;
	private final int level;

	public ReportThread(int action, Context context, List<AdvertiserConfig> ads, int type, int level, int extra) {
		this.action = action;
		this.ads = ads;
		this.type = type;
		this.level = level;
	}

	public void run() {
		for (AdvertiserConfig ad : ads) {
			Log.i(ExchangeConstants.LOG_TAG, "report action " + action + " on " + ad.adName + " (page " + type
					+ ", level " + level + ")");
		}
	}
}
