/*
 * Lets the user pick a phone entry from the contacts app and turns the picked row into a User.
 * pickContactIntent starts the picker with the request code. The caller's onActivityResult must
 * match that code and pass the returned Intent to onPickContactResult. That method reads the
 * number, name and contact id, then looks up the same contact's email.
 */
package com.zallavia.android.base.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.zallavia.android.base.dataobjects.User;

public class PickContactsHelper {


    public static final int PICK_CONTACT_REQUEST = 33;

    static public void pickContactIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
        // setType clears the data URI set in the constructor, so the picker is driven by the
        // phone-item type alone and returns a phone data row, whose columns the result handler
        // reads.
        intent.setType(Phone.CONTENT_TYPE);
        activity.startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }


    public static User onPickContactResult(Intent data, Context context) {
        User user = new User();

        // Get the URI and query the content provider for the phone number
        Uri contactUri = data.getData();

        String[] projection = new String[]{
                Phone.NUMBER,
                Contacts.DISPLAY_NAME,
                Phone.CONTACT_ID,
        };

        Cursor cursor = context.getContentResolver().query(contactUri, projection,
                null, null, null);

        cursor.moveToFirst();

        int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
        int nameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
        int idIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
        user.setPhone(cursor.getString(numberIndex));
        user.setName(cursor.getString(nameIndex));
        String contactId = cursor.getString(idIndex);
        cursor.close();

        // Email rows are matched by the contact id from the phone row. Only the first email found
        // is stored, and a contact with no email leaves it unset.
        Cursor emails = context.getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
        if (emails.moveToFirst()) {
            try {
                int emailIndex = emails.getColumnIndex(Email.DATA);
                String email = emails.getString(emailIndex);
                user.setMedFriendEmail(email);
            } catch (CursorIndexOutOfBoundsException e) {
                Mlog.e("no email","",e);
            }
        }
        emails.close();

        return user;
    }




}
