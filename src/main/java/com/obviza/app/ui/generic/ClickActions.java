/*
 * Turns a contact or call-history selection into the number to dial. For a contact, the cursor row
 * is expanded to all its phone numbers through the contacts provider and the user picks one in a
 * dialog. The pick goes into the static SettingsActivity.callingNumber and fromContacts fields,
 * and into the phoneNumber field if the layout has one. A history selection instead stores the
 * number and opens CallLandingActivity. selectedPnoneNo(int) indexes phoneNumbers, so
 * onContactSelected must have filled it first.
 */
package com.obviza.app.ui.generic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.obviza.app.R;
import com.obviza.app.ui.CallLandingActivity;
import com.obviza.app.ui.interfaces.OnContactsInteractionListener;

import java.util.ArrayList;

public class ClickActions extends AppCompatActivity implements
        OnContactsInteractionListener {

    ArrayList<String> phoneNumbers;

    /**
     * Reads _ID from the cursor's current row, so the caller must already have positioned the
     * cursor. Every NUMBER of the Phone rows with that contact id is collected in query order,
     * duplicates included.
     */
    public void onContactSelected(Cursor cursor) {
        String contactId = "", phoneNo = "";
        String phoneNos[];
        phoneNumbers = new ArrayList<String>();
        contactId = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts._ID));
        Cursor cursorPhone = getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        while (cursorPhone.moveToNext()) {
            phoneNo = cursorPhone.getString(cursorPhone
                    .getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(phoneNo);
        }
        cursorPhone.close();

        // With zero numbers no dialog appears, and callingNumber keeps whatever value it had
        // before.
        if (phoneNumbers.size() > 0) {
            phoneNos = new String[phoneNumbers.size()];
            phoneNos = phoneNumbers.toArray(phoneNos);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.phoneNoDialoge)
                    .setItems(phoneNos, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            selectedPnoneNo(which);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * The dialog's position maps straight to a list index because the array was filled from
     * phoneNumbers in the same order.
     */
    public void selectedPnoneNo(int id) {
        SettingsActivity.callingNumber = phoneNumbers.get(id);
        SettingsActivity.fromContacts = true;
        goToDialPad();
    }

    private void goToDialPad() {
        // Returns null when the current layout has no R.id.phoneNumber; then only the static field
        // holds the number.
        EditText numberField = findViewById(R.id.phoneNumber);
        if (numberField != null) {
            numberField.setText(SettingsActivity.callingNumber);
        }
    }

    @Override
    public void selectedPnoneNo(String no) {
        SettingsActivity.callingNumber = no;
        SettingsActivity.fromContacts = true;
        goToDialPad();
    }

    public void onSelectionCleared() {

    }

    /**
     * Unlike the contact paths, this leaves fromContacts unchanged and does not write the number
     * into the phoneNumber field.
     */
    public void onHistoryContactSelected(String normalizedPhoneNumber) {
        SettingsActivity.callingNumber = normalizedPhoneNumber;
        landCall();

    }

    public void landCall() {
        // Only the empty string is rejected; any non-empty number opens CallLandingActivity.
        if (!SettingsActivity.callingNumber.equals("")
                && SettingsActivity.callingNumber.length() > 0) {
            Intent readMsg = new Intent(ClickActions.this, CallLandingActivity.class);
            startActivity(readMsg);
        }
    }
}
