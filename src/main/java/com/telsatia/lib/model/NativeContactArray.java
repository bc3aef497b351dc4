package com.telsatia.lib.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.telsatia.lib.ws.model.ContactObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The contacts of a Contacts cursor, in its order, each as a ContactObject with the display name,
 * the home, mobile and work numbers and the email addresses. Everything is read in the
 * constructor, so the caller may close the cursor right after.
 */
public class NativeContactArray extends ArrayList<ContactObject>
{
	private static final long serialVersionUID = 1L;
	
	public NativeContactArray(ContentResolver cr, Cursor contacts)
	{
		int idColumn = contacts.getColumnIndex(Contacts._ID);
		int nameColumn = contacts.getColumnIndex(Contacts.DISPLAY_NAME);
		
		contacts.moveToPosition(-1);
		while (contacts.moveToNext())
		{
			String[] contactId = { contacts.getString(idColumn) };
			ContactObject contact = new ContactObject(new JSONObject());
			contact.setDisplayName(contacts.getString(nameColumn));
			
			Cursor phones = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
				Phone.CONTACT_ID + " = ?", contactId, null);
			while (phones.moveToNext())
			{
				String type = getPhoneType(phones.getInt(1));
				
				// Numbers of other types, such as fax, are left out.
				if (type != null)
					contact.addPhoneNumber(phones.getString(0), type);
			}
			phones.close();
			
			Cursor emails = cr.query(Email.CONTENT_URI, new String[] { Email.DATA },
				Email.CONTACT_ID + " = ?", contactId, null);
			while (emails.moveToNext())
			{
				contact.addEmail(emails.getString(0));
			}
			emails.close();
			
			add(contact);
		}
	}
	
	private static String getPhoneType(int type)
	{
		switch (type)
		{
			case Phone.TYPE_HOME:
				return "home";
			case Phone.TYPE_MOBILE:
				return "mobile";
			case Phone.TYPE_WORK:
				return "work";
			default:
				return null;
		}
	}
}
