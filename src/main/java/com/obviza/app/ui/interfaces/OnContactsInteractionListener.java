package com.obviza.app.ui.interfaces;

import android.database.Cursor;

/**
 * Callbacks for selections made in the contacts and call history lists.
 */
public interface OnContactsInteractionListener {
    /**
     * The cursor must be positioned on the selected contact's row.
     */
    public abstract void onContactSelected(Cursor cursor);

    public abstract void selectedPnoneNo(String phoneNumber);

    public abstract void onHistoryContactSelected(String normalizedPhoneNumber);

    public abstract void onSelectionCleared();
}
