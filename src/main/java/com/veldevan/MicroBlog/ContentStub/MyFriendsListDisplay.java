/*
 * Shows the signed-in user's followings (tab 0), followers (tab 1) and one user-made group (tab 2)
 * as a list whose rows each hold up to three users. Tabs 0 and 1 fetch pages from the network
 * through DataHolder.account, while the group tab reads only the local databases. generateAdapter
 * turns an id list from UserDbConnector into user rows from DbConnector, packs them three per row
 * and records the last shown id per tab in lastCursor for paging. chosenGroupId is shared by the
 * group dialogs, generateAdapter and refreshPage; each group change ends in onSwitch(2), which
 * rebuilds the group tab.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.Database.UserGroup;
import com.veldevan.MicroBlog.Database.UserTable;
import com.veldevan.MicroBlog.ListViewAdapter.UserListAdapter;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.TopicPage;
import com.veldevan.MicroBlog.service.SingleAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

public class MyFriendsListDisplay extends ListDisplay
{
	
	public MyFriendsListDisplay(Context ctx, LinearLayout root, Handler handler, int startTab)
	{
		// The 3 passed to the superclass is the tab count used to size lastCursor below. Index 2,
		// the group tab, is then marked as having no further pages and no first load, because it
		// is filled only from the local database.
		super(ctx, root, handler, 3, startTab);
		setLayoutResource(R.layout.friendtab);
		lastCursor = new int[tabCount];
		hasMore[2] = false;
		isFirstLoad[2] = false;
		for (int i = 0; i < tabCount; ++i)
			lastCursor[i] = 0;
	}
	
	@Override
	protected void initUI()
	{
		listView = (ListView) findViewById(R.id.FriendGrid);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		LinearLayout loadingLine = new LinearLayout(mCtx.getApplicationContext());
		LayoutInflater.from(mCtx.getApplicationContext()).inflate(
				R.layout.loadingline, loadingLine);
		// The footer is clickable; a tap on its LoadingFrame asks for the next page
		// (fetchData(FRESH_MORE)).
		listView.addFooterView(loadingLine, null, true);
		loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);
		// FriendTabBtn0 to FriendTabBtn2 are resolved by name, so their index matches the tab
		// number that onClick and refreshPage compare with curTab.
		Button[] friendTabBtn = new Button[3];
		for (int i = 0; i < 3; ++i)
		{
			friendTabBtn[i] = (Button) findViewById(getIdentifier("FriendTabBtn"
					+ i, "id"));
			friendTabBtn[i].setOnClickListener(this);
			friendTabBtn[i].setOnTouchListener(this);
		}
		// FriendTabBtn3 is not a tab; onClick opens TopicPage from it.
		Button searchUserBtn = (Button) findViewById(R.id.FriendTabBtn3);
		searchUserBtn.setOnTouchListener(this);
		searchUserBtn.setOnClickListener(this);
		
		Button crChGroup = (Button) findViewById(R.id.CrChoseGroup);
		Button delGroup = (Button) findViewById(R.id.DelGroup);
		Button addMember = (Button) findViewById(R.id.AddMember);
		
		crChGroup.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
		delGroup.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
		addMember.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
		delGroup.setOnClickListener(this);
		crChGroup.setOnClickListener(this);
		addMember.setOnClickListener(this);
	}
	
	@Override
	public boolean fetchData(int request)
	{
		// Dispatch happens only when the superclass call returns false, and the method reports
		// true in every case. Tabs 0 and 1 map FRESH_NEW and FRESH_MORE to the fresh and
		// fresh-more account calls; any other request does nothing for them.
		if (!super.fetchData(request))
		{
			if (request == FRESH_NEW)
			{
				if (curTab == 0)
				{
					DataHolder.account.freshMyFollowings(mCtx
							.getApplicationContext(), fetchHandler, timeBatch);
				}
				else if (curTab == 1)
				{
					DataHolder.account.freshMyFollowers(mCtx
							.getApplicationContext(), fetchHandler, timeBatch);
				}
			}
			else if (request == FRESH_MORE)
			{
				if (curTab == 0)
				{
					DataHolder.account.freshMoreMyFollowings(mCtx
							.getApplicationContext(), fetchHandler, timeBatch);
				}
				else if (curTab == 1)
				{
					DataHolder.account.freshMoreMyFollowers(mCtx
							.getApplicationContext(), fetchHandler, timeBatch);
				}
			}
			
			// The group tab ignores the request kind and always reloads through getFreshNew, since
			// its members come from the local database.
			if (curTab == 2)
			{
				super.getFreshNew();
			}
		}
		return true;
	}
	
	@Override
	protected void refreshPage()
	{
		super.refreshPage();
		Button[] friendTabBtn = new Button[3];
		for (int i = 0; i < 3; ++i)
		{
			friendTabBtn[i] = (Button) findViewById(getIdentifier("FriendTabBtn"
					+ i, "id"));
			// The active tab's button is yellow and the others are white.
			if (i == curTab)
				friendTabBtn[i].setTextColor(Color.YELLOW);
			else
				friendTabBtn[i].setTextColor(Color.WHITE);
		}
		Button crChGroup = (Button) findViewById(R.id.CrChoseGroup);
		Button delGroup = (Button) findViewById(R.id.DelGroup);
		Button addMember = (Button) findViewById(R.id.AddMember);
		// Create/choose is offered only on the group tab. Delete and add-member also need a group
		// id above 0, which is the value generateAdapter stores after it finds a group.
		if (curTab == 2)
		{
			crChGroup.setVisibility(View.VISIBLE);
			if (getChosenGroupId() > 0)
			{
				delGroup.setVisibility(View.VISIBLE);
				addMember.setVisibility(View.VISIBLE);
			}
			else
			{
				delGroup.setVisibility(View.GONE);
				addMember.setVisibility(View.GONE);
			}
		}
		else
		{
			crChGroup.setVisibility(View.GONE);
			delGroup.setVisibility(View.GONE);
			addMember.setVisibility(View.GONE);
		}
		listView.setAdapter(adapter);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void generateAdapter(boolean getMore)
	{
		super.generateAdapter(getMore);
		// PinyinHelper resources are released whenever the list being built is not the group tab.
		if (curTab != 2)
			PinyinHelper.ReleaseResource();
		// A new list is built on every call, so the getMore flag matters only through the cursor
		// handed to getFriendSelection.
		if (listData != null)
			listData.clear();
		listData = new ArrayList<HashMap<String, ?>>();
		
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// The current profile, with empty strings for the other four fields, is wrapped so that
		// the per-user connector can be opened.
		SingleAccount sinAcc = new SingleAccount(DataHolder.account
				.getMyProfile(), "", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx,
				sinAcc);
		ArrayList<Integer> domainList;
		String domain = "";
		Handler fbHandler = null;
		if (curTab == 2)
		{
			// When no group matches the chosen id, the list stays empty and message 21 carries the
			// no_group_yet text to mHandler as the title.
			UserGroup group = userDbReader.getUserGroup(getChosenGroupId());
			if (group == null)
			{
				domainList = new ArrayList<Integer>();
				Message msg = new Message();
				msg.what = 21;
				msg.obj = mCtx.getString(R.string.no_group_yet);
				mHandler.sendMessage(msg);
			}
			else
			{
				// The id of the group actually returned is stored back, so refreshPage's id > 0
				// test matches what is shown.
				setChosenGroupId(group.getGid());
				domainList = userDbReader
						.getGroupMemberSelection(getChosenGroupId());
				Message msg = new Message();
				msg.what = 21;
				msg.obj = "分组：" + group.getGname();
				mHandler.sendMessage(msg);
				// Only on the group tab does the adapter get this handler; any message it receives
				// rebuilds the group tab through onSwitch(2).
				fbHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						super.handleMessage(msg);
						onSwitch(2);
					}
				};
			}
		}
		else
		{
			// The selection for tab 0 or 1 continues after lastCursor[curTab], which is the id of
			// the last user shown on that tab.
			domainList = userDbReader.getFriendSelection(curTab, getMore,
					lastCursor[curTab]);
			Message msg = new Message();
			msg.what = 21;
			msg.obj = "我的好友";
			mHandler.sendMessage(msg);
		}
		
		/*
		 * Generate domain
		 */
		for (int i = 0; i < domainList.size(); ++i)
			domain += ", " + domainList.get(i);
		// For ids [5, 9] the loop gives ", 5, 9"; dropping the leading comma and wrapping gives "(
		// 5, 9)". An empty id list gives "()".
		if (domain.length() > 0 && domain.startsWith(","))
			domain = domain.substring(1);
		domain = "(" + domain + ")";
		
		Cursor cursor = dbReader.queryUser("_id in " + domain, null, null, null,
				null);
		cursor.moveToFirst();
		// Users are keyed by column 0 so that the packing loop can follow domainList's order
		// rather than the cursor's order.
		HashMap<Integer, HashMap<String, ?>> userMapping = new HashMap<Integer, HashMap<String, ?>>();
		while (!cursor.isAfterLast())
		{
			HashMap<String, Object> line = new HashMap<String, Object>();
			UserTable.setHashMapFromCursor(cursor, line);
			userMapping.put(cursor.getInt(0), line);
			cursor.moveToNext();
		}
		cursor.close();
		userDbReader.close();
		dbReader.close();
		
		// Pack the users into rows of three
		HashMap[] line = null;
		// i walks domainList and k counts only the users that were found, so ids with no user row
		// leave no gap. For found users [a, b, c, d] the rows are [a, b, c] and [d, null, null]. A
		// row is added when its third slot fills or at the last id. When the last id has no user,
		// a partial row is still added if it holds at least one user.
		for (int i = 0, k = 0; i < domainList.size(); ++i)
		{
			HashMap user = userMapping.get(domainList.get(i));
			int col;
			if (user != null)
			{
				col = k % 3;
				if (col == 0)
					line = new HashMap[3];
				line[col] = user;
				// After the loop this holds the id of the last user placed, which hasMoreInDb and
				// the next getFriendSelection continue from.
				lastCursor[curTab] = (Integer) user.get("_id");
				++k;
			}
			else
			{
				if (i == domainList.size() - 1 && line != null && line[0] != null)
				{
					HashMap<String, Object> data = new HashMap<String, Object>();
					// Each row gets a 1-based "id" equal to its position, plus the three-slot
					// "user_line" array.
					long id_in_hash = listData.size() + 1;
					data.put("id", id_in_hash);
					data.put("user_line", line);
					listData.add(data);
					line = null;
				}
				continue;
			}
			
			if (i == domainList.size() - 1 || col == 2)
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				long id_in_hash = listData.size() + 1;
				data.put("id", id_in_hash);
				data.put("user_line", line);
				listData.add(data);
				line = null;
			}
		}
		// The adapter receives the tab, the chosen group and fbHandler, which is null outside the
		// group tab.
		adapter = new UserListAdapter(mCtx, listData, R.layout.friends_line,
				null, null, null, curTab, getChosenGroupId(), fbHandler);
	}
	
	@Override
	public boolean hasMoreInDb()
	{
		SingleAccount sinAcc = new SingleAccount(DataHolder.account
				.getMyProfile(), "", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx,
				sinAcc);
		// The check starts from the same per-tab cursor that generateAdapter advanced.
		boolean ret = userDbReader.hasMoreFriendsInDb(curTab, lastCursor[curTab]);
		userDbReader.close();
		return ret;
	}
	
	@Override
	public void clearCursor()
	{
		// After the superclass reset, the group tab is again marked as having no first load. Every
		// per-tab cursor goes back to 0, so the next build starts from the first user.
		super.clearCursor();
		isFirstLoad[2] = false; // the group tab has no first network load
		if (lastCursor == null)
			lastCursor = new int[curTab];
		for (int i = 0; i < lastCursor.length; ++i)
			lastCursor[i] = 0;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.FriendTabBtn0 :
				// Tapping the tab that is already active scrolls the list to the top instead of
				// switching.
				if (curTab != 0)
					onSwitch(0);
				else
					listView.setSelectionFromTop(0, 0);
				break;
			case R.id.FriendTabBtn1 :
				if (1 != curTab)
					onSwitch(1);
				else
					listView.setSelectionFromTop(0, 0);
				break;
			case R.id.FriendTabBtn2 :
				if (2 != curTab)
					onSwitch(2);
				else
					listView.setSelectionFromTop(0, 0);
				break;
			case R.id.FriendTabBtn3 :
				Intent in = new Intent(mCtx.getApplicationContext(),
						TopicPage.class);
				// REORDER_TO_FRONT brings an existing TopicPage instance forward, and it is given
				// an empty extra_name.
				in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				in.putExtra("extra_name", "");
				mCtx.startActivity(in);
				break;
			case R.id.LoadingFrame:
				fetchData(FRESH_MORE);
				break;
			case R.id.CrChoseGroup :
				if (DataHolder.account != null)
				{
					UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
							mCtx.getApplicationContext(),
							DataHolder.account.getMyId());
					// The map goes from group name to id. The dialog's items follow the map's key
					// order, and a choice is resolved back to its id through the same map.
					final HashMap<String, Long> groupMap = userDbHelper.getAllGroups();
					userDbHelper.close();
					final String[] groups = new String[groupMap.size()];
					groupMap.keySet().toArray(groups);

					new AlertDialog.Builder(mCtx)
							.setTitle(R.string.choose_group)
							.setPositiveButton(R.string.create_new_group,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											final EditText gname = new EditText(
													mCtx.getApplicationContext());
											AlertDialog.Builder builder = new AlertDialog.Builder(
													mCtx)
													.setTitle(
															R.string.enter_group_name)
													.setPositiveButton(
															R.string.yes_lbl,
															new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which)
																{
																	String GroupName = gname
																			.getText()
																			.toString();
																	// An empty name, or no signed-in account, shows
																	// invalid_group_name. Otherwise insertGroup must
																	// return an id above 0 before the new group is
																	// selected and shown.
																	if (GroupName.length() > 0
																			&& DataHolder.account != null)
																	{
																		UserDbConnector userDbHelper = UserDbConnector
																				.getUserConnector(
																						mCtx.getApplicationContext(),
																						DataHolder.account
																								.getMyId());
																		long gid = userDbHelper
																				.insertGroup(GroupName);
																		userDbHelper
																				.close();
																		if (gid > 0)
																		{
																			setChosenGroupId(gid);
																			dialog.dismiss();
																			onSwitch(2);
																		}
																		else
																		{
																			Toast
																					.makeText(
																							mCtx.getApplicationContext(),
																							R.string.invalid_group_name,
																							Toast.LENGTH_SHORT)
																					.show();
																		}
																	}
																	else
																	{
																		Toast
																				.makeText(
																						mCtx.getApplicationContext(),
																						R.string.invalid_group_name,
																						Toast.LENGTH_SHORT)
																				.show();
																	}
																}
															}).setNegativeButton(
															R.string.cancel_lbl,
															null);
											builder.setView(gname);
											Dialog crdialog = builder.create();
											crdialog.show();
										}
									}).setNegativeButton(R.string.cancel_lbl,
									null).setItems(groups,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											// Choosing an existing group makes it current and
											// rebuilds the group tab.
											if (groupMap.containsKey(groups[which]))
											{
												setChosenGroupId(groupMap
														.get(groups[which]));
												onSwitch(2);
											}
										}
									}).show();
				}
				break;
			case R.id.AddMember :
				if (DataHolder.account != null)
				{
					// The progress dialog can be cancelled. Its cancel listener clears
					// initialingUsersData, so the worker below skips setup and the member picker
					// is never shown.
					final ProgressDialog pdialog = ProgressDialog
							.show(mCtx,
									mCtx.getString(R.string.wait_lbl),
									mCtx.getString(R.string.initial_users_data),
									false, true,
									new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(
												DialogInterface dialog)
										{
											initialingUsersData = false;
										}
									});
					final Dialog dialog = new Dialog(mCtx);
					dialog.setContentView(R.layout.at_user_dialog);
					dialog.setTitle(R.string.choose_user_title);
					final ListView NameList = (ListView) dialog
							.findViewById(R.id.NameList);
					
					final Handler initialComplete = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							super.handleMessage(msg);
							dialog.show();
						}
					};
					
					// Reading every followed user's names runs off the UI thread. dialog.show is
					// posted back through initialComplete, which was created on the UI thread. The
					// flag is set here, before the progress dialog can be cancelled.
					initialingUsersData = true;
					new Thread()
					{
						@Override
						public void run()
						{
							DbConnector dbHelper = DbConnector
									.getConnector(mCtx
											.getApplicationContext());
							UserDbConnector userDbHelper = UserDbConnector
									.getUserConnector(mCtx
											.getApplicationContext(),
									DataHolder.account.getMyId());
							// Each entry returned for the followed users holds at least three
							// strings. Index 0 is shown and later looked up by getUserId; the
							// search filter also tests indices 1 and 2.
							String domain = userDbHelper
									.getAllFollowingSelection();
							final List<String[]> names = dbHelper
									.queryAtUserDictionary(domain);
							userDbHelper.close();
							dbHelper.close();
							if (initialingUsersData)
							{
								pdialog.dismiss();
								EditText searchText = (EditText) dialog
										.findViewById(R.id.SearchText);
								dialog.findViewById(R.id.Cancel)
										.setOnClickListener(
												new View.OnClickListener()
												{
													@Override
													public void onClick(
															View v)
													{
														dialog.dismiss();
													}
												});
								final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										mCtx.getApplicationContext(),
										android.R.layout.simple_list_item_1);
								for (int i = 0; i < names.size(); ++i)
									adapter.add(names.get(i)[0]);
								NameList.setAdapter(adapter);
								NameList
										.setOnItemClickListener(new AdapterView.OnItemClickListener()
										{
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id)
											{
												// The picked display name is turned back into a user
												// id and added to the chosen group. On success the
												// group tab is rebuilt, otherwise
												// invalid_group_member is shown; the picker closes
												// in both cases.
												String name = parent
														.getItemAtPosition(
																position)
														.toString();
												DbConnector dbHelper = DbConnector.getConnector(mCtx.getApplicationContext());
												int uid = dbHelper.getUserId(name);
												UserDbConnector userDbHelper = UserDbConnector.getUserConnector(mCtx.getApplicationContext(), DataHolder.account.getMyId());
												boolean success = userDbHelper.insertGroupMember(getChosenGroupId(), uid);
												userDbHelper.close();
												dbHelper.close();
												if (success)
													onSwitch(2);
												else
													Toast.makeText(mCtx.getApplicationContext(),
																	R.string.invalid_group_member,
																	Toast.LENGTH_SHORT).show();
												dialog.dismiss();
											}
										});
								searchText
										.addTextChangedListener(new TextWatcher()
										{
											@Override
											public void afterTextChanged(
													Editable s)
											{
											}
											
											@Override
											public void beforeTextChanged(
													CharSequence s, int start,
													int count, int after)
											{
											}
											
											@Override
											public void onTextChanged(
													CharSequence s, int start,
													int before, int count)
											{
												// Each keystroke builds a new adapter with the
												// entries whose three strings contain the typed
												// text. Only the typed text is lowercased, so typing
												// "ab" keeps an entry whose index-1 string holds
												// "ab".
												ArrayAdapter<String> adapter = new ArrayAdapter<String>(
														mCtx
																.getApplicationContext(),
														android.R.layout.simple_list_item_1);
												String noCaseS = s.toString().toLowerCase();
												for (int i = 0; i < names
														.size(); ++i)
												{
													if (names.get(i)[0]
															.contains(noCaseS)
															|| names.get(i)[1]
																	.contains(noCaseS)
															|| names.get(i)[2]
																	.contains(noCaseS))
														adapter
																.add(names
																		.get(i)[0]);
												}
												NameList
														.setAdapter(adapter);
											}
										});
								// The flag is cleared only after the show message is sent, so a
								// later cancel of the progress dialog no longer has any effect.
								initialComplete.sendEmptyMessage(0);
								initialingUsersData = false;
							}
						}
					}.start();
				}
				break;
			case R.id.DelGroup :
				if (DataHolder.account != null)
				{
					// After confirmation the chosen group is deleted and the choice is reset to 0.
					// refreshPage then hides delete and add-member unless the rebuild finds
					// another group and stores its id.
					new AlertDialog.Builder(mCtx).setTitle(
							R.string.dele_group_title).setPositiveButton(
							R.string.yes_lbl,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
													mCtx.getApplicationContext(),
													DataHolder.account.getMyId());
									userDbHelper.deleteGroup(getChosenGroupId());
									setChosenGroupId(0);
									userDbHelper.close();
									onSwitch(2);
								}
							}).setNegativeButton(R.string.cancel_lbl, null).show();
				}
				break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The button's parent shows the pressed background from ACTION_DOWN until ACTION_UP or
		// ACTION_CANCEL. Returning false leaves the event unconsumed, so the button's click
		// listener still runs.
		View parent = (View) v.getParent();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN :
				parent
						.setBackgroundResource(R.drawable.bottom_tab2_bg_pressed);
				break;
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
				break;
			default :
				break;
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3)
	{
		// Long clicks are not consumed.
		return false;
	}
	
	/**
	 * One entry per tab holds the id of the last user shown on it, where 0 means start from the
	 * beginning.
	 */
	int[] lastCursor;
	
	public void setChosenGroupId(long chosenGroupId)
	{
		this.chosenGroupId = chosenGroupId;
	}
	
	public long getChosenGroupId()
	{
		return chosenGroupId;
	}
	
	/**
	 * 0 means no group is chosen; refreshPage tests for a value above 0.
	 */
	private long chosenGroupId = 0;
	/**
	 * This is volatile because the UI thread writes it, from the cancel listener and from
	 * AddMember, while the worker thread reads and clears it.
	 */
	volatile boolean initialingUsersData = false;
}
