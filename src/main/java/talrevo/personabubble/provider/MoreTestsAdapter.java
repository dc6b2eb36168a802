/*
 * Shows the polls under the polls key of a JSON object, one row per key with a title and an image.
 * A position maps to a key through names(), which every method calls afresh. Rows, items and names
 * therefore agree only while names() keeps the same order. Each bind queues an image request and
 * starts a thread running the shared loadImage runnable, and a Handler applies a finished bitmap
 * only where the ImageView's tag still matches.
 */
package talrevo.personabubble.provider;

import talrevo.personabubble.R;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreTestsAdapter extends BaseAdapter {
	private JSONObject _data;
	private Context _context;
	private int _itemLayoutResourceId;
	private Typeface _faceNormal;
	private Typeface _faceBold;
	
	public MoreTestsAdapter(Context context, int itemLayoutResourceId, JSONObject data) {
		_context= context;
		_itemLayoutResourceId = itemLayoutResourceId;
		_data = data;
	}
	
	public void setFonts(Typeface normal, Typeface bold) {
		_faceNormal = normal;
		_faceBold = bold;
	}
	
	@Override
    public int getCount() {
        int result = 0;
		try {
			// Counts the keys in polls; a missing polls object is logged and gives an empty list.
			result = _data.getJSONObject("polls").length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return result;
    }
	
	@Override
    public Object getItem(int position) {
        JSONObject result = null;
		try {
			String name = _data.getJSONObject("polls").names().get(position).toString();
			result = _data.getJSONObject("polls").getJSONObject(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return result;
    }

	@Override
    public long getItemId(int position) {
        return position;
    }
	
	/**
	 * Returns the poll's key, whereas getItemTitle returns the name field inside it; e.g. a key p1
	 * holding {"name":"Quiz"} gives p1 here and Quiz there.
	 */
	public String getItemName(int position) {
		String name = null;
		try {
			name = _data.getJSONObject("polls").names().get(position).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return name;
    }
	
	public String getItemTitle(int position) {
		String title = null;
		try {
			title = _data.getJSONObject("polls").getJSONObject(_data.getJSONObject("polls").names().get(position).toString()).getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return title;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   
            // The caller's layout must contain txtTitle and imgImage, because binding looks up
            // both ids.
            v = vi.inflate(_itemLayoutResourceId, null);
        }
        
        TextView txtTitle;
        ImageView imgImage;
        
        JSONObject o = null;
        String name = null;
		try {
			name = _data.getJSONObject("polls").names().get(position).toString();
			o = _data.getJSONObject("polls").getJSONObject(name);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
        if (name != null && o != null) {
			try {
	        	txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		        imgImage = (ImageView) v.findViewById(R.id.imgImage);
		                
		        txtTitle.setText(o.getString("name"));
		        txtTitle.setTypeface(_faceBold);
		        
		        PendingImage newImage = new PendingImage();
		        // A poll without an image key throws here, after the title is already set, so no
		        // download starts for that row.
		        newImage.url = o.getString("image");
		        // A download that ends after the row is bound to another poll is dropped.
		        imgImage.setTag(newImage.url);
            	newImage.view = imgImage;
            	_pendingImages.add(newImage);         
				
		        // One new thread per bind, even when the same poll is shown again.
		        new Thread(loadImage).start();
		        		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        return v;
    }
	
	private Runnable loadImage = new Runnable() {
		@Override
		public void run() {
			// Takes the oldest queued request, which may come from an earlier bind; each run
			// handles exactly one.
			PendingImage loadImage = _pendingImages.poll();
	        try {
	        	loadImage.bitmap = Provider.getImage(loadImage.url, true);
				_loadedImages.add(loadImage);   
				imageLoaded.sendEmptyMessage(0);
			} catch (IOException e) {        					
				// A failed download is only logged, and the view keeps whatever picture it had.
				e.printStackTrace();
			}
		}
    };
    
	private Handler imageLoaded = new Handler() {
		public void handleMessage(Message msg) {
			while (true) {
				PendingImage loadedImage = _loadedImages.poll();
				
				if (loadedImage == null) break;				
				
				// Drops bitmaps for views that have since been rebound to another poll's URL.
				if (loadedImage.url.equals(loadedImage.view.getTag()))
					loadedImage.view.setImageBitmap(loadedImage.bitmap);
			}
		}		
    };
    
    /**
     * Shared between the binding thread and worker threads, hence lock-free concurrent queues.
     */
    private ConcurrentLinkedQueue<PendingImage> _pendingImages = new ConcurrentLinkedQueue<PendingImage>();
    private ConcurrentLinkedQueue<PendingImage> _loadedImages = new ConcurrentLinkedQueue<PendingImage>();
}
