/*
 * Backs a list of persona results from one JSONObject whose "statements" member maps each category
 * name to an object describing it. The row count and the row order come from the keys of
 * "statements", and getView finds the category for a position by indexing into names(). It then
 * fills either a chart row or a text row, depending on the chart flag given at construction. Chart
 * rows size their margins by layout weight from "value" and "ratedValue". Text rows show the
 * statement, a "highValue vs lowValue" title and one inflated line per entry of "tendencies".
 * Colors and arrow images are chosen by exact category name.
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
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonaAdapter extends BaseAdapter
{
	/**
	 * Root JSON; every lookup goes through its "statements" object, and the adapter only reads it.
	 */
	private JSONObject _data = null;
    private Context _context;
    private int _itemLayoutResourceId;
    /**
     * Picks the row kind for every row, so _itemLayoutResourceId must name a layout holding the
     * chart ids when this is true, or txtTitle, txtStatement and llTendencies when it is false.
     */
    private boolean _chart;
    /**
     * Both stay null until setFonts is called, and getView passes them to setTypeface as they are,
     * so setFonts should come before the list is bound.
     */
    private Typeface _faceNormal, _faceBold;

    public PersonaAdapter(Context context, int itemLayoutResourceId, JSONObject data, boolean chart) 
    {
        this._context = context;
        this._itemLayoutResourceId = itemLayoutResourceId;
        this._data = data;
        this._chart = chart;
    }

    public void setFonts(Typeface normal, Typeface bold)
    {
        this._faceNormal = normal;
        this._faceBold = bold;
    }

     @Override
     public int getCount() 
     {
    	 int length = 0;
    	 try 
    	 {
			// A missing or non-object "statements" throws JSONException, which is printed and
			// leaves the count at 0, so the list shows no rows instead of failing.
			length = _data.getJSONObject("statements").length();
		} 
    	 catch (JSONException e) 
    	 {
			e.printStackTrace();
		}
    	 
    	 return length;
     }

     @Override
     public Object getItem(int position) 
     {
    	 String category = null;
    	 JSONObject jsonObject = null;
    	 
    	 try 
    	 {
				// Position p maps to the p-th key of names(). getView uses the same lookup, so row
				// p and getItem(p) refer to the same category. On any JSON error the method
				// returns null.
				category = _data.getJSONObject("statements").names().get(position).toString();
				jsonObject = _data.getJSONObject("statements").getJSONObject(category);
    	 } 
    	 catch (JSONException e) 
    	 {
    		 e.printStackTrace();
    	 }
    	 
         return jsonObject;
     }

     @Override
     public long getItemId(int position) 
     {
         // The id is just the position, so the ids do not follow a category if the keys of
         // "statements" change.
         return position;
     }

     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;

        // A recycled row is reused as it is, so anything an earlier row set stays unless it is
        // overwritten below.
        if(v == null) 
        {
            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root drops the layout_ attributes of the row's root element.
            v = vi.inflate(_itemLayoutResourceId, null);
        }
        
        String category = null;
        JSONObject o = null;
        
        try 
        {
			category = _data.getJSONObject("statements").names().get(position).toString();
			o = _data.getJSONObject("statements").getJSONObject(category);
		} 
        catch (JSONException e1) 
        {
			e1.printStackTrace();
		}
        
        // If the lookup failed, both values stay null and the view is returned showing whatever it
        // already held.
        if(category != null && o != null)
        {
        // A JSONException part way through leaves the row partly updated; the exception is only
        // printed.
        try
        {
          if(this._chart)
          {
        	  TextView txtLowValue = (TextView) v.findViewById(R.id.txtLowValue);
              TextView txtHighValue = (TextView) v.findViewById(R.id.txtHighValue);
              LinearLayout llBar = (LinearLayout) v.findViewById(R.id.llBar);
              ImageView imgFace2 = (ImageView) v.findViewById(R.id.imgFace2);
              LinearLayout llFaceMargin = (LinearLayout) v.findViewById(R.id.llFaceMargin);
              LinearLayout llFace2Margin = (LinearLayout) v.findViewById(R.id.llFace2Margin);
              
              txtLowValue.setTypeface(_faceNormal);
              txtHighValue.setTypeface(_faceNormal);
              
        	  txtLowValue.setText(o.getString("lowValue"));
              txtHighValue.setText(o.getString("highValue"));
            
              // On Android, getString returns the text "null" for a JSON null, so this test treats
              // an absent key and an explicit null alike. Hiding imgFace2 in the else branch
              // matters because a recycled row may have shown it.
              if(o.has("ratedValue") && !o.getString("ratedValue").equals("null"))
              {
            	  float ratedValue = (float)o.getDouble("ratedValue");
                  // Width 0 with a weight lets the parent share its spare width by weight, so a
                  // ratedValue of 2.5 gives this margin 2.5 parts measured against its siblings'
                  // weights.
                  LinearLayout.LayoutParams vLayoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, ratedValue);
                  llFace2Margin.setLayoutParams(vLayoutParams2);
                  imgFace2.setVisibility(View.VISIBLE);
              }
              else
              {
            	  imgFace2.setVisibility(View.GONE);
              }
              
              // getInt also accepts a numeric string or a double and truncates it, so 3.7 becomes
              // weight 3. That weight sizes llFaceMargin the same way as the rated margin above.
              int intValue = o.getInt("value");
              LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, intValue);
              llFaceMargin.setLayoutParams(vLayoutParams);
              
              // Only these five names color the bar; any other category leaves the background as
              // the inflated or recycled view had it.
              if(category.equals("Extraversion"))
        	  {
            	  llBar.setBackgroundColor(_context.getResources().getColor(R.color.extraversion));
        	  }
              else if(category.equals("Independence"))
        	  {
            	  llBar.setBackgroundColor(_context.getResources().getColor(R.color.independence));
        	  }
              else if(category.equals("Tough-Mindedness"))
        	  {
            	  llBar.setBackgroundColor(_context.getResources().getColor(R.color.toughmind));
        	  }
              else if(category.equals("Self-Control"))
        	  {
            	  llBar.setBackgroundColor(_context.getResources().getColor(R.color.selfcontrol));
        	  }
              else if(category.equals("Anxiety"))
        	  {
            	  llBar.setBackgroundColor(_context.getResources().getColor(R.color.anxiety));
        	  }
          }
          else
          {
        	TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            TextView txtStatement = (TextView) v.findViewById(R.id.txtStatement);
            LinearLayout llTendencies = (LinearLayout) v.findViewById(R.id.llTendencies);
              
            // get returns the raw value, so a "statements" value that is not a string is shown as
            // its JSON text, and a missing key throws JSONException.
            txtStatement.setText(o.get("statements").toString());
            // The high value comes first: highValue "A" and lowValue "B" give "A vs B".
            txtTitle.setText(o.get("highValue") + " vs " + o.get("lowValue"));
            
            // Set fonts
            txtTitle.setTypeface(_faceBold);
            txtStatement.setTypeface(_faceBold);
              
            if(category.equals("Extraversion"))
        	{
            	txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.extraversion));
            	txtStatement.setTextColor(_context.getResources().getColor(R.color.extraversion));
        	}
        	else if(category.equals("Independence"))
        	{
        		txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.independence));
        		txtStatement.setTextColor(_context.getResources().getColor(R.color.independence));
        	}
        	else if(category.equals("Tough-Mindedness"))
        	{
        		txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.toughmind));
        		txtStatement.setTextColor(_context.getResources().getColor(R.color.toughmind));
        	}
        	else if(category.equals("Self-Control"))
        	{
        		txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.selfcontrol));
        		txtStatement.setTextColor(_context.getResources().getColor(R.color.selfcontrol));
        	}
        	else if(category.equals("Anxiety"))
        	{
        		txtTitle.setBackgroundColor(_context.getResources().getColor(R.color.anxiety));
        		txtStatement.setTextColor(_context.getResources().getColor(R.color.anxiety));
        	}
              
        	LayoutInflater vi2 = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            JSONArray tendencies = o.getJSONArray("tendencies");
            View viewTend;
            // Clearing first is needed because a recycled row still holds the previous row's
            // tendency lines; without it they would pile up.
            llTendencies.removeAllViews();
            for(int i = 0; i < tendencies.length(); i++)
            {
            	// Each tendency gets a freshly inflated line, so a row with n tendencies inflates
            	// n views every time it is bound.
            	viewTend = vi2.inflate(R.layout.test_result_tendency_item, null);
                TextView txtTendency = (TextView)viewTend.findViewById(R.id.txtTendency);
                txtTendency.setTypeface(_faceNormal);
              
                ImageView imgTendencyArrow = (ImageView)viewTend.findViewById(R.id.imgTendencyArrow);
                
                // The arrow follows the same category names as the colors above; an unmatched
                // category keeps the inflated layout's background.
                if(category.equals("Extraversion"))
        		{
            		imgTendencyArrow.setBackgroundResource(R.drawable.arrow_red);
        		}
        		else if(category.equals("Tough-Mindedness"))
        		{
        			imgTendencyArrow.setBackgroundResource(R.drawable.arrow_blue);
        		}
        		else if(category.equals("Anxiety"))
        		{
        			imgTendencyArrow.setBackgroundResource(R.drawable.arrow_green);
        		}
        		else if(category.equals("Independence"))
        		{
        			imgTendencyArrow.setBackgroundResource(R.drawable.arrow_orange);
        		}
        		else if(category.equals("Self-Control"))
        		{
        			imgTendencyArrow.setBackgroundResource(R.drawable.arrow_turq);
        		}
                
                // toString shows a string as it is and any other JSON value as its JSON text.
                txtTendency.setText(tendencies.get(i).toString());
                llTendencies.addView(viewTend);
            }
          }
        }
        catch(JSONException e)
        {
        	e.printStackTrace();
        }
        }
         

        return v;
    }
}
