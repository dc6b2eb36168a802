/*
 * Menu screen with a nav bar and buttons for linking Facebook, the Career Clover and About pages,
 * the blog list, feedback and logout. Facebook linking is skipped when APIProvider already holds a
 * token. Otherwise ensureOpenSession either finds an open session, and the account is linked at
 * once, or starts opening one and sets associateWhenSessionOpened so the state callback links it
 * later. That flag also picks which handler receives a success: associated shows a dialog on the
 * direct path, associatedNoMsg stays silent on the callback path. Each link call runs on a worker
 * thread with a fresh APIProvider.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

public class More extends Activity {

	Button btnFB;
	private APIProvider _apiProvider;
	/**
	 * True only while a session open started by ensureOpenSession is pending; read by both
	 * onSessionStateChanged and associateFacebook.
	 */
	private boolean associateWhenSessionOpened;
	private Session _associateSession;
	private Typeface _font;
	private Typeface _fontBold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		new Provider(this).BuildNavBar("More");
		
		_apiProvider = new APIProvider(this);
		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		
		((TextView)findViewById(R.id.txtTitle)).setTypeface(_fontBold);
		
		btnFB = (Button)findViewById(R.id.btnAssociateFacebook);
		btnFB.setTypeface(_font);
		btnFB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A non-null token means the account is already linked, so no Facebook session is
				// touched.
				if (_apiProvider.getFBToken() != null)
				{
					new AlertDialog.Builder(More.this)
					.setMessage("Your Facebook account is already attached to your Persona Bubble account.")
					.setTitle("Sorry")
					.setPositiveButton(
							More.this.getString(android.R.string.ok), null)
							.show();
				}
				else
				{
					// Cleared before ensureOpenSession so that an already open session takes the
					// direct path and shows the success dialog.
					associateWhenSessionOpened = false;
					
					if (ensureOpenSession()) {
						associateFacebook(Session.getActiveSession());
					}
				}
				
			}
		});
		
		Button btnCareerClover = (Button)findViewById(R.id.btnCareerClover);
		btnCareerClover.setTypeface(_font);
        
		btnCareerClover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Career Clover and About both send "about" and a "url" extra; the pagetype
				// decides which resource URL ConnectBlogsDetail fetches.
				Intent i = new Intent(More.this, ConnectBlogsDetail.class);
				i.putExtra("url", getString(R.string.career_clover_url));
				i.putExtra("pagetype", "careerclover");
				i.putExtra("about", true);
				startActivity(i);
				
			}
		});
		
		Button btnBlogs = (Button)findViewById(R.id.btnBlogs);
		btnBlogs.setTypeface(_font);
        
		btnBlogs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(More.this, ConnectBlogs.class));
				
			}
		});
		
		Button btnAbout = (Button)findViewById(R.id.btnAbout);
		btnAbout.setTypeface(_font);
        
		btnAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(More.this, ConnectBlogsDetail.class);
				i.putExtra("url", getString(R.string.about_us_url));
				i.putExtra("pagetype", "about");
				i.putExtra("about", true);
				startActivity(i);
			}
		});
		
		Button btnFeedback = (Button)findViewById(R.id.btnFeedback);
		btnFeedback.setTypeface(_font);
        
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(More.this, Feedback.class);
				startActivity(i);
			}
		});
        
        Button btnLogout = (Button)findViewById(R.id.btnLogout);
  
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				new AlertDialog.Builder(More.this)
			    .setTitle("Log out")
			    .setMessage("Are you sure?")
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	_apiProvider.logout();
						
			        	// FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing
			        	// MainActivity in the task after logout.
			        	Intent i = new Intent(More.this, MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
			        }
			     })
			    .setNegativeButton("No", null)
			    .show();	
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.more, menu);
		return true;
	}

	/**
	 * Returns true only when an active session exists and is opened; otherwise it starts an
	 * asynchronous open asking for the "email" permission and returns false, leaving linking to
	 * onSessionStateChanged.
	 */
	private boolean ensureOpenSession() {
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened()) {
			List<String> permissions = new ArrayList<String>();
			permissions.add("email");
			
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(permissions);

			final Session.StatusCallback mCallback = new Session.StatusCallback() {
				// callback when session changes state
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					onSessionStateChanged(session, state, exception);
				}
			};
			
			request.setCallback(mCallback);
			
			Session mFBSession;
			// Check for an open session
	        mFBSession = Session.getActiveSession();

			// A missing or closed session is replaced by a new one made active; a session that is
			// neither open nor closed is reused.
			if (mFBSession == null || mFBSession.isClosed()) {
				mFBSession = new Session(this);
				Session.setActiveSession(mFBSession);

			}
			// The account is attached once the callback sees the session open.
			associateWhenSessionOpened = true;
			// Open the session for read
			mFBSession.openForRead(request);
			
			return false;
		}
		return true;
	}

	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		// The callback can fire for several states; linking happens only on an opened state while
		// the flag is still set.
		if (associateWhenSessionOpened && state.isOpened()) {
			associateFacebook(session);
			// Reset only after the call, because associateFacebook reads the flag to choose the
			// silent handler; clearing it first would show the success dialog instead.
			associateWhenSessionOpened = false;
		}
	}

	/**
	 * Stores the session in a field that the worker thread reads for its access token; the flag's
	 * value at call time decides which handler a success is posted to.
	 */
	private void associateFacebook(final Session session)
	{
		_associateSession = session;
		
		if (associateWhenSessionOpened)
		{
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// A failed link posts no message, so nothing is shown on this path.
					if (new APIProvider(More.this).associateFacebook(_associateSession.getAccessToken()))
					{
						associatedNoMsg.sendEmptyMessage(0);
					}
				}
				
			});
			
			thread.start();
		}
		else
		{
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (new APIProvider(More.this).associateFacebook(_associateSession.getAccessToken()))
					{
						associated.sendEmptyMessage(0);
					}
				}
			});
			
			thread.start();
		}
	}
	
	/**
	 * Receives successes from the callback path and deliberately shows nothing.
	 */
	private Handler associatedNoMsg = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
            
        }
	};
	
	/**
	 * Receives successes from the direct path, where the session was already open on click.
	 */
	private Handler associated = new Handler() 
	{
        public void handleMessage(Message msg) 
        {         
        	new AlertDialog.Builder(More.this)
			.setMessage("Your Facebook account is successfully attached to your Persona Bubble account.")
			.setTitle("Successful")
			.setPositiveButton(
					More.this.getString(android.R.string.ok), null)
					.show();
        }
	};
}
