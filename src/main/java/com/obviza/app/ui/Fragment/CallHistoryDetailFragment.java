/*
 * Shows a bottom sheet with the contact name, photo and call log entries for one phone number, and
 * reports the chosen number back to the host activity. The number comes from the fragment
 * arguments or the saved state in onActivityCreated and flows through setContact,
 * getContactDetails and getChildCallLogs to setCalllogDetails, which binds the list. setupDialog
 * must inflate detailView before that chain runs, because every setter looks up views inside it.
 * The call button and each list row pass a number to the listener captured in onAttach and then
 * close the sheet.
 */
package com.obviza.app.ui.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.obviza.app.R;
import com.obviza.app.db.CallLogHelper;
import com.obviza.app.ui.calllog.CallLogDetailPojo;
import com.obviza.app.ui.calllog.CallLogDetailsAdapter;
import com.obviza.app.ui.interfaces.OnContactsInteractionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryDetailFragment extends BottomSheetDialogFragment {
    /**
     * Bundle key used for both the fragment argument and the saved instance state, so newInstance,
     * onSaveInstanceState and onActivityCreated must all agree on it.
     */
    public static final String CONTACT_NO = "com.zeodialer.zeo.ui.Fragment.CONTACT_NO";
    private View detailView;
    CallLogHelper callLogHelper;
    CallLogDetailsAdapter callLogAdapter;
    ListView detailListView;
    /**
     * The adapter is built on this same list instance, so rows appended by getChildCallLogs are
     * what the list view shows; this class never clears it.
     */
    private final ArrayList<CallLogDetailPojo> callLogDetailList = new ArrayList<>();
    /**
     * Used as scratch while rows are built and then overwritten with the row the user taps.
     */
    CallLogDetailPojo selectedCallLog = null;
    boolean loaded = false;
    private Uri mContactUri;
    private String mContactNo;
    BottomSheetDialog bottomSheetDialog;
    private OnContactsInteractionListener mOnContactSelectedListener;
    /**
     * Attached to the sheet's behavior in setupDialog so that dragging the sheet fully down also
     * dismisses the fragment, not just the sheet view.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Passes the number through arguments so it is still there when the system recreates the
     * fragment.
     */
    public static CallHistoryDetailFragment newInstance(String contactNo) {
        CallHistoryDetailFragment fragment = new CallHistoryDetailFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_NO, contactNo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only after getChildCallLogs has filled callLogDetailList, so the adapter starts with
     * the full set of rows.
     */
    private void setCalllogDetails() {
        callLogAdapter = new CallLogDetailsAdapter(getActivity(), callLogDetailList);
        detailListView = detailView.findViewById(R.id.callhistory_detail_phone_list);
        detailListView.setAdapter(callLogAdapter);
        callLogAdapter.notifyDataSetChanged();
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own number is used, so tapping any entry selects the number stored on
                // that call log row.
                selectedCallLog = (CallLogDetailPojo) detailListView.getItemAtPosition(position);
                String contactNo = selectedCallLog.getContactNo();
                try {
                    // dismiss runs only if the listener call succeeds; if it throws, for example
                    // because no listener was captured, the sheet stays open.
                    mOnContactSelectedListener.onHistoryContactSelected(contactNo);
                    dismiss();
                } catch (Exception ex) {
                }
            }
        });
    }

    public void setContact(String contactNo) {
        // The number is URI-encoded so characters such as '+' or '#' survive as one path segment
        // of the phone lookup filter URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNo));
        mContactNo = contactNo;
        // From Honeycomb on, the filter URI is queried directly; on older versions lookupContact
        // first resolves it to a contact URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mContactUri = lookupUri;
        } else {
            mContactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), lookupUri);
        }
        getContactDetails();
    }

    private void setContactName(String name) {

        CollapsingToolbarLayout toolbarLayout = detailView.findViewById(R.id.callhistory_toolbar_layout);
        if (toolbarLayout != null) {
            toolbarLayout.setTitle(name);
        }
    }

    private void setContactImage(String avatar) {
        try {
            // A null or empty photo URI leaves the layout's default image in place.
            if (avatar != null && !avatar.equals("")) {
                ImageView image = detailView.findViewById(R.id.callhistory_detail_image);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(avatar));
                image.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            // A missing or unreadable photo leaves the default image
        }
    }

    /**
     * Reads rows from CallLogHelper for this number, turns each into a CallLogDetailPojo and then
     * binds them to the list.
     */
    public void getChildCallLogs(String contactNo) {
        callLogHelper = new CallLogHelper(getActivity());
        Cursor cursor = callLogHelper.getChildCallLogList(contactNo);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row has its own try, so a bad row is skipped and the loop goes on to
                    // the next.
                    try {
                        selectedCallLog = new CallLogDetailPojo();
                        selectedCallLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));
                        selectedCallLog.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
                        // The totalTime column is stored as the spoken time.
                        String callType = cursor.getString(cursor.getColumnIndex("totalTime"));
                        selectedCallLog.setSpokenTime(callType);
                        // The pattern uses a 12-hour clock with a marker, so an epoch-millisecond
                        // value falling at 14:05 local time prints as "hh" 02 with "PM", for
                        // example "2024-01-31 02:05 PM".
                        final SimpleDateFormat dateReadableFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        String callDuration = dateReadableFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
                        selectedCallLog.setTime(callDuration);
                        callLogDetailList.add(selectedCallLog);
                    } catch (Exception ex) {
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
        } finally {
            // The cursor is closed on every path, including when the query failed before the first
            // row.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Called even when no rows were read, so the list is bound to an empty adapter rather than
        // left unset.
        setCalllogDetails();

    }

    private void getContactDetails() {
        // Returns early when the fragment is detached, since the content resolver comes from the
        // activity.
        if (getActivity() == null) return;

        Cursor cursor = getActivity().getContentResolver().query(mContactUri, null, null, null, null);
        // With no cursor the method stops before the name, image and call log rows are set, so the
        // sheet stays empty.
        if (cursor == null) return;

        String contactName = null, contactID = null, imageUri = null;
        // When no contact matches, name and photo stay null, the title is set to null and the
        // photo is skipped, but call log rows are still loaded by number.
        if (cursor.moveToFirst()) {
            contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
        }

        setContactName(contactName);
        setContactImage(imageUri);
        // Call logs are looked up by the stored number, not by the contact id read above.
        getChildCallLogs(mContactNo);

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves the listener null; the click handlers then hit their catch
        // blocks instead of reporting a number.
        if (context instanceof Activity) {
            Activity destinationActivity = (Activity) context;
            try {
                mOnContactSelectedListener = (OnContactsInteractionListener) destinationActivity;
            } catch (ClassCastException ex) {
                // Rethrown with a message naming the host that lacks the interface.
                throw new ClassCastException(destinationActivity.toString() + " must implement OnContactsInteractionListener");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass creates a BottomSheetDialog, which is why the cast holds.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Expand the dialog by default:
        bottomSheetDialog = dialog;

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                // Sets the sheet to expanded when it is shown, so it opens at full height instead
                // of its peek height.
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pull the contact from savedInstanceState or our Fragment arguments:
        if (savedInstanceState == null) {
            mContactNo = getArguments() != null ? getArguments().getString(CONTACT_NO) : null;
            setContact(mContactNo);
        } else {
            // The activity is restarting, so take the contact number from the saved state.
            setContact(savedInstanceState.getString(CONTACT_NO));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current number so a recreated fragment can reload the same contact.
        outState.putString(CONTACT_NO, mContactNo);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Inflated here with no parent so it can become the dialog content; later lookups depend
        // on this view.
        detailView = View.inflate(getContext(), R.layout.calllog_detail_sheet, null);
        dialog.setContentView(detailView);
        FloatingActionButton callAction = detailView.findViewById(R.id.fab_call_history);
        callAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reports the sheet's own number rather than a row's, then closes the sheet.
                    mOnContactSelectedListener.onHistoryContactSelected(mContactNo);
                    dismiss();
                } catch (Exception ex) {
                }
            }
        });

        // After setContentView the view's parent is the sheet frame inside the dialog's
        // CoordinatorLayout, whose layout params carry the bottom sheet behavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) detailView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }
}
