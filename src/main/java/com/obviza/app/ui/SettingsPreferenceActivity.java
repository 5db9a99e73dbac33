/*
 * Shows the audio settings screen: an optimization list and three checkboxes for echo cancelling,
 * noise suppression and gain control. The activity puts PrefsFragment in its content area, and the
 * fragment rewrites each preference's summary from the stored values when created and on every
 * shared-preference change while it is resumed.
 */
package com.obviza.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.obviza.app.R;
import com.obviza.app.utils.Helper;

@SuppressWarnings("deprecation")
public class SettingsPreferenceActivity extends PreferenceActivity {
	
	/**
	 * Holds the instance that is currently alive, or null after it is destroyed.
	 */
	static Activity activity;
	
	/**
	 * These keys must match the checkbox keys in setting_preference.
	 */
	public static String PREF_ECHO = "echo";
	public static String PREF_GAINT = "gaint";
	public static String PREF_NOISE = "noise";
    static String optimizationKey = "optimization";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Helper.getActionBarHeaderColor()));
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
		activity = this;
    }

	@Override
	protected void onDestroy() {
		// Only clears the reference if it still points at this instance, so a newer screen is not
		// cleared by an older one being destroyed.
		if (activity == this) activity = null;
		super.onDestroy();
	}
	
	public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
        {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);

            //Change Summary On selected value
            ListPreference listPreference = (ListPreference) findPreference(optimizationKey);
            
            // Finds the position of the new value among the entry values and shows the entry at
            // that position; if no value matches, the index stays 0 and the first entry is shown.
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    ListPreference listPref = (ListPreference) preference;

                    int index = 0;
                    for (int i = 0; i < listPref.getEntryValues().length; i++) {
                    	if (listPref.getEntryValues()[i].equals(newValue.toString())) {
                        	index = i;
                            break;
                        }
                    }

                    preference.setSummary(listPref.getEntries()[index]);

                    // Returning true lets the new value be saved.
                    return true;
                }
            });
            
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            // Fills the summaries once at creation, since the change listener is registered only
            // later, in onResume.
            displayUpdatedValue(sharedPreferences);
        }

        @Override
        public void onPause()
        {
            // Listening only between onResume and onPause means summaries are refreshed only while
            // the screen is visible.
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume()
        {
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            displayUpdatedValue(sharedPreferences);
        }
        
        private void displayUpdatedValue(final SharedPreferences sharedPreferences)
        {
        	// findPreference needs the fragment to be attached, so nothing is updated when it is
        	// not.
        	if (isAdded())
    		{
    			ListPreference optimizationPref = (ListPreference) findPreference(optimizationKey);
                // An unset optimization value is given the default "2", whose summary is the
                // second entry.
                if (optimizationPref.getValue() == null)
    			{
                	optimizationPref.setValue("2");
                	optimizationPref.setSummary(optimizationPref.getEntries()[1]);
                }
    			else
    			{
    				// Stored values are 1-based positions in the entry list
    				optimizationPref.setSummary(optimizationPref.getEntries()[Integer.parseInt(optimizationPref.getValue()) - 1]);
    			}
                
                CheckBoxPreference cboxEcho = (CheckBoxPreference) findPreference(PREF_ECHO);
                CheckBoxPreference cboxNoice = (CheckBoxPreference) findPreference(PREF_NOISE);
                CheckBoxPreference cboxGaint = (CheckBoxPreference) findPreference(PREF_GAINT);
                
                // A missing key counts as true, so each checkbox starts checked with the summary
                // "Enabled".
                if (sharedPreferences.getBoolean(PREF_ECHO, true))
				{
                	cboxEcho.setChecked(true);
					cboxEcho.setSummary("Enabled");
				}
				else
				{
					cboxEcho.setChecked(false);
					cboxEcho.setSummary("Select AcousticEchoCanceler");
				}
                
                if (sharedPreferences.getBoolean(PREF_NOISE, true))
				{
                	cboxNoice.setChecked(true);
					cboxNoice.setSummary("Enabled");
				}
				else
				{
					cboxNoice.setChecked(false);
					cboxNoice.setSummary("Select Noise Suppressor");
				}
                
                if (sharedPreferences.getBoolean(PREF_GAINT, true))
				{
                	cboxGaint.setChecked(true);
					cboxGaint.setSummary("Enabled");
				}
				else
				{
					cboxGaint.setChecked(false);
					cboxGaint.setSummary("Select AutomaticGainControl");
				}
            } 
        }
	}
}
