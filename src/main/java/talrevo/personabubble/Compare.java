/*
 * Lists the user's friends once a worker thread has fetched them. A friend's Compare button
 * fetches that comparison on another worker thread and shows it twice, as chart rows and as text
 * rows, from the same JSON. The invite form sends the typed emails and message the same way. Each
 * background call writes its result to a field (_friends, _compareResults, _invited) and only then
 * messages a Handler made with the activity on the UI thread. That Handler reads the field and
 * updates the views, so the field must be set before the message is sent.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.CompareAdapter;
import talrevo.personabubble.provider.FriendAdapter;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's friends, each to compare with, as chart rows and as text rows, and the form that
 * invites friends by email.
 */
public class Compare extends Activity {
	private ListView lstFriends, lstCompareChart, lstCompareText;
	private TextView txtFriendName, txtEmails, txtMessage;
	private APIProvider _apiProvider;
	private Provider _provider;
	private Typeface _font, _fontBold;
	private JSONArray _friends;
	private JSONObject _compareResults;
	private String _friendName;
	/**
	 * Outcome of the last invite request, written by the worker thread and read by the invited
	 * Handler; when it is false, the reason comes from APIProvider.getInviteError.
	 */
	private boolean _invited;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compare);

		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		((TextView)findViewById(R.id.txtTitle)).setTypeface(_fontBold);

		_provider = new Provider(this);
		_provider.BuildNavBar("Compare");
		_apiProvider = new APIProvider(this);

		lstFriends = (ListView)findViewById(R.id.lstFriends);
		lstCompareChart = (ListView)findViewById(R.id.lstCompareChart);
		lstCompareText = (ListView)findViewById(R.id.lstCompareText);
		txtFriendName = (TextView)findViewById(R.id.txtFriendName);
		txtFriendName.setTypeface(_fontBold);
		txtEmails = (TextView)findViewById(R.id.txtEmails);
		txtMessage = (TextView)findViewById(R.id.txtMessage);
		txtEmails.setTypeface(_font);
		txtMessage.setTypeface(_font);

		Button btnInvite = (Button)findViewById(R.id.btnInvite);
		btnInvite.setTypeface(_font);
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Invite();
			}
		});

		// Until friendsLoaded runs, the friends list has no adapter.
		new Thread(new Runnable() {
			@Override
			public void run() {
				_friends = _apiProvider.getCompareFriends();
				friendsLoaded.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler friendsLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FriendAdapter fa = new FriendAdapter(Compare.this, R.layout.compare_item, _friends, friendClicked);
			fa.setFonts(_font, _fontBold);
			lstFriends.setAdapter(fa);
		}
	};

	/**
	 * The Compare button's tag is "id:name"; the id ends at the first colon.
	 */
	private View.OnClickListener friendClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = v.getTag().toString();
			// Only the first colon splits the tag, so "7:Ann:Lee" gives the id "7" and the name
			// "Ann:Lee".
			final String id = tag.substring(0, tag.indexOf(':'));
			// Kept on the UI thread before the request starts, so that compareLoaded can title the
			// result.
			_friendName = tag.substring(tag.indexOf(':') + 1);

			new Thread(new Runnable() {
				@Override
				public void run() {
					_compareResults = _apiProvider.getCompareResults(id);
					compareLoaded.sendEmptyMessage(0);
				}
			}).start();
		}
	};

	private Handler compareLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An "errors" key means there is no comparison: the first message is alerted, and the
			// heading and both lists keep whatever they showed before.
			if (_compareResults.has("errors")) {
				try {
					_provider.alertbox("Error", _compareResults.getJSONArray("errors").getString(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}

			txtFriendName.setText("You and " + _friendName);
			txtFriendName.setVisibility(View.VISIBLE);
			// The same results feed two adapters: the one passed true fills the chart list, and
			// the one passed false fills the text list.
			lstCompareChart.setAdapter(new CompareAdapter(Compare.this, _compareResults, true, _font, _fontBold));
			lstCompareChart.setVisibility(View.VISIBLE);
			lstCompareText.setAdapter(new CompareAdapter(Compare.this, _compareResults, false, _font, _fontBold));
			lstCompareText.setVisibility(View.VISIBLE);
		}
	};

	private void Invite() {
		if (_provider.isMissing(txtEmails))
			return;

		// Read here on the UI thread; the worker gets only these copies, since views must not be
		// touched off the UI thread.
		final String emails = txtEmails.getText().toString();
		final String message = txtMessage.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				_invited = _apiProvider.inviteEmail(emails, message);
				invited.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler invited = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Success clears only the addresses and leaves the message in place for another round.
			if (_invited) {
				txtEmails.setText("");
				_provider.alertbox("Invited", "Your invitations have been sent.");
			} else {
				_provider.alertbox("Error", _apiProvider.getInviteError());
			}
		}
	};
}
