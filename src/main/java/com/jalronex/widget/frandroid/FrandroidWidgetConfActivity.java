/*
 * Configuration screen for one widget instance. The user picks a refresh interval from a spinner,
 * and Save stores the matching millisecond value in private shared preferences.
 * getRefreshRateUserPeference reads that value back when the widget schedules its next refresh.
 * Save and Cancel both return RESULT_OK with the widget id and close the screen.
 */
package com.jalronex.widget.frandroid;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class FrandroidWidgetConfActivity extends Activity {
	
	/**
	 * Stays -1 when the intent has no extras; with extras but no id, it becomes
	 * INVALID_APPWIDGET_ID.
	 */
	int mAppWidgetId = -1;
	// Noms utilisés pour l'enregistrement des préférences utilisateur
	static final String KEY_PREFS = "com.jalronex.widget.FrandroidWidget.KEYS";
	static final String KEY_REFRESH = "KEY_REFRESH";
	
	/**
	 * Spinner positions index this array directly, so R.array.refresh must list its choices in
	 * this order, with no more than six entries. The values are 2, 5, 10, 30, 60 and 120 minutes.
	 */
	public static final int REFRESH_RATE_MILLIS[] = new int[]{
											120000,	// 0
											300000,	// 1
											600000,	// 2
											1800000,// 3
											3600000, // 4
											7200000// 5
										};
	
	/**
	 * Used as the saved value if no selection has been reported before Save is pressed.
	 */
	int refreshRateSelected = REFRESH_RATE_MILLIS[0];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefrefresh);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    mAppWidgetId = extras.getInt(
		            AppWidgetManager.EXTRA_APPWIDGET_ID, 
		            AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		Spinner spinner = findViewById(R.id.listUpdateRate);
		spinner.setOnItemSelectedListener(itemSelected);
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.refresh)); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
				
		Button btnSave = findViewById(R.id.btnSavePrefs);
		btnSave.setOnClickListener(evtSaveButton);
		
		Button btnCancel = findViewById(R.id.btnCancelPrefs);
		btnCancel.setOnClickListener(evtCancelButton);
	}
	
	// Une méthode pour sauver les préférences utilisateurs
	private void saveUserPreferences(String key, int value)
	{
		SharedPreferences.Editor prefs = getSharedPreferences(KEY_PREFS,MODE_PRIVATE).edit();
		prefs.putInt(key,value);
		// commit writes synchronously, so the next read of the preference already sees the new
		// rate.
		prefs.commit();
	}
	
	// Cette fonction récupère la REFRESH_RATE enregistrée par l'utilisateur
	// Et si il n'y en a pas elle définit la première valeur du tableau REFRESH_RATE_MILLIS
	public static int getRefreshRateUserPeference( Context c )
	{
		// With nothing saved, this returns 120000 ms, which is two minutes.
		return c.getSharedPreferences(KEY_PREFS, MODE_PRIVATE).getInt(KEY_REFRESH, REFRESH_RATE_MILLIS[0]);	
	}
	
	View.OnClickListener evtSaveButton = new View.OnClickListener() {
		
		public void onClick(View v) 
		{
			saveUserPreferences(KEY_REFRESH,refreshRateSelected);

			
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	
	
	View.OnClickListener evtCancelButton = new View.OnClickListener() {
		
		public void onClick(View v) 
		{			
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// Cancel stores nothing, so the previously saved rate, or the two-minute default,
			// stays in force.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	
	AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {

		// Quand l'utilisateur a chosi l'une des préférence de RefreshRate
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// For example, position 3 gives 1800000 ms, which is 30 minutes.
			refreshRateSelected = REFRESH_RATE_MILLIS[pos];
		}

		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
}
