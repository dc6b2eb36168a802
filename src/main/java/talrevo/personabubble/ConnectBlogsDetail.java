/*
 * Shows one article or page in a WebView, picking the source from the intent extras. The "about"
 * and "careerclover" page types, when a "url" extra is present, fetch an RSS item on a worker
 * thread and render its description. Otherwise a "content" extra is rendered inline as HTML, or a
 * "url" extra is loaded directly. Two handlers share the progress dialog: handler only dismisses
 * it, while dataLoaded dismisses it and renders the fetched item. Loading any resource whose URL
 * contains "mailto" opens the Feedback form and closes this screen.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.Provider;
import talrevo.personabubble.provider.RSSItem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class ConnectBlogsDetail extends Activity {

	private Provider objDP;
	private WebView wvContent;
	private ProgressDialog pdLoading;
	private Typeface _font;
	private Typeface _fontBold;
	private RSSItem objRSSArticle;
	String pageType;
	
	/**
	 * Sent when a page finishes loading and when the fetch throws; on the inline content path no
	 * dialog was shown, so pdLoading is null and the exception from dismiss is caught.
	 */
	private Handler handler = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
            try
	        {
            	pdLoading.dismiss();
	        }
	        catch (Exception ex)
	        {
	        	
	        }
        }
    };
    
    /**
     * Sent only after the worker thread has stored objRSSArticle, so the item is set by the time
     * this runs on the UI thread.
     */
    private Handler dataLoaded = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
            try
	        {
            	pdLoading.dismiss();
	        	
            	String strContent = objRSSArticle.get_description();
    			
    			strContent = "<html><style>img {max-width:100% !important; height:auto !important}@font-face {font-family: \"CenturyGothic\";src: url('fonts/century_gothic.ttf');}body {	font-family: \"CenturyGothic\";}</style><body >" + strContent + "</body></html>";
    			
                wvContent.loadDataWithBaseURL("file:///android_asset/", strContent, "text/html", "utf-8",null);
	        }
	        catch (Exception ex)
	        {
	        	
	        }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		
		// getExtras() is dereferenced without a null check, so the intent must carry at least one
		// extra.
		if (getIntent().getExtras().containsKey("pagetype"))
    	{ 
    		pageType=getIntent().getExtras().getString("pagetype");
    	}
		
		// More sends "about" for both its About and Career Clover buttons, so both get the about
		// layout and skip the title text below.
		if (getIntent().getExtras().containsKey("about"))
    	{ 
    		setContentView(R.layout.about);
    	}
		else
		{
			setContentView(R.layout.connect_blogs_detail);
	    	TextView txtTopTitle = (TextView)findViewById(R.id.txtTitle);
			if (txtTopTitle != null)
			{
				txtTopTitle.setTypeface(_fontBold);
				
				// ConnectBlogs passes the post title under this key.
				if (getIntent().getExtras().containsKey("title"))
		    	{ 
					txtTopTitle.setText(getIntent().getStringExtra("title"));
		    	}
			}
		}
    	
    	((TextView)findViewById(R.id.txtTitle)).setTypeface(_fontBold);
    	
        wvContent = (WebView)findViewById(R.id.wvContent);
        
        wvContent.getSettings().setJavaScriptEnabled(true);
        
        wvContent.setWebViewClient(new WebViewClient() {           
        	@Override
            public void onLoadResource(WebView view, String url) {
            	
            	// onLoadResource sees every resource the page requests, so any URL containing
            	// "mailto" diverts to the Feedback form and finishes this screen.
            	if (url.contains("mailto"))
    			{
            		Intent i = new Intent(ConnectBlogsDetail.this, Feedback.class);
	    			startActivity(i);
	    			finish();
    			}
            }
        	
        	@Override
            public void onPageFinished(WebView view, String url) {
				// Fires for every page load, including the inline content, and only dismisses the
				// dialog.
				handler.sendEmptyMessage(0);
			}
        });
        objDP = new Provider(this);
        
        // The "url" extra must be present, but the page fetched comes from the string resource for
        // the page type, not from the extra's value.
        if (pageType != null && pageType.equals("about") && getIntent().getExtras().containsKey("url"))
    	{
    		pdLoading = ProgressDialog.show(this, "Loading", "Loading content, please wait...");
    		
			new Thread(new Runnable() {

			public void run() {

				try
                {
					objRSSArticle = objDP.GetRssItem(getString(R.string.about_us_url), false);
                	dataLoaded.sendEmptyMessage(0);
                }
                catch (Exception e) {
                	handler.sendEmptyMessage(0);
                }
			}
		}).start();
    	}
        else if (pageType != null && pageType.equals("careerclover") && getIntent().getExtras().containsKey("url"))
    	{
    		pdLoading = ProgressDialog.show(this, "Loading", "Loading content, please wait...");
    		
			new Thread(new Runnable() {

			public void run() {

				try
                {
					objRSSArticle = objDP.GetRssItem(getString(R.string.career_clover_url), false);
                	dataLoaded.sendEmptyMessage(0);
                }
                catch (Exception e) {
                	handler.sendEmptyMessage(0);
                }
			}
		}).start();
    	}
        else if (getIntent().getExtras().containsKey("content"))
    	{ 
        	String strContent = getIntent().getExtras().getString("content");
			// Unlike the fetched path, this adds no html or body wrapper and passes a null base
			// URL.
			strContent = "<style>img {max-width:100% !important; height:auto !important}@font-face {font-family: 'myFont';src: url('fonts/century_gothic.ttf');}body {	font-family: 'myFont';}</style>" + strContent;
			
    		wvContent.loadDataWithBaseURL(null,strContent, "text/html", "utf-8",null);   		
    	}
    	else if (getIntent().getExtras().containsKey("url"))
    	{ 
    		pdLoading = ProgressDialog.show(this, "Loading", "Loading content, please wait...");
    		// This dialog is dismissed by handler once onPageFinished fires for the loaded URL.
    		wvContent.loadUrl(getIntent().getStringExtra("url"));
    	}        
	}
}
