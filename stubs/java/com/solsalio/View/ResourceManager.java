package com.solsalio.View;

import com.veldevan.MicroBlog.R;

/**
 * Stand-in for the ad SDK's (com.solsalio) ResourceManager: it answers, by the SDK's names, the ids
 * of the SDK's exchange_* resources that the app ships for DownloadAgent's download notification.
 */
public class ResourceManager {

	public static class IdMapper {
		public static int title() {
			return R.id.exchange_title;
		}

		public static int appIcon() {
			return R.id.exchange_appIcon;
		}

		public static int progress_bar() {
			return R.id.exchange_progress_bar;
		}

		public static int progress_text() {
			return R.id.exchange_progress_text;
		}

		public static int description() {
			return R.id.exchange_description;
		}
	}

	public static class LayoutMapper {
		public static int exchange_download_notification() {
			return R.layout.exchange_download_notification;
		}
	}
}
