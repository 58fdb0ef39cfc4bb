package com.talreria.core;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.AppSharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoyaltyLinkingActivity  extends MVLBaseAppActivity{
	/**
	 * Intent extra key for the starting URL; its host is the only one whose pages are loaded with
	 * the token header.
	 */
	public static String EXTERNAL_REFERENCE = "externalReference";
	
	private static String LOYALTY_TOKEN_SAVE_URL = "dfmp://PlayerPortalToken/Save";
	private static String LOYALTY_TOKEN_REMOVE_URL = "dfmp://PlayerPortalToken/Remove";
	private static String LOYALTY_TOKEN = "PlayerPortalToken";

	private String TAG = "LoyaltyLinkingActivity";
	private String externalReference = null;
	private WebView loyaltyLinkingWebView;
	/**
	 * Header map shared by the first load and by every same-host navigation;
	 * shouldOverrideUrlLoading changes it, so later loads carry the newest token.
	 */
	private Map<String,String> headers = new HashMap<String, String>();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		Configuration config = getBaseContext().getResources().getConfiguration();
    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.activity_loyalty_linking);
		externalReference = getIntent().getExtras().getString(EXTERNAL_REFERENCE);
		String token = "";
		try{
			// The Macroview token takes precedence, and the Package token is only a fallback when
			// the first is null; when both are null an empty value is sent, so the header key is
			// present even without a stored token.
			token = AppSharedPreferences.Macroview.getLoyaltyToken();
			if(token == null){
				token = AppSharedPreferences.Package.getToken();
			}
			if(token == null) token = "";				
			headers.put(LOYALTY_TOKEN, token);
		}catch(Exception ex){
			
		}
		loyaltyLinkingWebView = (WebView) findViewById(R.id.loyaltyLinkingWebView);
		loyaltyLinkingWebView.getSettings().setJavaScriptEnabled(true);
		loyaltyLinkingWebView.getSettings().setUseWideViewPort(true);
		loyaltyLinkingWebView.getSettings().setLoadWithOverviewMode(true);
		loyaltyLinkingWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			loyaltyLinkingWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		loyaltyLinkingWebView.getSettings().setDomStorageEnabled(true);
		
		loyaltyLinkingWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.i(TAG, "WEBCROMEVIEW onJsAlert message=" + message);
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i("ChromeClient", "CONSOLE_ERROR =" + consoleMessage.message() + ", "
						+ consoleMessage.messageLevel());
				return super.onConsoleMessage(consoleMessage);
			}

		});
		

		//-- Adding the top tabs bar programatically
				LinearLayout customActionBar = (LinearLayout) findViewById(R.id.customHeaderView);

				ApplicationConfiguration appConfig = getApplicationConfiguration();
				// FragmentTabsPager.itemPosition and categoryPosition are used as list indices, so
				// they must point at an existing tab and an existing category in it, otherwise get
				// throws.
				TabConfiguration currentTabConfig = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition);
				String currentTabTitle = currentTabConfig.getTitle();
				TextView tabTV = (TextView) customActionBar.findViewById(R.id.entryTabName);
				tabTV.setText(currentTabTitle);

				CategoryConfiguration currentCatConfig = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getCategories()
						.get(FragmentTabsPager.categoryPosition);
				String currentCatTitle = currentCatConfig.getTitle();
				TextView catTV = (TextView) customActionBar.findViewById(R.id.entryCatgName);
				catTV.setText(currentCatTitle);

				customActionBar.setBackgroundDrawable(this.getNavigationBarDrawable(appConfig));

				// Tapping anywhere on the header bar behaves like the back key.
				customActionBar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LoyaltyLinkingActivity.this.onBackPressed();
					}
				});
				customActionBar.setVisibility(View.VISIBLE);

		
		loyaltyLinkingWebView.setWebChromeClient(new WebChromeClient(){
		});
		loyaltyLinkingWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url){

				if(url.startsWith(LOYALTY_TOKEN_SAVE_URL)){
					String token = url.substring(url.indexOf("?") + 1);
					AppSharedPreferences.Macroview.setLoyaltyToken(token);
					try{
						headers.put(LOYALTY_TOKEN, token);
					}catch(Exception ex){
						
					}
					// Returning true stops the WebView from trying to load the dfmp URL itself.
					return true;
				}if(url.startsWith(LOYALTY_TOKEN_REMOVE_URL)){
					AppSharedPreferences.Macroview.removeLoyaltyToken();	
					// Removing the key means later same-host loads carry no token header at all,
					// unlike startup, which sends an empty value.
					headers.remove(LOYALTY_TOKEN);
					return true;
				}else{
					// Each navigation is reloaded explicitly so the header map can be attached for
					// the starting host; returning true then cancels the WebView's own load of the
					// same URL.
					if(isLinkingHost(url)){
						webView.loadUrl(url,headers);
					}else{
						webView.loadUrl(url);
					}
					return true;
				}
			}
		});
		loyaltyLinkingWebView.loadUrl(externalReference,headers);

	}
	
	private boolean isLinkingHost(String url){
		if(externalReference == null || url == null) return false;
		String baseHost = Uri.parse(externalReference).getHost();
		String host = Uri.parse(url).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(host);
	}
	
	private void retrieveTokenFromP4F() throws XmlPullParserException{
		 XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
		  factory.newPullParser();
		  
		  Environment.getDataDirectory();
	}

	@Override
	public void initUI(ApplicationConfiguration conf) throws Exception {
		
	}

}
