/*
 * Shows the stored call history as a paged list inside an Activity and returns the tapped row's
 * number to whoever started it. onCreate registers the instance in
 * SettingsActivity.callogFragment, builds a CallLogHelper, loads the first page into logList and
 * binds that list through CallLogAdapter. The scroll listener then appends later pages while
 * stored rows remain. Tapping a row puts its contact number in the "result" extra, sets RESULT_OK
 * and finishes. The static deletingLogs list is shared with CallLogAdapter, whose caller-image
 * clicks toggle numbers in it, and it is emptied when the activity is destroyed.
 */
package com.obviza.app.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obviza.app.R;
import com.obviza.app.db.CallLogHelper;
import com.obviza.app.ui.MainActivity;
import com.obviza.app.ui.calllog.CallLogAdapter;
import com.obviza.app.ui.calllog.CallLogPojo;
import com.obviza.app.ui.calllog.ChildCallLogAdapter;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.ui.interfaces.ICallHistoryFragment;
import com.obviza.app.ui.interfaces.OnContactsInteractionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryFragment extends Activity implements ICallHistoryFragment{
    /**
     * Raw list of contact-number strings marked for deletion; being static, every instance and
     * CallLogAdapter see the same list until onDestroy clears it.
     */
    public static ArrayList deletingLogs = new ArrayList();
    ListView listView;
    CallLogHelper callLogHelper;
    CallLogAdapter callLogAdapter;
    ChildCallLogAdapter childCallLogAdapter;
    /**
     * This is the same list object callLogAdapter holds (childCallLogAdapter holds childLogList),
     * so change it in place and call notifyDataSetChanged rather than replacing it.
     */
    private final ArrayList<CallLogPojo> logList = new ArrayList<>();
    private final ArrayList<CallLogPojo> childLogList = new ArrayList<>();
    /**
     * Scratch reference reused by both loaders for the row being built and by the item click for
     * the tapped row.
     */
    CallLogPojo selectedLog =null;
    /**
     * Row offset of the last page requested; the scroll listener adds pageSize to it before each
     * fetch.
     */
    long offset=0;
    long pageSize = 10;
    /**
     * Paging stops once more than this many rows are loaded: with pageSize 10, fetches happen at
     * 10, 20 and 30 loaded rows, so at most 40 rows reach the list.
     */
    int scrollThreshold =30;
    /**
     * Total stored row count, read once in onCreate; no page is fetched once the list already
     * holds this many rows.
     */
    int callLogCount=0;
    ImageButton toolbarButton=null;
    private OnContactsInteractionListener mOnContactSelectedListener;


    @Override
    public void reloadCalllog() {

    }

    @Override
    protected void onDestroy() {
        CallHistoryFragment.deletingLogs.clear();
        // The static reference is cleared only if it still points here, so a newer instance's
        // registration is kept.
        if (SettingsActivity.callogFragment == this)
            SettingsActivity.callogFragment = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.callhistory_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.action_clear_all:
                // The in-memory list is emptied before notifying so the adapter redraws empty, and
                // deleteContacts removes the stored rows as well.
                logList.clear();
                callLogHelper.deleteContacts();
                callLogAdapter.notifyDataSetChanged();
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds childLogList in place from the helper's rows for contactNo; childCallLogAdapter is
     * not notified here, so the caller has to do it.
     */
    public void getChildCallLogs(String contactNo){
        childLogList.clear();
        Cursor cursor = callLogHelper.getChildCallLogList(contactNo);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // A failure while reading one row drops only that row and the loop moves on to
                    // the next.
                    try{
                        selectedLog = new CallLogPojo();
                        selectedLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));
                        String contactName = cursor.getString(cursor.getColumnIndex("contactName"));
                        selectedLog.setContactName(contactName);
                        selectedLog.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));
                        // Reading timestamp
                        long timeStamp = cursor.getLong(cursor.getColumnIndex("time"));
                        // The time column is passed to Date as milliseconds since the epoch and
                        // shown as year-month-day plus 12-hour time with an AM/PM marker.
                        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        String finalString = newFormat.format(new Date(timeStamp));
                        selectedLog.setTime(finalString);

                        childLogList.add(selectedLog);
                    }catch (Exception ex){
                    }
                } while (cursor.moveToNext());
            }

        }catch (SQLiteException e){
        }
        finally {
            // The cursor is closed in every case, including when the loop throws.
            if (cursor!=null)
                cursor.close();
        }

    }

    public void showChildCallLogs(String contactNo){
    }


    /**
     * Appends the page of master rows at offset to logList through loadMasterCallLogs.
     */
    public void getMasterCallLogs(long offset){
        Cursor cursor = callLogHelper.getMasterCallLogList(offset, pageSize);
        loadMasterCallLogs(cursor);
    }

    /**
     * Appends one CallLogPojo per cursor row to logList without clearing it, so successive pages
     * accumulate. The cursor is closed here and must not be used afterwards; a null or empty
     * cursor adds nothing.
     */
    public void loadMasterCallLogs(Cursor cursor){
        SimpleDateFormat newFormat = null;
        String finalString=null;
        long timeStamp  = 0;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Any exception while reading a row prints its trace and skips just that row.
                    try{
                        selectedLog = new CallLogPojo();
                        selectedLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));
                        // flag and noOfTimes are integer columns kept as decimal text, e.g. 3
                        // becomes "3", which CallLogAdapter compares with "1".
                        selectedLog.setContactType(cursor.getInt(cursor.getColumnIndex("flag"))+"");
                        selectedLog.setNoOfTimes(cursor.getInt(cursor.getColumnIndex("noOfTimes"))+"");
                        String contactName = cursor.getString(cursor.getColumnIndex("contactName"));
                        selectedLog.setContactName(contactName);
                        selectedLog.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));
                        // Reading timestamp
                        timeStamp  = cursor.getLong(cursor.getColumnIndex("lastCalledTime"));
                        newFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        finalString = newFormat.format(new Date(timeStamp));
                        selectedLog.setTime(finalString);

                        logList.add(selectedLog);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

        }catch (SQLiteException e){
        }
        finally {
            if (cursor!=null)
                cursor.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listview);

        // Registers this instance so other screens can reach it; onDestroy undoes this.
        SettingsActivity.callogFragment=this;

        listView = findViewById(R.id.list_view);




        // The helper and both adapters take MainActivity.mainActivity as their context rather than
        // this activity.
        callLogHelper = new CallLogHelper(MainActivity.mainActivity);

        // The first page (offset 0) is loaded before the adapter exists; the adapter wraps the
        // same list, so these rows show once it is set.
        getMasterCallLogs(offset);

        // add Empty View
        View emptyView = findViewById(R.id.empty);

        listView.setEmptyView(emptyView);
        listView.setDivider(new ColorDrawable(MainActivity.mainActivity.getApplicationContext().getResources().getColor(R.color.barLightColor)));
        listView.setDividerHeight(1);
        // A row's call icon places the call through the main screen.
        mOnContactSelectedListener = MainActivity.mainActivity;
        // The master adapter wraps logList, the child adapter childLogList.
        callLogAdapter = new CallLogAdapter(MainActivity.mainActivity,logList,mOnContactSelectedListener);
        childCallLogAdapter= new ChildCallLogAdapter(MainActivity.mainActivity,childLogList);
        listView.setAdapter(callLogAdapter);
        listView.setCacheColorHint(Color.rgb(36,33,32));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Items are the CallLogPojo objects held in logList, so the cast holds.
                selectedLog= (CallLogPojo)listView.getItemAtPosition(position);
                String msg = selectedLog.getContactNo();

                try {
                    Intent intent = new Intent();
                    intent.putExtra("result",msg);
                    // The starting screen receives the number under the "result" key.
                    CallHistoryFragment.this.setResult(RESULT_OK, intent);
                    finish();
                }catch(Exception ex){
                }

            }
        });

        // Read after the first page so the scroll listener can tell when every stored row has been
        // loaded.
        callLogCount  = callLogHelper.getCallLogListCount();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fetches only while stored rows remain and the last visible row is the last
                // loaded one; with 10 rows loaded and 5 visible from index 5, 5 + 5 >= 10 requests
                // the page at offset 10.
                if (callLogCount>totalItemCount){
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Check if end of the List is encountered:
                        if(totalItemCount> scrollThreshold)
                            return;
                        offset = offset + pageSize;
                        getMasterCallLogs(offset);
                        // New rows were appended to the shared logList, so notifying is enough to
                        // show them.
                        callLogAdapter.notifyDataSetChanged();
                    }
                }

            }
        });
    }
}
