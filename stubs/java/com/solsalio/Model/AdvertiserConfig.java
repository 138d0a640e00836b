package com.solsalio.Model;

/**
 * Stand-in for the ad SDK's (com.solsalio) AdvertiserConfig: one promoted app, its name and the
 * URL of its apk.
 */
public class AdvertiserConfig {

	public String adName;
	public String apk;

	public AdvertiserConfig(String adName, String apk) {
		this.adName = adName;
		this.apk = apk;
	}
}
