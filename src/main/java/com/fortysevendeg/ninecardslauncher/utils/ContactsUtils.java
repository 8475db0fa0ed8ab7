package com.fortysevendeg.ninecardslauncher.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;

/**
 * Finds the contact behind a phone number or an email address through ContactsContract.
 */
public class ContactsUtils {

    /**
     * The contact that owns the phone number, or null when the number is empty or unknown.
     */
    public static ContactLauncherItem getContactByPhone(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.STARRED,
                        PhoneLookup.PHOTO_URI},
                null, null, null);
        ContactLauncherItem contact = read(cursor, PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
                PhoneLookup.STARRED, PhoneLookup.PHOTO_URI);
        if (contact != null) {
            contact.setHasPhone(true);
        }
        return contact;
    }

    /**
     * The contact that owns the email address, or null when the address is empty or unknown.
     */
    public static ContactLauncherItem getContactByEmail(Context context, String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
                new String[]{Email.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.PHOTO_URI},
                Email.ADDRESS + " = ?", new String[]{email}, null);
        ContactLauncherItem contact = read(cursor, Email.CONTACT_ID, Contacts.DISPLAY_NAME,
                Contacts.STARRED, Contacts.PHOTO_URI);
        if (contact != null) {
            contact.setHasEmail(true);
        }
        return contact;
    }

    /**
     * Builds the contact from the first row and closes the cursor.
     */
    private static ContactLauncherItem read(Cursor cursor, String idColumn, String nameColumn,
            String starredColumn, String photoColumn) {
        ContactLauncherItem contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = new ContactLauncherItem();
                contact.setContactId(cursor.getLong(cursor.getColumnIndex(idColumn)));
                contact.setTerm(cursor.getString(cursor.getColumnIndex(nameColumn)));
                contact.setFavorite(cursor.getInt(cursor.getColumnIndex(starredColumn)) == 1);
                contact.setUriPhoto(cursor.getString(cursor.getColumnIndex(photoColumn)));
            }
            cursor.close();
        }
        return contact;
    }
}
