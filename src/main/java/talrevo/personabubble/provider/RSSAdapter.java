/*
 * Binds an array of RSSItem to list rows, filling title, description, date, author, source,
 * category and an image from each item. Images are never fetched while binding. The constructor
 * can download them up front through Provider.getImage, which stores them in Provider's static
 * cache, and getView only reads that cache. Every view lookup is null-checked, so a row layout may
 * leave out any of these views.
 */
package talrevo.personabubble.provider;

import talrevo.personabubble.R;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Hashtable;

public class RSSAdapter extends ArrayAdapter<RSSItem> 
{
	  /**
	   * The same array that was given to the superclass; getView indexes it directly by position.
	   */
	  private RSSItem[] items;
	  private int c_textViewResourceId;
      private Provider objDP;
      private Context c_actContext;
      private Typeface _normal;
      private Typeface _bold;
      private Hashtable<String, ImageView> imageViews = new Hashtable<String, ImageView>();
      
      /**
       * With blnPreCacheImages true, the constructor returns only after every image download has
       * finished or failed.
       */
      public RSSAdapter(Context context, int textViewResourceId, RSSItem[] items, boolean blnPreCacheImages) 
      {
              super(context, textViewResourceId, items);
              c_actContext = context;
              this.items = items;
              c_textViewResourceId = textViewResourceId;
              objDP = new Provider(context);
              
              if(blnPreCacheImages) PreCacheImages();
      }
      
      public void setFonts(Typeface normal, Typeface bold)
      {
    	  this._normal = normal;
    	  this._bold = bold;
      }
      
      /**
       * Items without an image URI are skipped. An IOException, including one from a malformed
       * URL, is printed for that item only, so the loop moves on to the next.
       */
      private void PreCacheImages()
      {
    	  RSSItem item;
    	  for(int i = 0; i < items.length; i++)
    	  {
    		  item = items[i];
                
    		  if(item.get_imageuri() != null)
    		  {
        		try 
        		{
                	Provider.getImage(item.get_imageuri(), true);
				} 
        		catch (IOException e) 
        		{
					e.printStackTrace();
				}
    		  }
    	  }
      }
      
      @Override public View getView(int position, View convertView, ViewGroup parent) 
      {
              View v = convertView;
              
              // First let's verify the convertView is not null
              if (v == null) 
              {
            	  // This a new view we inflate the new layout
            	  LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	  v = vi.inflate(c_textViewResourceId, null);
              } 
        // A null item leaves the row as it was inflated or recycled.
        RSSItem o = items[position];
        
        if (o != null) 
        {
            TextView txtTitle = (TextView) v.findViewById(R.id.txtRSSTitle);
            TextView txtDescription = (TextView) v.findViewById(R.id.txtRSSDescription);
            TextView txtDate = (TextView) v.findViewById(R.id.txtRSSDate);
            TextView txtAuthor = (TextView) v.findViewById(R.id.txtRSSAuthor);
            TextView txtSource = (TextView) v.findViewById(R.id.txtRSSSource);
            TextView txtCategory = (TextView) v.findViewById(R.id.txtRSSCategory);
            
            ImageView imgRSSImage = (ImageView)v.findViewById(R.id.imgRSSImage);
            if (imgRSSImage != null)
            {
            	// Only a picture already in Provider's cache is shown; otherwise the view is cleared.
            	PendingImage cached = Provider.getCachedImage(o.get_imageuri());
            	imgRSSImage.setImageBitmap(cached == null ? null : cached.bitmap);
            }
            if (txtTitle != null) 
            {
            	// The title goes through Html.fromHtml, so entities and tags in it are rendered;
            	// the description is set as plain text.
            	txtTitle.setText(Html.fromHtml(o.get_title()));
                txtTitle.setTypeface(_normal);
            }
            
            if (txtDescription != null) 
            {
                txtDescription.setText(o.get_description());
           }
            
           // Formats the date in the device's default locale. With no date, the date text is
           // cleared.
           if (txtDate != null && o.get_date() != null) 
           {
        	   DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        	   txtDate.setText(df.format(o.get_date()));
           }
           else if (txtDate != null)
           {
        	   txtDate.setText("");
           }
              
           if (txtAuthor != null) 
           {
        	   txtAuthor.setText(o.get_creator());
           }
           
           if (txtSource != null) 
           {
        	   txtSource.setText(o.get_source());
           }
			
           if (txtCategory != null) 
           {
        	   txtCategory.setText(o.get_category());
           }
        }
        return v;
      }
}
