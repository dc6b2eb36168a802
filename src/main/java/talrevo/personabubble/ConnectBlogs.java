/*
 * Shows a list of blog posts read from an RSS feed, keeping the items in the shared
 * JobCache.arrBlogs list so later visits reuse them instead of downloading again. Each resume
 * shows a loading view and starts a worker thread that fetches the feed only while that list is
 * null, then posts a message to the handler. On the UI thread the handler copies the cached list
 * into an adapter and attaches it to the list view. A tap reads the same cached list by position
 * and opens ConnectBlogsDetail with that item's text.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.JobCache;
import talrevo.personabubble.provider.Provider;
import talrevo.personabubble.provider.RSSAdapter;
import talrevo.personabubble.provider.RSSItem;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class ConnectBlogs extends ListActivity implements Runnable {

	private View mLoadingStatusView;
	private Typeface _font;
	private Typeface _fontBold;
	private RSSAdapter rssAdapter;
	private Button btnRefresh;
	
	/**
	 * Created during construction on the UI thread, so its messages run there and may touch views;
	 * it ignores msg.arg1 and always rebuilds the adapter from the current cache.
	 */
	final Handler handler = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
            try
	        {
            	showProgress(false);
	        	
	        	// The adapter takes an array, so the cached list is copied into one of exactly its
	        	// size.
	        	RSSItem[] arrBlogs = new RSSItem[JobCache.arrBlogs.size()];
	        	arrBlogs = JobCache.arrBlogs.toArray(arrBlogs);
	        	
	        	rssAdapter = new RSSAdapter(ConnectBlogs.this, R.layout.connect_blogs_item, arrBlogs, false);
				rssAdapter.setFonts(_font, _fontBold);
				
				DataLoaded(msg);
	        }
	        catch (Exception ex)
	        {
	        	
	        }
        }
    };
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_blogs);
		
		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		
		((TextView)findViewById(R.id.txtTitle)).setTypeface(_fontBold);
		
		mLoadingStatusView = findViewById(R.id.loading_status);
		
		// On first creation rssAdapter is still null; the real adapter is attached later by the
		// handler via DataLoaded.
		setListAdapter(rssAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including returning from a detail screen; then the cache is
		// already set, so the thread skips the download and only rebuilds the adapter.
		RefreshData();
	}
	
	private void RefreshData()
	{
		showProgress(true);
		
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		
		Message msg = new Message();
		
		// Only a null cache triggers a download; a non-null list, even an empty one, is reused as
		// it is.
		if (JobCache.arrBlogs == null)
		{
			Provider objDP = new Provider(this);
			
			JobCache.arrBlogs = objDP.GetRSS(getString(R.string.connect_blogs_url), false);
			
			// arg1 is 0 after a fresh download and 1 when cached data was used.
			msg.arg1 = 0;
            handler.sendMessage(msg);
		}
		else
		{
			msg.arg1 = 1;
            handler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Crossfades the loading view and the list with opposite alpha; both are made visible first so
	 * the fade can be seen, and each hides itself at the end according to show.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
			// for very easy animations. If available, use these APIs to fade-in
			// the progress spinner.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mLoadingStatusView.setVisibility(View.VISIBLE);
			mLoadingStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoadingStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
			
			getListView().setVisibility(View.VISIBLE);
			getListView().animate().setDuration(shortAnimTime)
			.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					getListView().setVisibility(show ? View.GONE
							: View.VISIBLE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoadingStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			getListView().setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) { 
		
		super.onListItemClick(l, v, position, id);
		
		// The position indexes the cached list directly, which matches the rows because the
		// adapter array was copied from this list in the same order.
		RSSItem objBlog = JobCache.arrBlogs.get(position);
		
		Intent iDetails = new Intent(this, ConnectBlogsDetail.class);
		Bundle bDetails = new Bundle();
		// The "content" and "title" keys are the extras ConnectBlogsDetail reads to render the
		// post.
		bDetails.putString("content", objBlog.get_description());
		bDetails.putString("title", objBlog.get_title());
		iDetails.putExtras(bDetails);
		startActivity(iDetails);
	}
	
	private void DataLoaded(Message msg)
	{
		setListAdapter(rssAdapter);
	}
	
}
