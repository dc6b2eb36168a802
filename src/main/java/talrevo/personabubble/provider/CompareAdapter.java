/*
 * Builds rows comparing the user's personality with a friend's from one JSON object, in either a
 * chart form or a text form fixed at construction. A row's position picks a category code from a
 * fixed ordered list. getView then reads that category's entries from the myGFs, friendGFs,
 * compareHeadlines and compareText objects. In chart form a row places one or two face markers
 * along a coloured bar by layout weight. In text form it shows a headline and a list of tendency
 * lines with sub-headings, and a failed JSON lookup is logged rather than thrown, leaving the row
 * partly filled.
 */
package talrevo.personabubble.provider;

import talrevo.personabubble.R;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareAdapter extends BaseAdapter {
	private JSONObject _data;
	private Context _context;
	/**
	 * Fixed for the adapter's life, so a recycled convertView always comes from the layout the
	 * current mode needs.
	 */
	private boolean _chart;
	private Typeface _font;
	private Typeface _boldFont;
	
	/**
	 * Category codes in display order: position 0 is EX, 1 is IN, 2 is TM, 3 is SC and 4 is AX.
	 */
	ArrayList<String> alGFsorted;
	
	public CompareAdapter(Context context, JSONObject data, boolean chart, Typeface font, Typeface boldFont) {
		_data= data;
		_context = context;
		_chart = chart;		
	    _font = font;
	    _boldFont = boldFont;
		
		alGFsorted = new ArrayList<String>();
		alGFsorted.add("EX");
		alGFsorted.add("IN");
		alGFsorted.add("TM");
		alGFsorted.add("SC");
		alGFsorted.add("AX");
	}
	
	@Override
    public int getCount() {
        // The row count is the number of keys in compareText; if that object is absent the
        // exception is logged and 0 is returned, so the list shows nothing.
        int result = 0;
		try {
			result = _data.getJSONObject("compareText").names().length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return result;
    }
	
	@Override
    public Object getItem(int position) {
        // Rows expose no item object or id; a position maps to its category only through
        // alGFsorted.
        return null;
    }

	@Override
    public long getItemId(int position) {
        return 0;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        // Only a fresh view is inflated, and no parent is passed, so the root's XML layout
        // parameters are not applied at inflation.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   
            if (_chart) {
	            v = vi.inflate(R.layout.test_result_chart_item, null);
            }
            else {
            	v = vi.inflate(R.layout.test_result_item, null);
            }
        }
        
        try {
        	String category = alGFsorted.get(position);
        	
    		if (_chart) {
    			// Both the user's and the friend's entries for the category must exist; a missing
    			// one throws and skips the rest of the chart binding, fonts included.
    			JSONObject objMe = _data.getJSONObject("myGFs").getJSONObject(category);
    			JSONObject objFriend = _data.getJSONObject("friendGFs").getJSONObject(category);
    			
    			TextView txtLowValue = (TextView)v.findViewById(R.id.txtLowValue);
        		TextView txtHighValue = (TextView)v.findViewById(R.id.txtHighValue);
        		LinearLayout llBar = (LinearLayout)v.findViewById(R.id.llBar);
        		ImageView imgFace = (ImageView)v.findViewById(R.id.imgFace);
        		ImageView imgFace2 = (ImageView)v.findViewById(R.id.imgFace2);
        		LinearLayout llFaceMargin = (LinearLayout)v.findViewById(R.id.llFaceMargin);
        		LinearLayout llFace2Margin = (LinearLayout)v.findViewById(R.id.llFace2Margin);
        		
        		// Labels for the two ends of the bar; e.g. SC has Flexible at the low end and
        		// Structured at the high end.
        		if (category.equals("SC")) {
        			txtLowValue.setText("Flexible");
        			txtHighValue.setText("Structured");
        		}
        		else if (category.equals("EX")) {
        			txtLowValue.setText("Introverted");
        			txtHighValue.setText("Extraverted");
        		}
        		else if (category.equals("TM")) {
        			txtLowValue.setText("Tough-minded");
        			txtHighValue.setText("Sensitive");
        		}
        		else if (category.equals("AX")) {
        			txtLowValue.setText("Stable");
        			txtHighValue.setText("Reactive");
        		}
        		else if (category.equals("IN")) {
        			txtLowValue.setText("Collaborative");
        			txtHighValue.setText("Influential");
        		}
        		
        		// The friend marker is optional: without a raw score it is GONE and only the
        		// user's face shows.
        		if (objFriend.has("raw")) {
	        		float friendRatedValue = (float)objFriend.getDouble("raw");
		    		// A width of 0 with a weight makes the spacer's width a share of the bar's
		    		// free space set by its weight against its siblings, so the raw score decides
		    		// how wide the spacer is; a raw of 0 gives it no share.
		    		LayoutParams friend2Params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, friendRatedValue);
		    		llFace2Margin.setLayoutParams(friend2Params);		    		
		    		
		    		imgFace2.setVisibility(ImageView.VISIBLE);
        		}
        		else {
        			imgFace2.setVisibility(ImageView.GONE);
        		}
        		
        		// Unlike the friend's score, the user's raw score is required; getDouble throws if
        		// it is absent or cannot be read as a number.
        		float myRatedValue = (float)objMe.getDouble("raw");
        		LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, myRatedValue);
        		llFaceMargin.setLayoutParams(params);
        		
    			// The bar colour uses the same per-category palette as the titles and tendency
    			// arrows in text mode.
    			if (category.equals("EX")) {
    				llBar.setBackgroundColor(_context.getResources().getColor(R.color.extraversion));
    			}
    			else if (category.equals("TM")) {
    				llBar.setBackgroundColor(_context.getResources().getColor(R.color.toughmind));
    			}
    			else if (category.equals("AX")) {
    				llBar.setBackgroundColor(_context.getResources().getColor(R.color.anxiety));
    			}
    			else if (category.equals("IN")) {
    				llBar.setBackgroundColor(_context.getResources().getColor(R.color.independence));
    			}
    			else if (category.equals("SC")) {
    				llBar.setBackgroundColor(_context.getResources().getColor(R.color.selfcontrol));
    			}
    			
    			txtLowValue.setTypeface(_font);
    			txtHighValue.setTypeface(_font);
    		}
    		else {
    			// Only the first entry of the category's compareHeadlines array is shown.
    			String headline = _data.getJSONObject("compareHeadlines").getJSONArray(category).getString(0);
    			
        		TextView txtYouTendTo = (TextView)v.findViewById(R.id.txtYouTendTo);
        		// Hidden on every text row, so this lead-in view never shows in a comparison.
        		txtYouTendTo.setVisibility(TextView.GONE);
        		TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        		TextView txtStatement = (TextView)v.findViewById(R.id.txtStatement);
        		LinearLayout llTendencies = (LinearLayout)v.findViewById(R.id.llTendencies);
        		        		
        		txtStatement.setText(headline);
        		
        		txtTitle.setTypeface(_boldFont);
        		txtStatement.setTypeface(_boldFont);
    		    // A bare setTextSize value is in scaled pixels, so 14 follows the user's
    		    // font-scale setting.
    		    txtStatement.setTextSize(14);
        		
    			if (category.equals("EX")) {
    				txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.extraversion));
    				txtTitle.setText("Extraverted vs Introverted");
    				txtStatement.setTextColor(_context.getResources().getColor(R.color.extraversion));
    			}
    			else if (category.equals("TM")) {
    				txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.toughmind));
    				txtTitle.setText("Sensitive vs Tough-minded");
    				txtStatement.setTextColor(_context.getResources().getColor(R.color.toughmind));
    			}
    			else if (category.equals("AX")) {
    				txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.anxiety));
    				txtTitle.setText("Reactive vs Stable");
    				txtStatement.setTextColor(_context.getResources().getColor(R.color.anxiety));
    			}
    			else if (category.equals("IN")) {
    				txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.independence));
    				txtTitle.setText("Influential vs Collaborative");
    				txtStatement.setTextColor(_context.getResources().getColor(R.color.independence));
    			}
    			else if (category.equals("SC")) {
    				txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.selfcontrol));
    				txtTitle.setText("Structured vs Flexible");
    				txtStatement.setTextColor(_context.getResources().getColor(R.color.selfcontrol));
    			}
    			
    			// A second inflater is fetched because the one above exists only when convertView
    			// was null.
    			LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			JSONArray tendencies = _data.getJSONObject("compareText").getJSONArray(category);
    			
    			// A recycled row still holds the previous category's tendency views; without
    			// clearing them, the old lines would pile up above the new ones.
    			llTendencies.removeAllViews();
    			// Arrays hold tendency lines; any other entry is shown as a sub-heading
    			for (int t = 0; t < tendencies.length(); t++) {
    				Object tend = tendencies.get(t);
    				if (tend instanceof JSONArray) {
	    				JSONArray arrTend = (JSONArray)tend;
		    			for (int i = 0; i < arrTend.length(); i++) {
		    				View viewTend;
		    				   				
		        			// Each tendency line gets its own inflated row, with an arrow drawable
		        			// coloured to match the category.
		        			viewTend = vi.inflate(R.layout.test_result_tendency_item, null);		        					        			
		        			TextView txtTendency = (TextView)viewTend.findViewById(R.id.txtTendency);
		        			ImageView imgTendencyArrow = (ImageView)viewTend.findViewById(R.id.imgTendencyArrow);
		        			
		        			if (category.equals("EX")) {
		        				imgTendencyArrow.setBackgroundResource(R.drawable.arrow_red);
		        			}
		        			else if (category.equals("TM")) {
		        				imgTendencyArrow.setBackgroundResource(R.drawable.arrow_blue);
		        			}
		        			else if (category.equals("AX")) {
		        				imgTendencyArrow.setBackgroundResource(R.drawable.arrow_green);
		        			}
		        			else if (category.equals("IN")) {
		        				imgTendencyArrow.setBackgroundResource(R.drawable.arrow_orange);
		        			}
		        			else if (category.equals("SC")) {
		        				imgTendencyArrow.setBackgroundResource(R.drawable.arrow_turq);
		        			}
		        			
		        			// toString lets array entries that are not strings, such as numbers,
		        			// appear as their text.
		        			txtTendency.setText(arrTend.get(i).toString());
		        			llTendencies.addView(viewTend);
		        			
		        			txtTendency.setTypeface(_font);
		    			}
    				}
    				else {
    					// Sub-headings are TextViews built in code, in bold, with 10 pixels of
    					// bottom padding separating them from the lines that follow.
    					TextView txtSubHeading = new TextView(_context);
    					txtSubHeading.setText(tend.toString());
    					
    					llTendencies.addView(txtSubHeading);
    					
    					txtSubHeading.setTypeface(_boldFont);
    					txtSubHeading.setPadding(0, 0, 0, 10);
    				}
    			}
    		}
        }
        catch (JSONException ex) {
        	// The row is still returned, holding whatever was set before the failing lookup.
        	ex.printStackTrace();
        }
		
        return v;
    }
}
