/*
 * Lists friends from a JSON array, one row each with a name, a compare button and a photo. Every
 * button carries the friend's id and name in its tag and shares one click listener supplied by the
 * caller. Photos download off the main thread: getView queues a request and starts a thread, which
 * takes one request, fetches the bitmap and posts it to a Handler. The Handler sets the bitmap
 * only if the ImageView's tag still names that URL.
 */
package talrevo.personabubble.provider;

import talrevo.personabubble.R;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdapter extends BaseAdapter {
	private JSONArray _data;
	private Context _context;
	private int _textViewResourceId;
	private OnClickListener _friendClicked;
	
	public FriendAdapter(Context context, int textViewResourceId, JSONArray data, OnClickListener friendClicked) {
		_context= context;
		_textViewResourceId = textViewResourceId;
		_friendClicked = friendClicked;
		_data = data;
	}
	
	private Typeface _normal;
	private Typeface _bold;
	
	/**
	 * Fonts are read on every bind, so call this before rows are drawn if all rows are to use
	 * them.
	 */
	public void setFonts(Typeface normal, Typeface bold) {
		_normal = normal;
		_bold = bold;
	}
		
	@Override
    public int getCount() {
        return _data.length();
    }
	
	@Override
    public Object getItem(int position) {
        JSONObject result = null;
		try {
			result = _data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return result;
    }

	@Override
    public long getItemId(int position) {
        // The id is simply the position in the array.
        return position;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.compare_item, null);
        }
        
        Button btnCompare;
        TextView txtName;
        ImageView imgFriendFace;
        
        JSONObject o = null;
		try {
			// A failed lookup leaves o null, and the view is returned without being rebound.
			o = _data.getJSONObject(position);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
        if (o != null) {
        	txtName = (TextView) v.findViewById(R.id.txtName);
        	imgFriendFace = (ImageView) v.findViewById(R.id.imgFriendFace);
        	btnCompare = (Button) v.findViewById(R.id.btnCompare);
            
            txtName.setTypeface(_bold);        
            
            btnCompare.setTypeface(_normal);
            
            try {
				txtName.setText(o.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            try {
            	// The tag is the id, a colon, then the name; e.g. an id of 42 gives "42:" followed
            	// by the name. A missing id or name skips both the tag and the listener.
            	btnCompare.setTag(o.getString("id")+":"+o.getString("name"));
            	btnCompare.setOnClickListener(_friendClicked);
            } catch (JSONException e) {
				e.printStackTrace();
			}
            
            PendingImage newImage = new PendingImage();
			try {
				newImage.url = o.getString("photo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A JSON null photo is read back as the text "null". A missing key leaves url null.
			// Both cases show the default picture. The tag names the photo this row now wants, so
			// a late download for a recycled row's earlier friend is dropped.
			imgFriendFace.setTag(newImage.url);
			if (newImage.url == null || newImage.url.equals("null")) {
				imgFriendFace.setImageResource(R.drawable.friends_default);
			}
			else {
				// The default picture shows until the photo arrives, and stays if it fails.
				imgFriendFace.setImageResource(R.drawable.friends_default);
            	newImage.view = imgFriendFace;
            	
            	_pendingImages.add(newImage);            	
            	new Thread(new Runnable() {
        			@Override
        			public void run() {
        				// Each thread takes whichever request is at the head of the queue, not
        				// necessarily the one its own bind added; the tag check in the Handler
        				// matches bitmaps to views.
        				PendingImage loadImage = _pendingImages.poll();
        		        try {
        		        	loadImage.bitmap = Provider.getImage(loadImage.url, true);
        					_loadedImages.add(loadImage);   
        					imageLoaded.sendEmptyMessage(0);
        				} catch (IOException e) {        					
        					e.printStackTrace();
        				}
        			}
                }).start();
			}            
        }
        
        return v;
    }
	
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * adapter, and ImageViews are only touched there.
	 */
	private Handler imageLoaded = new Handler() {
		public void handleMessage(Message msg) {
			// Drains every finished download per message, so one message may apply several bitmaps
			// and later messages may find the queue empty.
			while (true) {
				PendingImage loadedImage = _loadedImages.poll();
				
				if (loadedImage == null) break;				
			
				if (loadedImage.url.equals(loadedImage.view.getTag()))
					loadedImage.view.setImageBitmap(loadedImage.bitmap);
			}
		}		
    };    
    
    /**
     * Requests are added on the binding thread and taken by workers, and finished ones travel back
     * the other way, hence the concurrent queues.
     */
    private ConcurrentLinkedQueue<PendingImage> _pendingImages = new ConcurrentLinkedQueue<PendingImage>();
    private ConcurrentLinkedQueue<PendingImage> _loadedImages = new ConcurrentLinkedQueue<PendingImage>();
}
