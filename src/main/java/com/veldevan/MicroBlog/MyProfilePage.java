/*
 * Shows the signed-in account's profile, lets the user edit screen name, gender and description,
 * and lets them replace the profile picture. All background work reports back through the single
 * update_mHandler, keyed by message what codes: REFRESH_DATA repaints from the local database,
 * SUBMIT_HEAD reports the picture upload, and FRESH_HEADPIC shows a downloaded picture. A new
 * picture comes from a file browser, the gallery or the camera. File browser and camera results
 * are first sent to a crop activity, and the crop or gallery result lands in profileImgToSubmit.
 * While that field is non-null it overrides the displayed picture and enables submitImg; a refresh
 * or a successful upload clears it.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Database.UserProfile;
import com.veldevan.MicroBlog.ImageLoader.LayerImageLoader;
import com.veldevan.MicroBlog.service.TwitterService;
import com.solsalio.Controller.ExchangeDataRequestListener;
import com.solsalio.Controller.ExchangeDataService;
import com.solsalio.View.ExchangeViewManager;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfilePage extends Activity {
	/**
	 * Message what codes for update_mHandler. They must stay distinct from each other and from
	 * FRESH_HEADPIC, which shares the same switch.
	 */
	protected static final int REFRESH_DATA = 0;
	protected static final int SUBMIT_HEAD = 2;
	private static final int CROP_IMAGE = 1;
	public Handler update_mHandler;
	ImageView picture;
	TextView blogCount, friendCount, fanceCount, city;
	EditText screenName, discription;
	/**
	 * Always "m" or "f": spinner position 0 maps to "m" and any other position to "f".
	 */
	String gender = "m";
	Spinner genderChoice;
	Button refresh, editImg, submit, submitImg;
	/**
	 * A locally chosen picture that has not been uploaded yet; null when there is nothing pending.
	 */
	Bitmap profileImgToSubmit = null;
	LayerImageLoader imgLoader = null;
	/**
	 * Lets refreshPage start the picture download thread only once per repaint cycle. The profile
	 * submit clears it, so the repaint after that reply may try the download again if the file is
	 * still not on the SD card.
	 */
	boolean threadStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofile);
		initData();
		initUI();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawable(
				MyPreference
						.getThemeBackgroundDrawable(getApplicationContext()));
	}

	private void initUI() {
		// Without an account or a loaded profile there is nothing to show or edit, so the activity
		// closes before any view is looked up. The rest of the class dereferences
		// DataHolder.account on that basis.
		if (DataHolder.account == null
				|| DataHolder.account.getMyProfile() == null) {
			finish();
			return;
		}
		// Posts its result to update_mHandler with what = FRESH_HEADPIC, which is why initData must
		// run before initUI; the handler's FRESH_HEADPIC case then shows the bitmap unless a local
		// pick is pending.
		imgLoader = new LayerImageLoader(this, new String[] { DataHolder.account
				.getMyProfile().getProfileImageUrl() }, 800, 480, update_mHandler, FRESH_HEADPIC);
		picture = (ImageView) findViewById(R.id.Picture);

		blogCount = (TextView) findViewById(R.id.BlogCount);
		blogCount.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		friendCount = (TextView) findViewById(R.id.FriendCount);
		friendCount.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		fanceCount = (TextView) findViewById(R.id.FanceCount);
		fanceCount.setTextColor(MyPreference.getNameColor(getApplicationContext()));

		screenName = (EditText) findViewById(R.id.ScreenName);
		city = (TextView) findViewById(R.id.City);
		city.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		discription = (EditText) findViewById(R.id.Discription);
		genderChoice = (Spinner) findViewById(R.id.Sex);
		genderChoice.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The position-to-gender mapping must match the order of R.array.gender_text and
				// the setSelection calls in refreshPage.
				if (arg2 == 0)
					gender = "m";
				else
					gender = "f";
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String[] genderStr = getResources().getStringArray(R.array.gender_text);
		for (int i = 0; i < genderStr.length; i++)
			adapter.add(genderStr[i]);
		genderChoice.setAdapter(adapter);

		refresh = (Button) findViewById(R.id.Refresh);
		refresh.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The reloaded profile arrives as REFRESH_DATA and triggers a repaint. Dropping
				// the pending picture makes that repaint show the stored picture and disable
				// submitImg.
				DataHolder.account.freshMyProfile(update_mHandler,
						REFRESH_DATA);
				profileImgToSubmit = null;
			}

		});
		refresh.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		
		editImg = (Button) findViewById(R.id.EditImage);
		editImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doPickPhotoAction();
			}
		});
		editImg.setTextColor(MyPreference.getNameColor(getApplicationContext()));

		submit = (Button) findViewById(R.id.Submit);
		submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the flag lets the repaint caused by this submit's reply start a new
				// download if needed.
				threadStarted = false;
				DataHolder.account.updateUserProfile(getApplicationContext(),
						screenName.getText().toString(), gender,
						null, null, discription.getText().toString(),
						update_mHandler, REFRESH_DATA);
				// Stays disabled until refreshPage finds a profile in the database and re-enables
				// it.
				submit.setEnabled(false);
				submit.setTextColor(Color.GRAY);
			}
		});
		submit.setTextColor(MyPreference.getNameColor(getApplicationContext()));

		submitImg = (Button) findViewById(R.id.SubmitImage);
		submitImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Without a pending picture the click does nothing. The upload result comes back
				// as SUBMIT_HEAD.
				if (profileImgToSubmit != null)
					DataHolder.account.updateUserHeadBmp(
							getApplicationContext(), profileImgToSubmit,
							update_mHandler, SUBMIT_HEAD);
			}
		});
		submitImg.setTextColor(MyPreference.getNameColor(getApplicationContext()));

		refreshPage();
	}

	private void initData() {
		update_mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH_DATA:
					// arg1 is 1 on success and 2 on failure. Any other value, such as a plain
					// refresh reply, shows no toast, but the page is still repainted.
					if (msg.arg1 == 1) {
						Toast.makeText(getApplicationContext(),
								R.string.submit_profile_success,
								Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == 2) {
						Toast.makeText(getApplicationContext(),
								R.string.submit_profile_fail,
								Toast.LENGTH_SHORT).show();
					}
					refreshPage();
					break;
				case SUBMIT_HEAD:
					if (msg.arg1 == 1) {
						Toast.makeText(getApplicationContext(),
								R.string.submit_head_success,
								Toast.LENGTH_SHORT).show();
						// Later repaints then show the stored picture. Clicks on submitImg do
						// nothing until a new pick.
						profileImgToSubmit = null;
					} else if (msg.arg1 == 2) {
						Toast.makeText(getApplicationContext(),
								R.string.submit_head_fail, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case FRESH_HEADPIC:
					if (profileImgToSubmit == null && msg.obj != null)
						try{
						picture.setImageBitmap((Bitmap) msg.obj);
					}catch(ClassCastException e){
						
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

	}
	
	@Override
	public void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
    }
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		getWindow()
				.setBackgroundDrawable(
						MyPreference
								.getThemeBackgroundDrawable(getApplicationContext()));
		// Runs on every start. Status 0 only logs; any other status adds the exchange view into
		// MyProfileFrame.
		ExchangeDataService.requestDataAsyn(this,
				new ExchangeDataRequestListener() {

					public void dataReceived(int status) {
						if (status == 0) {
							Log.i("exchange", "failed to get request data");
						} else {
							ExchangeViewManager _evm = new ExchangeViewManager();
							_evm.addView(
									MyProfilePage.this,
									(ViewGroup) findViewById(R.id.MyProfileFrame),
									4);
						}
					}
				});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the download only when the activity is really closing, so it survives a plain
		// stop such as the camera or picker opening on top.
		if (this.isFinishing()&&imgLoader!=null)
			imgLoader.cancel();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, camera or crop leaves the pending picture and the displayed image
		// unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// The camera wrote the full image into mCurrentPhotoFile. That file is sent on to crop,
		// whose result comes back under PHOTO_PICKED_WITH_DATA, so that case serves both the
		// gallery and the crop.
		case CAMERA_WITH_DATA:
			doCropPhoto(mCurrentPhotoFile);
			break;
		case PHOTO_PICKED_WITH_DATA:
			// With "return-data" set, the crop or picker result carries the cropped bitmap in the
			// "data" extra rather than a file; a picker that ignores it hands back only the
			// picture's Uri, which is read instead. A result with neither keeps any image already
			// waiting to be submitted.
			Bitmap picked = data == null ? null : (Bitmap) data.getParcelableExtra("data");
			if (picked == null && data != null && data.getData() != null)
				try {
					picked = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				} catch (Exception e) {
				}
			if (picked != null)
				profileImgToSubmit = picked;
			if (mCurrentPhotoFile != null)
				// 若为相机图片，则将缓存删除
				try {
					mCurrentPhotoFile.delete();
				} catch (SecurityException e) {
				}
			// Cleared so that a later gallery pick, which never sets this field, cannot delete an
			// old camera file.
			mCurrentPhotoFile = null;
			if (profileImgToSubmit != null) {
				picture.setImageBitmap(profileImgToSubmit);
				submitImg.setEnabled(true);
				submitImg.setTextColor(MyPreference.getNameColor(getApplicationContext()));
			}
			break;
		// The file browser returns the chosen path in the "file" extra, and that file goes
		// straight to crop.
		case SELECT_IMAGE:
			if (data != null) {
				Bundle extras = data.getExtras();
				String s = extras.getString("file");
				File f = new File(s);
				doCropPhoto(f);
			}
			break;
		}
	}

	/**
	 * Reads the profile from the local database, not the network, and does nothing if none is
	 * stored. setText here overwrites any unsaved edits in the fields.
	 */
	protected void refreshPage() {
		if(DataHolder.account!=null){
			UserProfile me = DataHolder.account.getMyProfileInDb(getApplicationContext());
			if(me!=null){
				screenName.setEnabled(true);
				discription.setEnabled(true);
				submit.setEnabled(true);
				submit.setTextColor(MyPreference.getNameColor(getApplicationContext()));
				blogCount.setText(getString(R.string.ui_twitter) + "：" + me.getStatusesCount());
				friendCount.setText(getString(R.string.ui_following) + "：" + me.getFriendsCount());
				fanceCount.setText(getString(R.string.ui_follower) + "：" + me.getFollowersCount());
				screenName.setText(me.getScreenName());
				city.setText(me.getLocation());
				if (me.getGender().equals("m"))
					genderChoice.setSelection(0);
				else
					genderChoice.setSelection(1);
				discription.setText(me.getDescription());
				// Without a pending pick, the cached file is tried first. If there is no file and
				// no download yet, the placeholder shows and the download starts, with its result
				// arriving as FRESH_HEADPIC. If the file exists, it is shown. If there is no file
				// and a download is already running, only the placeholder shows.
				if(profileImgToSubmit==null){
					Bitmap bmp = LayerImageLoader.loadImageFromSD(800, 480, me.getProfileImageUrl());
					if(bmp==null&&!threadStarted){
						picture.setImageResource(R.drawable.default_photo);
						new Thread(imgLoader).start();
					}else if(bmp!=null){
						picture.setImageBitmap(bmp);
					}else {
						picture.setImageResource(R.drawable.default_photo);
					}
					// Set on every path through this branch, so later repaints never start a
					// second thread.
					threadStarted = true;
					submitImg.setEnabled(false);
					submitImg.setTextColor(Color.GRAY);
				}else{
					picture.setImageBitmap(profileImgToSubmit);
					submitImg.setEnabled(true);
					submitImg.setTextColor(MyPreference.getNameColor(getApplicationContext()));
				}
			} 
		}
	}


	/**
	 * Request codes for startActivityForResult, except FRESH_HEADPIC, which is a handler what
	 * code.
	 */
	private static final int CAMERA_WITH_DATA = 3;
	private static final int PHOTO_PICKED_WITH_DATA = 4;
	private static final int FRESH_HEADPIC = 5;
	protected static final int SELECT_IMAGE = 6;

	/**
	 * The file the camera writes into. doTakePhoto sets it, and the crop result deletes it and
	 * clears it.
	 */
	private File mCurrentPhotoFile;

	boolean doPickPhotoAction() {
		Dialog dialog = createPickPhotoDialog();
		dialog.show();
		return true;
	}

	private Dialog createPickPhotoDialog() {
		Context context = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		String[] choices = getResources().getStringArray(R.array.load_pic_options);
		ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,choices);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.ui_choose_photo);
		// which is the position in R.array.load_pic_options, so that array must list the file
		// browser, the gallery and the camera in that order. Passing -1 means no item starts
		// checked.
		b.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					Intent i = new Intent(getApplicationContext(),FileExplorerPage.class);
					startActivityForResult(i, SELECT_IMAGE);
					break;
				case 1:
					doPickPhotoFromGallery();
					break;
				case 2:
					doTakePhoto();
					break;
				}
			}
		});
		return b.create();
	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quotes make IMG literal, so the name is IMG_, eight date digits, an underscore and
		// six time digits, then .jpg. Two shots within the same second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	protected void doTakePhoto() {
		try {
			// 每次拍摄图片都是使用新的一个文件名称
			File cacheFolder = new File(TwitterService.APP_FOLDER+"CameraCache/");
			// mkdir creates only the last folder, so TwitterService.APP_FOLDER must already exist
			// for the camera to have somewhere to write.
			if(!cacheFolder.exists())
				cacheFolder.mkdir();
			mCurrentPhotoFile = new File(TwitterService.APP_FOLDER+"CameraCache/", getPhotoFileName());

			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有找到照相应用", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// With EXTRA_OUTPUT the camera writes the full-size image to the file instead of returning
		// only a small thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	protected void doCropPhoto(File f) {
		// Any failure to start the crop activity, not only a missing activity, ends in the toast.
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(this, "没有找到图库应用", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getCropImageIntent(Uri photoUri) {
		// Asks for a square crop scaled to 180 by 180 pixels, returned inline as a Bitmap rather
		// than written to a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	protected void doPickPhotoFromGallery() {
		try {
			// Launch picker to choose photo
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有找到图库应用", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getPhotoPickIntent() {
		// Uses the same crop extras as getCropImageIntent, so pickers that honour them return a
		// 180 by 180 square bitmap under the shared PHOTO_PICKED_WITH_DATA code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		return intent;
	}
}
