/*
 * Routes the app's start and its sign-in. A stored token skips the form entirely. Otherwise the
 * log-in button runs APIProvider.login on a worker thread behind a progress dialog, and loggedIn
 * closes the dialog and passes the response, plus any "firstName" in it, to signedIn.
 * RegisterActivity shares signedIn, so both forms end the same way: MyPersona on success, an alert
 * otherwise.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: the log-in form, with the ways to register and to get a password reminder. With a
 * token already stored it goes straight to MyPersona.
 */
public class MainActivity extends Activity {

	private TextView txtEmail, txtPassword;
	private APIProvider _apiProvider;
	private Provider _provider;
	private ProgressDialog pdLogin;
	private JSONObject loginResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_apiProvider = new APIProvider(this);

		// finish() does not stop onCreate, so the return keeps the form and its listeners from
		// being built for a screen that is closing.
		if (_apiProvider.GetToken() != null) {
			startActivity(new Intent(this, MyPersona.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_main);
		_provider = new Provider(this);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		((TextView)findViewById(R.id.txtTitle)).setTypeface(fontBold);

		txtEmail = (TextView)findViewById(R.id.email);
		txtPassword = (TextView)findViewById(R.id.password);
		txtEmail.setTypeface(font);
		txtPassword.setTypeface(font);

		Button btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setTypeface(fontBold);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent if Provider.isMissing flags either field.
				if (_provider.isMissing(txtEmail) || _provider.isMissing(txtPassword))
					return;

				final String email = txtEmail.getText().toString();
				final String password = txtPassword.getText().toString();
				// Shown before the thread starts, since loggedIn always dismisses pdLogin.
				pdLogin = ProgressDialog.show(MainActivity.this, "Logging in", "Logging in. Please wait...");

				new Thread(new Runnable() {
					@Override
					public void run() {
						loginResult = _apiProvider.login(email, password);
						loggedIn.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		Button btnRegister = (Button)findViewById(R.id.btnRegister);
		btnRegister.setTypeface(font);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, RegisterActivity.class));
			}
		});

		Button btnForgotPassword = (Button)findViewById(R.id.btnForgotPassword);
		btnForgotPassword.setTypeface(font);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ForgotPasswordActivity.class));
			}
		});
	}

	private Handler loggedIn = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdLogin.dismiss();
			// A null response (no answer from the server) is passed on as it is, and signedIn
			// reports it.
			signedIn(MainActivity.this, loginResult, loginResult == null ? null : loginResult.optString("firstName", null));
		}
	};

	/**
	 * After a log-in or registration: with a token, keeps the first name for MyPersona's greeting
	 * and opens MyPersona; otherwise shows the first error of the response, or that none came.
	 */
	static void signedIn(Activity activity, JSONObject result, String firstName) {
		// The error_no_response text covers the case where the request returned nothing at all.
		if (result == null) {
			new Provider(activity).alertbox("Error", activity.getString(R.string.error_no_response));
			return;
		}
		// Only the presence of "token" counts as success. Its value is not read here, and the
		// first name is stored even when it is null.
		if (result.has("token")) {
			APIProvider.SetUserFName(firstName);
			activity.startActivity(new Intent(activity, MyPersona.class));
			// Closing the form keeps Back in MyPersona from returning to it.
			activity.finish();
			return;
		}
		// A response with no token whose "errors" is missing or empty throws JSONException here;
		// the exception is printed and no alert appears.
		try {
			new Provider(activity).alertbox("Error", result.getJSONArray("errors").getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
