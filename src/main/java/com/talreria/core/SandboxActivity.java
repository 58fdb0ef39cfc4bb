/*
 * Shows a form for overriding service settings before the app starts: API URL, app key, change
 * set, supported content types, two push keys and a data source. onCreate binds the views and
 * fills each text field's dropdown from a comma-separated history kept in shared preferences. The
 * button listener puts the typed values at the front of those histories, copies them into the
 * string-resource cache and static App fields, sets inputReceived and hands off to the splash
 * screen. The listener reads views bound in onCreate, so it depends on onCreate having run first.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;

import com.talreria.core.resources.StringResourceCache;
import com.talreria.core.tools.AppSharedPreferences;

public class SandboxActivity extends Activity {

    private static final String TAG = SandboxActivity.class.getSimpleName();
    Context mContext;
    private AutoCompleteTextView txtApiUrl;
    private AutoCompleteTextView txtAppKey;
    private AutoCompleteTextView txtChangeSet;
    private AutoCompleteTextView txtSCT;
    private Spinner txtDatasource;
    private Button button1;
    private AutoCompleteTextView txtUAAppSecret;
    private AutoCompleteTextView txtUAAppKey;
    /**
     * Set to true when the form is submitted; this class never sets it back to false.
     */
    public static boolean inputReceived=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sandbox_dialog);
		mContext = getBaseContext();

		txtApiUrl = (AutoCompleteTextView)findViewById(R.id.txtApiUrl);
		txtAppKey = (AutoCompleteTextView)findViewById(R.id.txtAppKey);
		txtChangeSet = (AutoCompleteTextView)findViewById(R.id.txtChangeSet);
		txtSCT = (AutoCompleteTextView)findViewById(R.id.txtSCT);
		txtUAAppKey = (AutoCompleteTextView)findViewById(R.id.txtUAAppKey);
		txtUAAppSecret = (AutoCompleteTextView)findViewById(R.id.txtUAAppSecret);
		txtDatasource = (Spinner)findViewById(R.id.txtDatasource);
		button1 = (Button)findViewById(R.id.button1);
		button1.setOnClickListener(buttonClickListener);

		String store1 = AppSharedPreferences.Macroview.getAppKeys();
		String store2 = AppSharedPreferences.Macroview.getApiUrl();
		String store3 = AppSharedPreferences.Macroview.getChangeSet();
		String store4 = AppSharedPreferences.Macroview.getUaAppKey();
		String store5 = AppSharedPreferences.Macroview.getUaAppSecret();
		String store6 = AppSharedPreferences.Macroview.getSct();

        // Each stored value is a comma-separated history, so splitting gives one suggestion per
        // earlier entry; an empty stored string gives a single empty suggestion.
        String[] mRes1 = store1.split(",");
        String[] mRes2 = store2.split(",");
        String[] mRes3 = store3.split(",");
        String[] mRes4 = store4.split(",");
        String[] mRes5 = store5.split(",");
        String[] mRes6 = store6.split(",");

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mRes1);
        // AutoCompleteTextView raises a threshold of 0 to 1, so suggestions appear after the first
        // typed character.
        txtAppKey.setThreshold(0);
        txtAppKey.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mRes2);
        txtApiUrl.setThreshold(0);
        txtApiUrl.setAdapter(adapter2);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mRes3);
        txtChangeSet.setThreshold(0);
        txtChangeSet.setAdapter(adapter3);

        // Adapters are numbered after the store they read, so adapter6 serves the
        // supported-content-types field and adapter4 and adapter5 serve the push key fields.
        ArrayAdapter<String> adapter6 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mRes6);
        txtSCT.setThreshold(0);
        txtSCT.setAdapter(adapter6);

        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mRes4);
        txtUAAppKey.setThreshold(0);
        txtUAAppKey.setAdapter(adapter4);

        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mRes5);
        txtUAAppSecret.setThreshold(0);
        txtUAAppSecret.setAdapter(adapter5);

        // Raised whenever this screen opens, whether or not the form is ever submitted.
        App.forceGetInstanceId = true;
	}


	/**
	 * Puts the new item first and appends the whole old history after a comma, unless the new item
	 * already contains the old text as a substring. Example: new "b" with old "a,c" gives "b,a,c";
	 * new "a,c" with old "a,c" gives "a,c". An empty old history is always contained, so the
	 * result is just the new item.
	 */
	private String appendString(String newItem,String oldItem){
        //Appends String to full string

        StringBuilder sb = new StringBuilder(newItem);
        if (!newItem.contains(oldItem))
        {
            sb.append(",");
            sb.append(oldItem);
        }

        return sb.toString();

    }
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

            String appVersion = (Utils.appVersion());

			String appKey = txtAppKey.getText().toString();
			String apiUrl = txtApiUrl.getText().toString();
			String changeSet = txtChangeSet.getText().toString();
			String uaappKey = txtUAAppKey.getText().toString();
			String uaappSecret = txtUAAppSecret.getText().toString();
			String sct = txtSCT.getText().toString();

            // The typed app key is also stored as the versioned instance id, before the histories
            // are rewritten.
            AppSharedPreferences.Macroview.setVersionedInstanceId(appKey);

            // Each history is read fresh from preferences and written back with the submitted
            // value in front, so the next dropdown lists the latest entry first.
            AppSharedPreferences.Macroview.setAppKeys(appendString(appKey, AppSharedPreferences.Macroview.getAppKeys()));
            AppSharedPreferences.Macroview.setApiUrl(appendString(apiUrl, AppSharedPreferences.Macroview.getApiUrl()));
            AppSharedPreferences.Macroview.setChangeSet(appendString(changeSet, AppSharedPreferences.Macroview.getChangeSet()));
            AppSharedPreferences.Macroview.setSct(appendString(sct, AppSharedPreferences.Macroview.getSct()));
            AppSharedPreferences.Macroview.setUaAppKey(appendString(uaappKey, AppSharedPreferences.Macroview.getUaAppKey()));
            AppSharedPreferences.Macroview.setUaAppSecret(appendString(uaappSecret, AppSharedPreferences.Macroview.getUaAppSecret()));

            // The cache receives data source, URL, change set and content types only; the app key
            // and push keys are not cached here.
            StringResourceCache.set(R.string.app_datasource, txtDatasource.getSelectedItem().toString());
			StringResourceCache.set(R.string.service_url, txtApiUrl.getText().toString());
			StringResourceCache.set(R.string.changeset_id, txtChangeSet.getText().toString());
			StringResourceCache.set(R.string.supportedContentTypes, txtSCT.getText().toString());

            // The same settings, plus the app key, are copied into static App fields, read again
            // from the views.
            App.datasource  = txtDatasource.getSelectedItem().toString();
            App.serviceURL  = txtApiUrl.getText().toString();
            App.appKey = txtAppKey.getText().toString();
            App.changeSetID = txtChangeSet.getText().toString();
            App.supportedContentTypes = txtSCT.getText().toString();
            // The flag is set before the splash screen is started, so it is already true when that
            // screen runs; finish() then takes this form off the back stack.
            inputReceived=true;
            startActivity(new Intent(SandboxActivity.this, SplashScreenActivity.class));
			finish();
		}
	};
}
