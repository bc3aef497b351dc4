/*
 * Lets the player change his photo and nickname and sends them to the server. The screen starts
 * from the stored player. A photo chosen in SelectPhotoDialog only changes mPhotoUrl and the
 * picture shown. Save checks the nickname, builds the JSON profile and submits one request, and
 * the button stays off until the answer comes. Only a response to that request updates the player
 * in memory and writes him to the preferences; an error shows a dialog and leaves the player as he
 * was.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.SelectPhotoDialog;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's profile: his photo, picked with SelectPhotoDialog, and his nickname. Save sends
 * both to the server ({"display_name":..., "photo_1":...}) and, once it took them, keeps them in
 * the preferences.
 */
public class UserProfileActivity extends Activity implements WSRequest.IWSRequestCallback {

	/**
	 * Prefix of every log key this screen writes, such as "profile.save.click".
	 */
	private String mLogPrefix = "profile";
	
	private AsyncImageView mivPhoto;
	private EditText metNickname;
	private View mbtnSave;
	
	// photo URL chosen, shown until saved
	private String mPhotoUrl = null;
	/**
	 * The nickname sent with the pending request. It is set only once the request exists, so the
	 * response stores what was sent even if the field has changed since.
	 */
	private String mNickname = null;
	
	/**
	 * The pending save request, or null. Both callbacks clear it, so it only ever holds a request
	 * that has not been answered yet.
	 */
	private WSRequest mrequestSave = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.user_profile_screen);
		
		YGApplication app = (YGApplication)getApplication();
		Player player = app.getPlayer();
		mPhotoUrl = player.getPhotoUrl1();
		
		mivPhoto = (AsyncImageView)findViewById(R.id.iv_user_photo);
		// Gender 2 picks the girl avatar and any other value the boy avatar; the avatar is set
		// before the stored photo is fetched.
		mivPhoto.setImageResource((player.getGender() == 2) ? R.drawable.avatar_girl_default : R.drawable.avatar_boy_default);
		mivPhoto.fetch(mPhotoUrl, app);
		
		metNickname = (EditText)findViewById(R.id.et_nickname);
		metNickname.setText(player.getNickname());
		
		findViewById(R.id.iv_photo_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".photo.click", "", System.currentTimeMillis());
				
				SelectPhotoDialog dialog = new SelectPhotoDialog(UserProfileActivity.this, mPhotoUrl);
				dialog.setOnItemSelectedListener(new SelectPhotoDialog.OnItemSelectedListener() {
					@Override
					public void itemSelected(String itemName, Drawable itemImage) {
						// The new choice is kept only in mPhotoUrl; the player changes only after
						// Save succeeds.
						mPhotoUrl = itemName;
						// The picture may still be loading; then it is fetched again.
						if (itemImage != null)
							mivPhoto.setImageDrawable(itemImage);
						else
							mivPhoto.fetch(itemName, (YGApplication)getApplication());
					}
				});
				dialog.show();
			}
		});
		
		mbtnSave = findViewById(R.id.btn_save);
		mbtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".save.click", "", System.currentTimeMillis());
				saveProfile();
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".close.click", "", System.currentTimeMillis());
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		
		if (mrequestSave != null)
			mrequestSave.cancel();
		
		super.onDestroy();
	}
	
	private void saveProfile() {
		
		String nickname = metNickname.getText().toString().trim();
		// The text is trimmed first, so a nickname of only spaces counts as empty: the error mark
		// shows and nothing is sent.
		if (nickname.length() == 0) {
			findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
			return;
		}
		findViewById(R.id.iv_nickname_error).setVisibility(View.GONE);
		
		String profile;
		try {
			JSONObject jsonProfile = new JSONObject();
			jsonProfile.put("display_name", nickname);
			// putOpt skips a null photo URL, so the profile then holds only display_name.
			jsonProfile.putOpt("photo_1", mPhotoUrl);
			profile = jsonProfile.toString();
		}
		catch (JSONException e) {
			return;
		}
		
		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory factory = app.getRequestFactory();
		mrequestSave = factory.createRequestSetUserProfile(this, app.getAppId(), profile);
		// When the factory gives no request, nothing is sent and Save stays enabled.
		if (mrequestSave != null) {
			mNickname = nickname;
			mrequestSave.submit();
			mbtnSave.setEnabled(false);
		}
	}
	
	// WSRequestCallback interface
	@Override
	public void receivedResponse(WSRequest request) {
		
		// Only the answer to the pending save counts; responses to other requests are ignored.
		if (request == mrequestSave) {
			mrequestSave = null;
			mbtnSave.setEnabled(true);
			
			YGApplication app = (YGApplication)getApplication();
			Player player = app.getPlayer();
			player.setNickname(mNickname);
			player.setPhotoUrl1(mPhotoUrl);
			app.getPreferences().savePlayer(player);
		}
	}
	
	@Override
	public void receivedError(WSRequest request) {
		
		if (request == mrequestSave) {
			mrequestSave = null;
			mbtnSave.setEnabled(true);
			
			YGErrorDialog dialog = new YGErrorDialog(this);
			// A network error shows the connection message; any other status shows the server
			// message.
			dialog.setMessageImage((request.getResultStatusCode() == WSRequest.STATUS_NETWORK_ERROR) ? R.drawable.error_msg_connection : R.drawable.error_msg_server);
			dialog.show();
		}
	}
}
