/*
 * Lets the player pick contacts and hands the invitation to another app. showContacts fills
 * mContacts, the list the adapter holds, with the contacts that have an address for the current
 * channel, and clears the checks. The binder draws each row from that list and from mChecked.
 * sendInvite collects the checked contacts' addresses, builds an SMS or e-mail intent and opens
 * the system chooser. If no app can take the intent, a toast shows and the screen stays; otherwise
 * the send is logged and the activity ends with RESULT_OK.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.utils.ContactUtils;
import com.telsatia.lib.ws.model.ContactObject;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites friends from the device's contacts. The player chooses SMS (contacts with a number) or
 * e-mail (contacts with an address), checks contacts and sends: the system chooser then offers the
 * apps that send the invitation. Closes with RESULT_OK once the invitation went out.
 */
public class YGInviteActivity extends Activity {

	// for opening this screen
	public static final String TASK = "TASK";
	
	/**
	 * Channel values kept in mChannel; getAddress and sendInvite branch on them.
	 */
	public static final int CHANNEL_SMS = 1;
	public static final int CHANNEL_EMAIL = 2;
	
	private String mLogPrefix = "invite";
	
	private int mChannel = CHANNEL_SMS;
	private ArrayList<ContactObject> mContacts = new ArrayList<ContactObject>();
	/**
	 * The checked contacts. This is a HashSet, so membership follows ContactObject's equals and
	 * hashCode.
	 */
	private HashSet<ContactObject> mChecked = new HashSet<ContactObject>();
	private ContactArrayAdapter mlvAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.invite_screen);
		
		// The TASK extra is logged, as 0 when the intent has none.
		YGLogManager.getInstance().addLog(mLogPrefix + ".start", "task:" + getIntent().getIntExtra(TASK, 0), System.currentTimeMillis());
		
		// The adapter holds mContacts itself, so showContacts changes that list in place and then
		// only notifies.
		mlvAdapter = new ContactArrayAdapter(this, mContacts, R.layout.contact_list_item);
		mlvAdapter.setViewBinder(new ContactArrayAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data) {
				final ContactObject contact = (ContactObject)data;
				((TextView)view.findViewById(R.id.tv_display_name)).setText(contact.toJSON().optString("display_name"));
				((TextView)view.findViewById(R.id.tv_display_subdata)).setText(getAddress(contact));
				
				CheckBox check = (CheckBox)view.findViewById(R.id.btn_add_check);
				// Rows are reused, so the check and its listener are set again on every bind from
				// mChecked and the current contact; otherwise a reused row would keep the previous
				// contact's state.
				check.setChecked(mChecked.contains(contact));
				check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((CheckBox)v).isChecked())
							mChecked.add(contact);
						else
							mChecked.remove(contact);
					}
				});
				return true;
			}
		});
		((ListView)findViewById(R.id.lv_contact_list)).setAdapter(mlvAdapter);
		
		findViewById(R.id.btn_choice_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContacts(CHANNEL_SMS);
			}
		});
		findViewById(R.id.btn_choice_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContacts(CHANNEL_EMAIL);
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvite();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(mLogPrefix + ".back.click", "", System.currentTimeMillis());
				finish();
			}
		});
		
		// The screen opens on the SMS list.
		showContacts(CHANNEL_SMS);
	}
	
	/**
	 * The number (SMS) or address (e-mail) the invitation goes to: the contact's first one, or null.
	 */
	private String getAddress(ContactObject contact) {
		// SMS reads the contact's "phones" array and e-mail reads its "emails" array.
		JSONArray addresses = contact.toJSON().optJSONArray((mChannel == CHANNEL_SMS) ? "phones" : "emails");
		if (addresses == null || addresses.length() == 0)
			return null;
		
		JSONObject phone = addresses.optJSONObject(0);
		// An entry that is an object gives its "number", which is "" when absent; any other entry
		// is taken as text. An empty result drops the contact in showContacts.
		return (phone != null) ? phone.optString("number") : addresses.optString(0);
	}
	
	private void showContacts(int channel) {
		
		mChannel = channel;
		// Switching channel drops every check, since a contact checked for SMS may have no address
		// for e-mail.
		mChecked.clear();
		mContacts.clear();
		
		// SMS starts from only the contacts with numbers; e-mail starts from all contacts and
		// relies on the filter below.
		ArrayList<ContactObject> contacts = (channel == CHANNEL_SMS) ?
				ContactUtils.createContactsArrayWithOnlyNumbers(this) : ContactUtils.createContactsArray(this);
		for (ContactObject contact : contacts) {
			if (!TextUtils.isEmpty(getAddress(contact)))
				mContacts.add(contact);
		}
		
		mlvAdapter.notifyDataSetChanged();
	}
	
	private void sendInvite() {
		
		ArrayList<String> addresses = new ArrayList<String>();
		// Addresses follow the list order, not the order in which contacts were checked; with none
		// checked, the method does nothing.
		for (ContactObject contact : mContacts) {
			if (mChecked.contains(contact))
				addresses.add(getAddress(contact));
		}
		if (addresses.size() == 0)
			return;
		
		Intent intent;
		int chooserTitle;
		int logTag;
		if (mChannel == CHANNEL_SMS) {
			// Numbers are joined with ";" into one recipient list: for example, "123" and "456"
			// give "smsto:123;456".
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", addresses)));
			intent.putExtra("sms_body", getString(R.string.invite_sms_message));
			chooserTitle = R.string.invite_chooser_title_sms;
			logTag = R.string.invite_log_tag_sms;
		}
		else {
			intent = new Intent(Intent.ACTION_SEND);
			// The rfc822 type asks the chooser for apps that handle e-mail messages.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[addresses.size()]));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_email_message));
			chooserTitle = R.string.invite_chooser_title_email;
			logTag = R.string.invite_log_tag_email;
		}
		
		try {
			startActivity(Intent.createChooser(intent, getString(chooserTitle)));
		}
		catch (ActivityNotFoundException e) {
			// With no app to send with, a toast shows and the screen stays open, with the checks
			// kept and nothing logged.
			Toast.makeText(this, R.string.invite_error_toast, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// the number of friends invited
		YGLogManager.getInstance().addLog(getString(logTag), String.valueOf(addresses.size()), System.currentTimeMillis());
		
		// RESULT_OK tells the caller that an app took the invitation; the empty intent carries no
		// data.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}
}
