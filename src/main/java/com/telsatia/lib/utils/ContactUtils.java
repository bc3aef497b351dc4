package com.telsatia.lib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import com.telsatia.lib.model.NativeContactArray;
import com.telsatia.lib.ws.model.ContactObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactUtils {

	/**
	 * A null projection makes the provider return every column.
	 */
	private static final String[] projectionContacts = null;

	/**
	 * Returns the count of the number of contacts on the user's device.
	 * 
	 * @param activity Reference to the activity currently active, usually 'this'.
	 * @return The integer count of the number of contacts stored on the user's device.
	 */
	public static int getContactCount(Activity activity) {
		// Counts only contacts in groups marked visible.
		String where = Contacts.IN_VISIBLE_GROUP +" = 1 ";
		String[] whereArgs = null;

		Cursor contactCursor = activity.getContentResolver().query(
			Contacts.CONTENT_URI,
			new String[] { Contacts._ID },
			where,
			whereArgs,
			Contacts.DISPLAY_NAME +" ASC"
		);

		// Count is read before the cursor is closed.
		int count = contactCursor.getCount();

		contactCursor.close();

		return count;
	}

	/**
	 * Returns the count of the number of contacts who have at least one number associated
	 * with them on the user's device.
	 * 
	 * @param activity Reference to the activity currently active, usually 'this'.
	 * @return The integer count of the number of contacts stored on the user's device.
	 */
	public static int getOnlyContactsWithNumberCount(Activity activity) {
		String where = Contacts.IN_VISIBLE_GROUP +" = 1 AND "+ Contacts.HAS_PHONE_NUMBER +" = 1";
		String[] whereArgs = null;

		Cursor contactCursor = activity.getContentResolver().query(
			Contacts.CONTENT_URI,
			new String[] { Contacts._ID },
			where,
			whereArgs,
			Contacts.DISPLAY_NAME +" ASC"
		);

		int count = contactCursor.getCount();

		contactCursor.close();

		return count;
	}

	/**
	 * Returns the count of the email address entries of visible contacts
	 * on the user's device.
	 * 
	 * @param activity Reference to the activity currently active, usually 'this'.
	 * @return The integer count of the email entries stored on the user's device.
	 */
	public static int getOnlyContactsWithEmailCount(Activity activity) {
		String where = Contacts.IN_VISIBLE_GROUP +" = 1";
		String[] whereArgs = null;
		Uri uri = Contacts.CONTENT_URI;
		// This is the Email data table, which has one row per address. A contact with two
		// addresses counts as 2.
		uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "");

		Cursor contactCursor = activity.getContentResolver().query(
			uri,
			new String[] { Contacts._ID },
			where,
			whereArgs,
			Contacts.DISPLAY_NAME +" ASC"
		);

		int count = contactCursor.getCount();

		contactCursor.close();

		return count;
	}

	/**
	 * Creates a NativeContactArray object, which is a wrapper for the
	 * ContentProvider cursor. It is able to give you an array of contacts and their information.
	 * 
	 * @param activity Reference to the activity currently active, usually 'this'.
	 * @return NativeContactArray object representing all of the contacts on the user's device.
	 */
	public static NativeContactArray createContactsArray(Activity activity) {
		ContentResolver cr = activity.getContentResolver();

		String where = Contacts.IN_VISIBLE_GROUP +" = 1 ";
		String[] whereArgs = null;

		Cursor contactCursor = cr.query(Contacts.CONTENT_URI,
			projectionContacts,
			where,
			whereArgs,
			Contacts.DISPLAY_NAME +" ASC");

		// The cursor is closed right after this, so NativeContactArray can use it only while it is
		// being constructed.
		NativeContactArray contactArray = new NativeContactArray(cr, contactCursor);

		contactCursor.close();

		return contactArray;
	}

	/**
	 * Creates a NativeContactArray object, which is a wrapper for the
	 * ContentProvider cursor. It is able to give you an array of contacts and their information.
	 * 
	 * @param activity Reference to the activity currently active, usually 'this'.
	 * @return NativeContactArray object representing all of the contacts on the user's device.
	 */
	public static NativeContactArray createContactsArrayWithOnlyNumbers(Activity activity) {
		ContentResolver cr = activity.getContentResolver();

		String where = Contacts.IN_VISIBLE_GROUP +" = 1 AND "+ Contacts.HAS_PHONE_NUMBER +" = 1";
		String[] whereArgs = null;

		Cursor contactCursor = cr.query(Contacts.CONTENT_URI,
			projectionContacts,
			where,
			whereArgs,
			Contacts.DISPLAY_NAME +" ASC");

		NativeContactArray contactArray = new NativeContactArray(cr, contactCursor);

		contactCursor.close();

		return contactArray;
	}

	/**
	 * Retrieves an array of the user's contacts in JSONArray form.
	 * 
	 * @param context Context object for the current Activity.
	 * 
	 * @return JSONArray containing the users contacts.
	 */
	public static JSONArray getContactsInJSONArray(Context context) {
		ContentResolver cr = context.getContentResolver();
		JSONArray contactArray = new JSONArray();

		/* List of contacts */
		String where = null;

		/* Set up the cursor */
		Cursor curContacts = cr.query(
			Contacts.CONTENT_URI, 
			projectionContacts,
			where,
			null,
			Contacts.DISPLAY_NAME +" ASC"
		);

		/* Loop through all the filtered contacts */
		curContacts.moveToFirst();
		// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop never runs and
		// an empty array is returned.
		while(! curContacts.isAfterLast()) {
			boolean validContact = false;

			long contactId = curContacts.getLong(curContacts.getColumnIndex(Contacts._ID));
			String displayName = curContacts.getString(curContacts.getColumnIndex(Contacts.DISPLAY_NAME));
			boolean hasPhoneNumber = ((curContacts.getInt(curContacts.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0)) ? true : false;
			int phoneType;

			/* Create the ContactObject */
			ContactObject jsonContact = new ContactObject(new JSONObject());
			jsonContact.setDisplayName(displayName);

			/* First loop through and get all of the phone numbers */
			if(hasPhoneNumber) {
				Cursor curPhones;

				where = Phone.CONTACT_ID +" = "+ contactId;

				curPhones = cr.query(Phone.CONTENT_URI, null, where, null, null);
				while(curPhones.moveToNext()) {
					String phoneNumber = curPhones.getString(curPhones.getColumnIndex(Phone.NUMBER));
					phoneType = curPhones.getInt(curPhones.getColumnIndex(Phone.TYPE));
					String phoneTypeString = "";

					switch(phoneType) {
						case Phone.TYPE_HOME: { phoneTypeString = "home"; } break;
						case Phone.TYPE_MOBILE: { phoneTypeString = "mobile"; } break;
						case Phone.TYPE_WORK: { phoneTypeString = "work"; } break;
						// Inside the switch, continue skips to the next phone row. Numbers of any
						// other type, such as fax, are neither added nor counted towards
						// validContact.
						default: { continue; }
					}

					jsonContact.addPhoneNumber(phoneNumber, phoneTypeString);
					validContact = true;
				}

				curPhones.close();
			}

			//Query and loop for every email
			where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId;
			Cursor curEmails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					    null, 
					    where, 
					    null, 
					    null);

			while (curEmails.moveToNext()) 
			{
				String email = curEmails.getString(curEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				jsonContact.addEmail(email);
				validContact = true;
			}

			curEmails.close();

			/* Only add the contact if we saved at least one phone number or email for them */
			if(validContact) {
				where = ContactsContract.Data.CONTACT_ID +" = "+ contactId
					+" AND "+ ContactsContract.Data.MIMETYPE +" = '"+ StructuredName.CONTENT_ITEM_TYPE +"'";
				Cursor curName = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);

				// Only the first structured-name row is used. Given or family name may be null.
				if(curName.moveToFirst()) {
					String firstName = curName.getString(curName.getColumnIndex(StructuredName.GIVEN_NAME));
					String lastName = curName.getString(curName.getColumnIndex(StructuredName.FAMILY_NAME));

					jsonContact.setFirstName(firstName);
					jsonContact.setLastName(lastName);
				}

				curName.close();

				/* Add the contact object to the array */
				contactArray.put(jsonContact.toJSON());
			}

			// Advance at the end of the body so that each contact is read exactly once.
			curContacts.moveToNext();
		}

		if(curContacts != null) {
			curContacts.close();
		}

		return contactArray;
	}
}
