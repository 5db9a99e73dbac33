/*
 * Turns each CallLogPojo in a shared list into a call-history row. The name line shows the contact
 * name, a call count when it is not "1", and the spoken time. The number line shows the number and
 * the call time, and each trailing part is right-aligned, smaller and dark grey. The caller image
 * gets a contact photo or a letter; clicking it toggles the number in
 * CallHistoryFragment.deletingLogs and greys the row. The call icon hands the number to the
 * OnContactsInteractionListener.
 */
package com.obviza.app.ui.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obviza.app.R;
import com.obviza.app.ui.Fragment.CallHistoryFragment;
import com.obviza.app.ui.interfaces.OnContactsInteractionListener;
import com.obviza.app.utils.Helper;

import java.util.ArrayList;

// Extend ArrayAdapter class with String elements
public class CallLogAdapter extends ArrayAdapter<String> {
    private final Context context;

    /**
     * The same list passed to the superclass; getView reads rows from it by position, so in-place
     * changes followed by notifyDataSetChanged are seen.
     */
    ArrayList<CallLogPojo> logs;

    /**
     * Receives the contact number when a row's call icon is tapped.
     */
    private OnContactsInteractionListener mOnContactSelectedListener;
    public CallLogAdapter(Context context, ArrayList values,OnContactsInteractionListener contactSelectedListener) {
        super(context, R.layout.activity_callloglist, values);
        this. mOnContactSelectedListener=contactSelectedListener;
        this.context = context;
        this.logs = values;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new row below, so listeners and background colour start fresh for
        // every row.
        View rowView = convertView;

        // 2. Get rowView from inflater
        rowView = inflater.inflate(R.layout.activity_callloglist, parent, false);



        // 3. Get the name textView
        final TextView nameText = rowView.findViewById(R.id.name);
        // 4. Get the number textView
        final TextView numberText = rowView.findViewById(R.id.number);

        final ImageView imageCaller = rowView.findViewById(R.id.caller_image);

       final ImageView imageCall =rowView.findViewById(R.id.calling_image);


        // Get the corresponding data model
        CallLogPojo pojo = logs.get(position);

        String callOutText=null;
        // A count of "1" shows only the name and any other count is appended, e.g. "Office" with
        // "3" gives "Office(3)".
        if(pojo.getNoOfTimes().equals("1")){
            callOutText= pojo.getContactName();
        }
        else{
            callOutText= pojo.getContactName() +"("+pojo.getNoOfTimes()+")";
        }

        String spokenTime=pojo.getSpokenTime();
        // A missing spoken time is shown as "0:0".
        if (spokenTime==null)
            spokenTime="0:0";

        Spannable sp = new SpannableString(spokenTime);

        // The three spans cover the whole string to right-align it, shrink it to 70% and colour it
        // dark grey; concat keeps them after the tab.
        AlignmentSpan.Standard as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        sp.setSpan(as, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan rss = new RelativeSizeSpan(.7f);
        sp.setSpan(rss, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.DKGRAY);
        sp.setSpan(fcs, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



        final CharSequence cs = TextUtils.concat(callOutText,"\t", sp );
        nameText.setText(cs);

        // The time line gets the same three spans and follows the number.
        sp = new SpannableString(pojo.getTime());
        as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        sp.setSpan(as, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        rss = new RelativeSizeSpan(.7f);
        sp.setSpan(rss, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        fcs = new ForegroundColorSpan(Color.DKGRAY);
        sp.setSpan(fcs, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        final CharSequence cs1 = TextUtils.concat(pojo.getContactNo(),"\t", sp );
        numberText.setText(cs1);

        // This check is case-sensitive: only the exact name "Unknown" skips the photo lookup, and
        // other casings still reach openDisplayPhoto, which then draws no letter.
        if (pojo.getContactName().equals("Unknown")==false)
            openDisplayPhoto(imageCaller,pojo.getContactNo(),pojo.getContactName());

        imageCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pojo is captured from this getView call, so the click reports this row's number.
                mOnContactSelectedListener.onHistoryContactSelected(pojo.getContactNo());
            }
        });

        // Toggle the row's selection for deletion
        imageCaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image's parent is the area whose background is recoloured.
                ViewGroup vp =(ViewGroup)v.getParent();

                // 0 is fully transparent, so removing a number clears the grey.
                int color =0;
                // Membership is by number, so rows that share a number toggle the same entry.
                if(CallHistoryFragment.deletingLogs.contains(pojo.getContactNo())){
                    CallHistoryFragment.deletingLogs.remove(pojo.getContactNo());
                }
                else{
                    CallHistoryFragment.deletingLogs.add(pojo.getContactNo());
                    color=Color.GRAY;
                }


                vp.setBackgroundColor(color);
            }
        });
        // 5. Return rowView
        return rowView;
    }


    /**
     * Looks up the number through PhoneLookup and shows the first match's photo if it has one. For
     * any name other than "unknown" (in any case), a letter bitmap is shown when no photo was.
     */
    public void openDisplayPhoto(ImageView imageView, String contactNo,String name) {
        ContentResolver contentResolver = this.context.getContentResolver();
        // Looks the number up through PhoneLookup's filter URI, encoding it for the path, and asks
        // only for the photo URI column.
        Cursor cursor = contentResolver.query( Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(contactNo)),
                new String[]{ContactsContract.PhoneLookup.PHOTO_URI},
                null,
                null, null);
        boolean photoShown = false;

        // Only the first match is used; with no match the image stays as inflated unless the
        // letter fallback applies.
        if (cursor.moveToFirst()) {
            String id = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));

            if (null != id) {
                // A bitmap that fails to load is ignored and leaves photoShown false, so the
                // letter is drawn instead.
                try {
                    if (!id.equals("")) {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver,
                                Uri.parse(id));
                        imageView.setImageBitmap(bitmap);
                        photoShown = true;
                    }

                }
                catch (Exception e) {
                }
            }
        }
        cursor.close();

        if(!photoShown && !name.equalsIgnoreCase("UnKnown")){
            Bitmap bitmap = Helper.getContactLetter(this.context,name);
            imageView.setImageBitmap(bitmap);
        }
    }


}
