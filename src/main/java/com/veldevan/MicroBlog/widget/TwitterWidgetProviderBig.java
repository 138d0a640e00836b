package com.veldevan.MicroBlog.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.R;

import java.util.Date;
import java.util.List;

/**
 * The big AppWidget: the normal one with three statuses at a time, the shown one and the two after
 * it in the timeline.
 */
public class TwitterWidgetProviderBig extends TwitterWidgetProvider {

	// the views of each row: item, name, date, text, thumbnail, verified sign, unread sign
	private static final int[][] rows = {
			{ R.id.item1, R.id.friend_name1, R.id.date1, R.id.status1, R.id.thumb_nail1, R.id.VerifyIcon1, R.id.ReadSign1 },
			{ R.id.item2, R.id.friend_name2, R.id.date2, R.id.status2, R.id.thumb_nail2, R.id.VerifyIcon2, R.id.ReadSign2 },
			{ R.id.item3, R.id.friend_name3, R.id.date3, R.id.status3, R.id.thumb_nail3, R.id.VerifyIcon3, R.id.ReadSign3 } };

	// the status each row shows, 0 for none
	private final long[] rowIds = new long[rows.length];

	int getLayout() {
		return R.layout.appwidget_provider_big;
	}

	public static void bindUpdateAlarm(Context context, boolean isSet) {
		bindUpdateAlarm(context, isSet, TwitterWidgetProviderBig.class);
	}

	void bindButtonAction(Context context, RemoteViews views, int appWidgetId) {
		super.bindButtonAction(context, views, appWidgetId);
		// each lower row opens its own status; a row this update did not draw keeps its intent
		if (rowIds[1] > 0)
			views.setOnClickPendingIntent(R.id.content_wrap2, buttonIntent(context, ACTION_SEE_TWITTER, appWidgetId, rowIds[1], 1));
		if (rowIds[2] > 0)
			views.setOnClickPendingIntent(R.id.content_wrap3, buttonIntent(context, ACTION_SEE_TWITTER, appWidgetId, rowIds[2], 2));
	}

	void updateTwit(Context context, RemoteViews views) {
		// The first row and the unread line are the normal widget's.
		super.updateTwit(context, views);
		// With no account the loop does not run, so rowIds keep their former values.
		if (curAccount == null) {
			return;
		}
		UserDbConnector userReader = UserDbConnector.getUserConnector(context, curAccount.getMyId());
		List<Long> ids = userReader.getTopStatusSelection(contain);
		userReader.close();
		List<Long> unread = curAccount.unreadStatusList();

		// The rows below follow the shown status in the timeline, or start at its top when the
		// shown one is not among the loaded statuses.
		int next = ids.indexOf(twitToShow) + 1;
		DbConnector dbReader = DbConnector.getConnector(context);
		for (int r = 0; r < rows.length; r++) {
			// Example: with ids [9, 7, 5, 3] and twitToShow 7 the rows show 7, 5, 3; with
			// twitToShow 4, indexOf gives -1 and the rows show 4, 9, 7. Past the end the id is 0,
			// and that row gets no click intent.
			long id = rowIds[r] = r == 0 ? twitToShow : next < ids.size() ? ids.get(next++) : 0;
			int[] row = rows[r];
			// Column positions as in the normal widget's updateTwit.
			Cursor cursor = dbReader.queryStatus("_id = ?", new String[] { id + "" }, null, null, null);
			// When it is found, the first row is drawn again here over what super drew. A status
			// that is not found hides a lower row but leaves the first row as it was.
			if (cursor.moveToFirst()) {
				views.setViewVisibility(row[0], View.VISIBLE);
				views.setTextViewText(row[1], cursor.getString(12));
				views.setTextViewText(row[2], DateFormat.format("kk:mm", new Date(cursor.getLong(7))));
				views.setTextViewText(row[3], cursor.getString(2) + "\n" + cursor.getString(11));
				views.setImageViewResource(row[4],
						cursor.getString(8).length() > 0 ? R.drawable.default_pic : R.color.transparent_background);
				views.setViewVisibility(row[5], cursor.getInt(14) > 0 ? View.VISIBLE : View.GONE);
				// INVISIBLE keeps the sign's space, so the row text stays aligned.
				views.setViewVisibility(row[6], unread.contains(id) ? View.VISIBLE : View.INVISIBLE);
			} else if (r > 0) {
				views.setViewVisibility(row[0], View.GONE);
			}
			// Closed for every row, whether or not it had a status.
			cursor.close();
		}
		dbReader.close();
	}
}
