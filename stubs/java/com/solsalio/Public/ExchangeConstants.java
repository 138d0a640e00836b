package com.solsalio.Public;

/**
 * Stand-in for the ad SDK's (com.solsalio) ExchangeConstants: the log tag that DownloadAgent and
 * the other stand-ins log under.
 */
public class ExchangeConstants {
	public static final String LOG_TAG = "exchange";
}
