/*
 * Runs one registration at a time through mrequestRegister, which either the e-mail form or the
 * Facebook token exchange fills, so the response and error callbacks handle both paths the same
 * way. mNickname tells the shared response handler which path started the request. Progress stays
 * shown from submit until either the activity finishes with a result or showErrorDialog brings the
 * form back. onDestroy detaches from the FBSession singleton and cancels any pending request.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONObject;

/**
 * New user flow: registers the player. The flow "nuf_fb" (AuthType 2) signs in with Facebook at
 * once and exchanges the Facebook token for the player's token; any other flow ("nuf_prompt")
 * asks for a nickname and an e-mail address, or offers Facebook. A registration ends the
 * activity with RESULT_OK, "UserRegistered" and "YoinkToken"; the token is kept in the
 * preferences, where isRegisteredPlayer() reads it.
 */
public class YGNativeUserFlowActivity extends Activity implements WSRequest.IWSRequestCallback, YGAuthenticationListener {

	// for opening this screen
	public static final String USERFLOW_NAME = "UserflowName";
	/**
	 * Only the value AUTH_FACEBOOK starts Facebook sign-in at once; an absent extra reads as 0 and
	 * leaves the form showing.
	 */
	public static final String AUTH_TYPE = "AuthType";
	public static final int AUTH_FACEBOOK = 2;
	
	public static final String USER_REGISTERED = "UserRegistered";
	
	/**
	 * Prefix of every log tag written here, giving for example "nuf.email.click" or
	 * "nuf.registered".
	 */
	private String mLogPrefix = "nuf";
	
	private EditText metNickname;
	private EditText metEmail;
	
	// the e-mail registration or the Facebook token exchange
	private WSRequest mrequestRegister = null;
	/**
	 * Nickname sent with the pending e-mail request; null for the Facebook path, so a Facebook
	 * registration leaves the player's nickname unchanged.
	 */
	private String mNickname = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Comes after requestWindowFeature, which Android requires to be called before any content
		// is set.
		setContentView(R.layout.nuf_title_screen);
		
		metNickname = (EditText)findViewById(R.id.et_nickname);
		metEmail = (EditText)findViewById(R.id.tv_email);
		metNickname.setText(((YGApplication)getApplication()).getPlayer().getNickname());
		
		findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".email.click", "", System.currentTimeMillis());
				registerByEmail();
			}
		});
		findViewById(R.id.btn_login_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".facebook.click", "", System.currentTimeMillis());
				loginFacebook();
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".close.click", "", System.currentTimeMillis());
				finish();
			}
		});
		
		Intent intent = getIntent();
		YGLogManager.getInstance().addLog(mLogPrefix + ".start", "name:" + intent.getStringExtra(USERFLOW_NAME), System.currentTimeMillis());
		
		if (intent.getIntExtra(AUTH_TYPE, 0) == AUTH_FACEBOOK) {
			loginFacebook();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// FBSession is a singleton, so a listener left registered would keep this finished
		// activity reachable and still get callbacks.
		FBSession.getInstance().removeAuthListener(this);
		if (mrequestRegister != null)
			mrequestRegister.cancel();
		
		super.onDestroy();
	}
	
	private void showProgress(boolean show) {
		findViewById(R.id.grp_nuf_progress).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.grp_nuf_main).setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	private void registerByEmail() {
		
		// Trimmed first, so a nickname of spaces counts as empty and shows the error icon.
		String nickname = metNickname.getText().toString().trim();
		// A nickname is required; the e-mail address is checked by the server.
		if (nickname.length() == 0) {
			findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
			return;
		}
		findViewById(R.id.iv_nickname_error).setVisibility(View.GONE);
		
		WSRequestFactory factory = ((YGApplication)getApplication()).getRequestFactory();
		mrequestRegister = factory.createRequestRegisterByEmail(this, metEmail.getText().toString().trim(), nickname);
		// When the factory gives no request, nothing is sent and the form stays usable for another
		// try.
		if (mrequestRegister != null) {
			mNickname = nickname;
			mrequestRegister.submit();
			showProgress(true);
		}
	}
	
	private void loginFacebook() {
		// The progress view hides again only through showErrorDialog; a successful sign-in leads
		// on to the token exchange.
		showProgress(true);
		FBSession.getInstance().addAuthListener(this);
		FBSession.getInstance().relogin(this);
	}
	
	// YGAuthenticationListener interface
	@Override
	public void loginSucceeded(String token) {
		
		// Removed at once, so a later sign-in reported by the session cannot start a second token
		// exchange.
		FBSession.getInstance().removeAuthListener(this);
		
		WSRequestFactory factory = ((YGApplication)getApplication()).getRequestFactory();
		mrequestRegister = factory.createRequestAuthByFB(this, token);
		if (mrequestRegister != null) {
			mNickname = null;
			mrequestRegister.submit();
		}
	}
	
	@Override
	public void loginFailed(int errorCode, String errorMsg) {
		
		FBSession.getInstance().removeAuthListener(this);
		// Code 0 never equals STATUS_NETWORK_ERROR, so a failed Facebook sign-in shows the server
		// error image.
		showErrorDialog(0);
	}
	
	// WSRequestCallback interface
	@Override
	public void receivedResponse(WSRequest request) {
		
		// Only the pending request counts; clearing the field marks that no request is pending any
		// more.
		if (request == mrequestRegister) {
			mrequestRegister = null;
			
			// {"yuser":{"yid":...,"yoink_token":...}}
			JSONObject user = ((JSONObject)request.getResult()).optJSONObject("yuser");
			// A missing "yuser" object and a missing or empty token both end in the error dialog,
			// as optString gives "" for an absent key.
			String token = (user != null) ? user.optString("yoink_token") : "";
			if (token.length() == 0) {
				showErrorDialog(0);
				return;
			}
			
			YGApplication app = (YGApplication)getApplication();
			app.getPreferences().setYoinkToken(token);
			
			Player player = app.getPlayer();
			// optInt gives 0 when "yid" is absent, and that 0 is stored as the player's id.
			player.setYoinkId(user.optInt("yid"));
			if (mNickname != null)
				player.setNickname(mNickname);
			app.getPreferences().savePlayer(player);
			
			YGLogManager.getInstance().addLog(mLogPrefix + ".registered", "", System.currentTimeMillis());
			
			Intent data = new Intent();
			data.putExtra(USER_REGISTERED, true);
			data.putExtra(YGApplication.INFO_YOINK_TOKEN, token);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void receivedError(WSRequest request) {
		
		if (request == mrequestRegister) {
			mrequestRegister = null;
			// The request's status code chooses between the connection and the server error image.
			showErrorDialog(request.getResultStatusCode());
		}
	}
	
	private void showErrorDialog(int errorCode) {
		
		showProgress(false);
		
		// 1001: no connection
		YGErrorDialog dialog = new YGErrorDialog(this);
		// Only STATUS_NETWORK_ERROR shows the connection image; every other code, 0 included,
		// shows the server image.
		dialog.setMessageImage((errorCode == WSRequest.STATUS_NETWORK_ERROR) ? R.drawable.error_msg_connection : R.drawable.error_msg_server);
		dialog.show();
	}
}
