/*
 * Sends a password reminder for an entered email address. The Send button checks the field
 * locally, then calls passwordReminder on a worker thread so the network call stays off the UI
 * thread. Its boolean result picks one of two handlers created on the UI thread: done shows a
 * success dialog whose OK closes the screen, and error shows the reminder error text from the same
 * provider.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 
 * Displays the forgot password form
 *
 */
public class ForgotPasswordActivity extends Activity {

	TextView txtEmail;
	Button btnSend;
	
	/**
	 * One instance serves both the worker thread's passwordReminder call and the error handler's
	 * getPasswordReminderError, so the message shown is from that same request.
	 */
	APIProvider _provider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		txtEmail = (TextView)findViewById(R.id.email);
		btnSend = (Button)findViewById(R.id.btnSend);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		
		txtEmail.setTypeface(font);
		btnSend.setTypeface(fontBold);
		
		((TextView)findViewById(R.id.label1)).setTypeface(font);
		((TextView)findViewById(R.id.label2)).setTypeface(fontBold);
		((TextView)findViewById(R.id.label3)).setTypeface(font);
		((TextView)findViewById(R.id.txtTitle)).setTypeface(fontBold);
		
		_provider = new APIProvider(this);
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only emptiness and an "@" are checked: "a@b" passes, "user.example.com" fails
				// and shows the error on the field.
				if (TextUtils.isEmpty(txtEmail.getText()) || !txtEmail.getText().toString().contains("@"))
				{
					txtEmail.setError("Please enter a valid email address");
				}
				else
				{
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							if(_provider.passwordReminder(txtEmail.getText().toString()))
							{
								done.sendEmptyMessage(0);
							}
							else
							{
								error.sendEmptyMessage(0);
							}
						}
					});
					
					thread.start();
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forgot_password, menu);
		return true;
	}

	/**
	 * Bound to the UI thread at construction, so the dialog can be built here even though the
	 * worker thread sends the message.
	 */
	private Handler done = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
        	new AlertDialog.Builder(ForgotPasswordActivity.this)
			.setMessage("Your password reminder has been sent.")
			.setTitle("Success")
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							finish();
						}
					}).show();
        }
	};
	
	/**
	 * alertbox is given the error stored by _provider during the failed passwordReminder call.
	 */
	private Handler error = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
        	new Provider(ForgotPasswordActivity.this).alertbox("Error", _provider.getPasswordReminderError());
        }
	};
}
