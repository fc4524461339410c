/*
 * Loads a URL into a WebView kept in Session while it is off screen. Once the page reaches full
 * progress on the katha screen, it opens this activity, which attaches that same WebView under the
 * page title. Session flags link the steps: load is ignored while isShowing is set, show sets
 * isShowing and clears isPageLoaded, and onDestroy clears isShowing.
 */
package com.ixvovex.kathasggs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.Session;
import com.ixvovex.kathasggs.data.Superlytics;

public class WebActivity extends Activity {

	protected static final String TAG = WebActivity.class.getName();
	private RelativeLayout rl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Superlytics.trackScreen("Popup_Web_Link_Opened", null);
		setContentView(R.layout.activity_web);
		rl=findViewById(R.id.wv_ac_info);

		TextView tv=findViewById(R.id.tv_ac_title);
		tv.setText(Session.mTitle);

		findViewById(R.id.tv_ac_info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(Session.mWebView != null){
			// A view can have only one parent, so it is detached from its previous container
			// first.
			if(Session.mWebView.getParent() != null){
				((ViewGroup)Session.mWebView.getParent()).removeView(Session.mWebView);
			}

			try {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				Session.mWebView.setLayoutParams(lp);
				rl.addView(Session.mWebView);
			} catch (Exception e) {
				// Any failure while attaching is reported and the popup closes.
				Superlytics.trackError(e, "Popup failed to load");
				e.printStackTrace();
				finish();
			}
		}else{
			// With no loaded WebView there is nothing to show, so the activity closes.
			finish();
		}
	}

	public static void load(String url, final Context context){
		if(Session.isShowing){
			return;
		}

		Session.mWebView = new WebView(context);
		WebView wv = Session.mWebView;
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside the same WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title is read by onCreate, so it is that of the last page that finished
				// loading.
				Session.mTitle = view.getTitle();
			}
		});
		
		
		wv.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				// Page fully loaded.
				if (newProgress == 100) {
					// When the katha screen is not active, only isPageLoaded records that the page
					// is ready.
					if (!Session.isShowing) {
						Session.isPageLoaded = true;
					}
					if (Session.isKathaScreen) {
						show(context);
					}
				}
			}
		});

		wv.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Session.isShowing = false;
	}
	
	public static void show(Context context) {
		Session.isShowing = true;
		Session.isPageLoaded = false;
		
		Intent i = new Intent(context, WebActivity.class);
		// NEW_TASK is needed because the context passed in may not be an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
	

}
