package com.solsalio.Controller;

/**
 * Stand-in for the ad SDK's (com.solsalio) callback of ExchangeDataService.requestDataAsyn. It is
 * called on the UI thread; 0 means that no promotion could be had.
 */
public interface ExchangeDataRequestListener {
	void dataReceived(int status);
}
