/*
 * Gathers helpers shared by the app's screens: a process-wide bitmap cache with a blocking
 * downloader, the bottom navigation bar wiring, RSS fetching into RSSItem objects, a plain HTTP
 * GET that returns the body as text, and small form and dialog helpers. The static cache list is
 * shared by all callers: getImage adds to it and getCachedImage reads it, so RSSAdapter can show
 * only images that an earlier getImage call stored. The instance methods use the Context passed to
 * the constructor, and BuildNavBar and the click handlers need it to be an Activity. getImage and
 * ExecuteHTTPGet block the calling thread until the transfer ends.
 */
package talrevo.personabubble.provider;

import talrevo.personabubble.Compare;
import talrevo.personabubble.More;
import talrevo.personabubble.MoreTests;
import talrevo.personabubble.MyPersona;
import talrevo.personabubble.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Provider 
{
	/**
	 * Used for resources, views, dialogs and starting activities; the click listeners read it at
	 * click time.
	 */
	private Context c_appContext;
	/**
	 * Only getImage adds entries and nothing in this class removes them, so every cached bitmap
	 * stays in memory for the life of the process.
	 */
	private static ArrayList<PendingImage> cachedImages = new ArrayList<PendingImage>();
    
    /**
     * Returns the cached entry whose URL equals url exactly, or null if there is none. It indexes
     * rather than iterates, so a loader thread adding an entry meanwhile throws no
     * ConcurrentModificationException.
     */
    public static PendingImage getCachedImage(String url)
    {
    	if(cachedImages != null)
    	{
    		for(int i = 0; i < cachedImages.size(); i++)
    		{
    			if(cachedImages.get(i).url.equals(url))
    		    {
    				return cachedImages.get(i);
    			}
    		}
    	}
    	
    	return null;
    }
    
	/**
	 * Returns a bitmap for url, taken from the cache when cacheImage is true and an entry exists,
	 * and otherwise downloaded and decoded. A decode that yields null is returned but not cached,
	 * so the next call tries the network again. With cacheImage false the cache is neither read
	 * nor filled. An IOException from the connection or the stream reaches the caller after both
	 * streams are closed.
	 */
	public static Bitmap getImage(String url, boolean cacheImage) throws IOException
	{
		Bitmap bm = null;
		
		if(cacheImage)
		{ 
			if(cachedImages == null)
			{
				cachedImages = new ArrayList<PendingImage>();
			}
			
			PendingImage cached = getCachedImage(url);
			if(cached != null)
			{
				return cached.bitmap;
			}
		}
			
			// Create a new image to cache
	    InputStream is = null;
	    BufferedInputStream bis = null;
	    try 
	    {
	    	URL aURL = new URL(url);
	    	URLConnection conn = aURL.openConnection();
	    	conn.connect();
	    	is = conn.getInputStream();
	    	bis = new BufferedInputStream(is);
	    	// decodeStream returns null rather than throwing when the bytes do not form an image.
	    	bm = BitmapFactory.decodeStream(bis);
	    } 
	    finally 
	    {
	    	// Closing bis also closes is. The second close is harmless and covers the case where
	    	// bis was never created.
	    	if (bis != null) 
	    	{
	    		bis.close();
	    	}
	    	
	    	if (is != null) 
	    	{
	    		is.close();
	    	}
	    }
	    
	    if(cacheImage)
	    {
	    	if(bm != null)
	    	{
	    		PendingImage newBitmap = new PendingImage();
	    		newBitmap.url = url;
	    		newBitmap.bitmap = bm;
	    		cachedImages.add(newBitmap);
	    	}
	    }
	    
	    return bm;
	}
	
	public Provider(Context context)
	{
		c_appContext = context;
	}
	
	/**
	 * Looks up the four menu entries in the Activity's current layout, so it must run after
	 * setContentView with a layout that holds all twelve ids. strSection chooses which icon gets
	 * the orange tint: "Home", "MoreTests", "Compare" or "More"; any other value tints none.
	 */
	public void BuildNavBar(String strSection)
	{
		// The font is loaded from assets again on each call.
		Typeface face = Typeface.createFromAsset(c_appContext.getAssets(), "fonts/century_gothic.ttf");
		
		TextView txtMenu1 = (TextView) ((Activity) c_appContext).findViewById(R.id.txtMenu1);
		LinearLayout llMenu1 = (LinearLayout) ((Activity) c_appContext).findViewById(R.id.llMenu1);
		ImageView ivMenu1 = (ImageView) ((Activity) c_appContext).findViewById(R.id.ivMenu1);
		
		TextView txtMenu2 = (TextView) ((Activity) c_appContext).findViewById(R.id.txtMenu2);
		LinearLayout llMenu2 = (LinearLayout) ((Activity) c_appContext).findViewById(R.id.llMenu2);
		ImageView ivMenu2 = (ImageView) ((Activity) c_appContext).findViewById(R.id.ivMenu2);
		
		TextView txtMenu3 = (TextView) ((Activity) c_appContext).findViewById(R.id.txtMenu3);
		LinearLayout llMenu3 = (LinearLayout) ((Activity) c_appContext).findViewById(R.id.llMenu3);
		ImageView ivMenu3 = (ImageView) ((Activity) c_appContext).findViewById(R.id.ivMenu3);
		
		TextView txtMenu4 = (TextView) ((Activity) c_appContext).findViewById(R.id.txtMenu4);
		LinearLayout llMenu4 = (LinearLayout) ((Activity) c_appContext).findViewById(R.id.llMenu4);
		ImageView ivMenu4 = (ImageView) ((Activity) c_appContext).findViewById(R.id.ivMenu4);
		
		// Hardcoded menu items
		txtMenu1.setText("My Persona");
		txtMenu2.setText("Quick Quiz");
		txtMenu3.setText("Compare");
		txtMenu4.setText("More");
		
		// Assign the click handlers
		llMenu1.setOnClickListener(menu1Click);
		llMenu2.setOnClickListener(menu2Click);
		llMenu3.setOnClickListener(menu3Click);
		llMenu4.setOnClickListener(menu4Click);
		
		// SRC_ATOP paints the color only over the icon's drawn pixels, so the icon keeps its shape
		// while taking the tint.
		if(strSection.contentEquals("Home")) ivMenu1.setColorFilter(Color.rgb(253, 153, 86), PorterDuff.Mode.SRC_ATOP);
		else if(strSection.contentEquals("MoreTests")) ivMenu2.setColorFilter(Color.rgb(253, 153, 86), PorterDuff.Mode.SRC_ATOP);
		else if(strSection.contentEquals("Compare")) ivMenu3.setColorFilter(Color.rgb(253, 153, 86), PorterDuff.Mode.SRC_ATOP);
		else if(strSection.contentEquals("More")) ivMenu4.setColorFilter(Color.rgb(253, 153, 86), PorterDuff.Mode.SRC_ATOP);
		
		txtMenu1.setTypeface(face);
		txtMenu2.setTypeface(face);
		txtMenu3.setTypeface(face);
		txtMenu4.setTypeface(face);
	}
	
	/**
	 * Field initializers like this one run before the constructor body, but the listener reads
	 * c_appContext only when clicked, after the constructor has set it.
	 */
	private View.OnClickListener menu1Click = new View.OnClickListener() 
    {
		public void onClick(View arg0) 
        {
			Intent intent = new Intent(c_appContext, MyPersona.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MyPersona in the task is brought back,
            // the activities above it are finished, and it receives the intent through onNewIntent
            // instead of being recreated. The other three menus start a new instance on each
            // click.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			c_appContext.startActivity(intent);
		}
    };
	
    private View.OnClickListener menu2Click = new View.OnClickListener() 
    {
		public void onClick(View arg0) 
        {
			Intent intent = new Intent(c_appContext, MoreTests.class);
			c_appContext.startActivity(intent);
		}
    };
    
    private View.OnClickListener menu3Click = new View.OnClickListener() 
    {
		public void onClick(View arg0) 
        {
			Intent intent = new Intent(c_appContext, Compare.class);
			c_appContext.startActivity(intent);
		}
    };
    
    private View.OnClickListener menu4Click = new View.OnClickListener() 
    {
		public void onClick(View arg0) 
        {
			Intent intent = new Intent(c_appContext, More.class);
			c_appContext.startActivity(intent);	
		}
    };
    
    /**
     * Fetches the feed at strURL and turns each item map from the parser into an RSSItem. A
     * malformed URL is only logged, and the parser's results are still read. A key missing from an
     * item leaves the matching field unset, and "encoded" wins over "description" when both exist.
     */
    public ArrayList<RSSItem> GetRSS(String strURL, boolean decodeHtml)
    {
        ArrayList<RSSItem> alRSSItems = new ArrayList<RSSItem>();
    	SimpleXMLParser sapRSS = new SimpleXMLParser();
    	
    	try 
    	{
			URL url = new URL(strURL);
			sapRSS.parseData(url, "item");
		} 
    	catch (MalformedURLException e) 
    	{
			Log.e("JobProvider", e.toString());
		}
    	
    	Iterator<Hashtable<String, String>> i = sapRSS.getResults().iterator();
    	
    	while(i.hasNext())
    	{
    		Hashtable<String, String> h = i.next();
    		RSSItem rssitem = new RSSItem();
    		rssitem.set_decodeHtml(decodeHtml);
    		
    		if(h.containsKey("title")) rssitem.set_title(h.get("title"));
    		if(h.containsKey("link")) rssitem.set_link(h.get("link"));
    		if(h.containsKey("encoded")) rssitem.set_description(h.get("encoded"));
    		else if(h.containsKey("description")) rssitem.set_description(h.get("description"));
    		if(h.containsKey("summary")) rssitem.set_summary(h.get("summary"));
    		if(h.containsKey("guid")) rssitem.set_guid(h.get("guid"));
    		if(h.containsKey("author")) rssitem.set_creator(h.get("author")); 
    		if(h.containsKey("source")) rssitem.set_source(h.get("source")); 
    		if(h.containsKey("category")) rssitem.set_category(h.get("category"));
    		if(h.containsKey("image")) rssitem.set_imageuri(h.get("image"));
    		
    		if(h.containsKey("pubDate"))
    		{
    			// The pattern is the RFC 822 form used by RSS pubDate, and Locale.UK lets English
    			// day and month names parse whatever the device locale is. A date in any other
    			// form is printed, and the item keeps no date.
    			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.UK);
                try 
                {
                	Date date = formatter.parse(h.get("pubDate").toString());
                	rssitem.set_date(date);
				} 
                catch (ParseException e) 
                {
					e.printStackTrace();
				}
    		}    		
    		
    		alRSSItems.add(rssitem);
    	}
    	
        return alRSSItems;
    }
    
    /**
     * Parses the feed like GetRSS but writes every item into one RSSItem. Each field therefore
     * ends with the value from the last item that had it, fields that no item had stay unset, and
     * an empty feed gives a fresh RSSItem.
     */
    public RSSItem GetRssItem(String strURL, boolean decodeHtml)
    {
    	RSSItem rssitem = new RSSItem();
    	SimpleXMLParser sapRSS = new SimpleXMLParser();
    	
    	try 
    	{
			URL url = new URL(strURL);
			sapRSS.parseData(url, "item");
		} 
    	catch (MalformedURLException e) 
    	{
			Log.e("JobProvider", e.toString());
		}
    	
    	Iterator<Hashtable<String, String>> i = sapRSS.getResults().iterator();
    	
    	while(i.hasNext())
    	{
    		Hashtable<String, String> h = i.next();
    		rssitem.set_decodeHtml(decodeHtml);
    		
    		if(h.containsKey("title")) rssitem.set_title(h.get("title"));
    		if(h.containsKey("link")) rssitem.set_link(h.get("link"));
    		if(h.containsKey("encoded")) rssitem.set_description(h.get("encoded"));
    		else if(h.containsKey("description")) rssitem.set_description(h.get("description"));
    		if(h.containsKey("summary")) rssitem.set_summary(h.get("summary"));
    		if(h.containsKey("guid")) rssitem.set_guid(h.get("guid"));
    		if(h.containsKey("author")) rssitem.set_creator(h.get("author")); 
    		if(h.containsKey("source")) rssitem.set_source(h.get("source")); 
    		if(h.containsKey("category")) rssitem.set_category(h.get("category"));
    		if(h.containsKey("image")) rssitem.set_imageuri(h.get("image"));
    		
    		if(h.containsKey("pubDate"))
    		{
    			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.UK);
                try 
                {
                	Date date = formatter.parse(h.get("pubDate").toString());
                	rssitem.set_date(date);
				} 
                catch (ParseException e) 
                {
					e.printStackTrace();
				}
    		}    		
    	}
    	
        return rssitem;
    }
    
    /**
     * Returns the response body as text whatever the status code, or null if getContent throws
     * IllegalStateException. URI, protocol and I/O errors are thrown to the caller.
     */
    public String ExecuteHTTPGet(String strURL)  throws URISyntaxException, ClientProtocolException, IOException 
    {
      BufferedReader in = null;
      String page = null;
      try 
      { 
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet();
        request.setURI(new URI(strURL));
        HttpResponse response = client.execute(request);
        try
        {
          in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
          StringBuffer sb = new StringBuffer("");
          String line = "";
          String NL = System.getProperty("line.separator");
          // readLine drops each line ending and the loop adds the platform separator back, so CRLF
          // endings in the body come out as that separator.
          while ((line = in.readLine()) != null) 
          {
          	sb.append(line + NL);
          }
          in.close();
          
          // Removes the separator added after the last line. With NL "\n" and body lines "a" and
          // "b", sb is "a\nb\n" (4 chars) and page becomes "a\nb". An empty body gives "". A body
          // of one empty line gives sb "\n", which is not longer than NL, so it is kept as it is.
          if(sb.length() > NL.length())
          {
            page = sb.substring(0, sb.length() - NL.length());   
          }
          else
          {
            page = sb.toString();   
          }
        }
        catch(IllegalStateException e) 
        {
          e.printStackTrace();
        }
      }
      finally 
      {
        // Also runs when reading threw, so the reader is closed on every path; closing it again
        // after the close above has no effect.
        if (in != null) 
        {
          try 
          {
            in.close();
          }
          catch (IOException e) 
          {
			e.printStackTrace();
          }
        }
      }
      return page;
    }
    
    /**
     * Flags an empty field with R.string.error_field_required in red, and tells whether it was
     * empty.
     */
    public boolean isMissing(TextView field)
    {
      // TextUtils.isEmpty only checks for length 0, so text made only of spaces counts as filled
      // in.
      if (!TextUtils.isEmpty(field.getText().toString())) return false;
      String estring = c_appContext.getString(R.string.error_field_required);
      SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
      // The span colors the whole message, from 0 to its length.
      ssbuilder.setSpan(new ForegroundColorSpan(c_appContext.getResources().getColor(android.R.color.holo_red_dark)), 0, estring.length(), 0);
      field.setError(ssbuilder);
      return true;
    }
    
    /**
     * Shows a dialog with one OK button whose handler is empty: pressing the button dismisses the
     * dialog, and setCancelable lets the back key close it too. c_appContext has to be an Activity
     * context for the dialog window to show.
     */
    public void alertbox(String title, String mymessage)
    {
      new AlertDialog.Builder(c_appContext)
            .setMessage(mymessage)
            .setTitle(title)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok,
               new DialogInterface.OnClickListener() 
               {
	              public void onClick(DialogInterface dialog, int whichButton)
		              {}
	              })
            .show();
          }
}
