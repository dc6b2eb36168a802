/*
 * Collects a name, subject and description and hands them to an email app through a chooser,
 * building the body by filling placeholders in a string resource. blnDone is set once the chooser
 * is launched, so the next onResume, when the user comes back, closes the form. Cancel closes it
 * without sending.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Feedback extends Activity {

	boolean blnDone;
	TextView txtSubject, txtDescription, txtName;
	
	Typeface _font;
	Typeface _fontBold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		txtName = (TextView)findViewById(R.id.txtName);
		txtSubject = (TextView)findViewById(R.id.txtSubject);
		txtDescription = (TextView)findViewById(R.id.txtDescription);
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		
		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		
		txtName.setTypeface(_font);
		txtSubject.setTypeface(_font);
		txtDescription.setTypeface(_font);
		txtTitle.setTypeface(_fontBold);
		
		blnDone = false;
		
        Button btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setTypeface(_font);
        
        btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SendFeedback();
				
			}
		});
        
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setTypeface(_font);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		});
        
	}

	@Override
	protected void onResume() {
		
		// Checked before super.onResume; it is false on the first resume because onCreate clears
		// it, and true only after a send was launched.
		if (blnDone)
		{
			finish();
		}
		
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return true;
	}
	
	private void SendFeedback()
	{
		Provider provider = new Provider(this);
		// The email is built only when all three fields pass provider.isMissing; otherwise this
		// method does nothing further.
		if (!provider.isMissing(txtName) && !provider.isMissing(txtSubject) && !provider.isMissing(txtDescription))
		{
			Intent iEmail = new Intent(Intent.ACTION_SEND);
			iEmail.setType("text/Message");
			iEmail.putExtra(Intent.EXTRA_SUBJECT, "Feedback Subject: " + txtSubject.getText());
			
			String strBody = getString(R.string.feedback_body);
			// String.replace swaps every occurrence, so a template using [name] twice gets the
			// name in both places.
			strBody = strBody.replace("[name]", txtName.getText());
			strBody = strBody.replace("[subject]", txtSubject.getText());
			strBody = strBody.replace("[description]", txtDescription.getText());
			
			iEmail.putExtra(Intent.EXTRA_TEXT, strBody);
			// EXTRA_EMAIL takes an array of recipients; here it holds one address from resources.
			iEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.feedback_address) });
			
			startActivity(Intent.createChooser(iEmail, "Send mail..."));
			
			// Set after the chooser starts, so returning from it makes onResume finish this
			// screen.
			blnDone = true;
		}
		
	}
}
