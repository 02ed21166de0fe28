// Stands in for Android's contacts provider (authority com.android.contacts), which the contact
// picker's result points into: the picked contact with its name, and its phone numbers.
package object.chinav.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Contacts by their id (1, 2, ...), each with one phone number of a Phone.TYPE_* type. Answers a
 * contact's Uri with its _ID, DISPLAY_NAME and HAS_PHONE_NUMBER, and Phone.CONTENT_URI with the
 * CONTACT_ID, TYPE (DATA2) and NUMBER of the numbers of the contact id given as the selection
 * argument.
 */
public class ContactsStandIn extends ContentProvider {

	private final List<String[]> mContacts = new ArrayList<String[]>();

	/** Registers a provider with no contacts for the contacts authority. */
	public static ContactsStandIn install() {
		return Robolectric.buildContentProvider(ContactsStandIn.class).create(Contacts.CONTENT_URI.getAuthority()).get();
	}

	/** Adds a contact and returns its Uri, as the picker hands it back. */
	public Uri addContact(String name, int phoneType, String number) {
		mContacts.add(new String[] { name, String.valueOf(phoneType), number });
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, mContacts.size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().startsWith(Phone.CONTENT_URI.getPath())) {
			MatrixCursor phones = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER });
			for (int id = 1; id <= mContacts.size(); id++) {
				// The selection text is ignored and only selectionArgs[0] is matched against the
				// contact id, unlike Android's contacts provider, which applies the selection as
				// an SQL filter.
				if (selectionArgs == null || String.valueOf(id).equals(selectionArgs[0])) {
					phones.addRow(new Object[] { id, mContacts.get(id - 1)[1], mContacts.get(id - 1)[2] });
				}
			}
			return phones;
		}
		// The projection and sort order are ignored, whereas Android's provider returns only the
		// requested columns.
		MatrixCursor contacts = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
		int id = (int) ContentUris.parseId(uri);
		if (id >= 1 && id <= mContacts.size()) {
			contacts.addRow(new Object[] { id, mContacts.get(id - 1)[0], 1 });
		}
		return contacts;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
