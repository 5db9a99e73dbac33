/*
 * Renders CallLogPojo items, such as CallHistoryFragment's childLogList, as
 * activity_child_callloglist rows. The number goes in callNumber. In callTime go the spoken time,
 * a tab and the call time, with the call time right-aligned, at 70% size and dark grey. Items are
 * read by position from the list passed in, the same list the superclass holds, so in-place
 * changes followed by notifyDataSetChanged appear.
 */
package com.obviza.app.ui.calllog;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.obviza.app.R;

import java.util.ArrayList;

// Extend ArrayAdapter class with String elements
public class ChildCallLogAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Holds the list reference passed to the constructor, shared with the superclass.
     */
    ArrayList<CallLogPojo> logs;

    public ChildCallLogAdapter(Context context, ArrayList values) {
        super(context, R.layout.activity_callloglist, values);
        this.context = context;
        this.logs = values;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater

        View rowView = inflater.inflate(R.layout.activity_child_callloglist, parent, false);



        // 3. Get the call time textView
        TextView nameText = rowView.findViewById(R.id.callTime);
        // 4. Get the call number textView
        TextView numberText = rowView.findViewById(R.id.callNumber);

        // Get the corresponding data model
        CallLogPojo pojo = logs.get(position);
        // Only the number and the two times are shown; the item's name and count are not used.
        numberText.setText(pojo.getContactNo());

        // time must be set, since the SpannableString is built from it.
        Spannable sp = new SpannableString(pojo.getTime());

        AlignmentSpan.Standard as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        sp.setSpan(as, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan rss = new RelativeSizeSpan(.7f);
        sp.setSpan(rss, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.DKGRAY);
        sp.setSpan(fcs, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The tab separates the plain spoken time from the styled call time.
        final CharSequence cs = TextUtils.concat(pojo.getSpokenTime(),"\t", sp );
        nameText.setText(cs);
        // 5. return rowView
        return rowView;
    }
}
