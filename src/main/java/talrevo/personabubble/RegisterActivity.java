/*
 * Gathers the form into plain values on the UI thread, then calls APIProvider.register on a worker
 * thread behind a progress dialog. The registered Handler closes the dialog and hands the response
 * to MainActivity.signedIn, so registering ends like a log-in: MyPersona on a token, an alert
 * otherwise. The first name kept for MyPersona is the one typed here, not one from the response.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Creates an account with APIProvider.register and, once it is made, opens MyPersona.
 */
public class RegisterActivity extends Activity {

	private TextView txtFirstName, txtLastName, txtEmail, txtPassword, txtCountry, txtPostalCode;
	private DatePicker dpDateOfBirth;
	private RadioGroup rgGender;
	private Provider _provider;
	private ProgressDialog pdRegister;
	private JSONObject registerResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		_provider = new Provider(this);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		((TextView)findViewById(R.id.txtTitle)).setTypeface(fontBold);

		txtFirstName = (TextView)findViewById(R.id.firstName);
		txtLastName = (TextView)findViewById(R.id.lastName);
		txtEmail = (TextView)findViewById(R.id.email);
		txtPassword = (TextView)findViewById(R.id.password);
		txtCountry = (TextView)findViewById(R.id.country);
		txtPostalCode = (TextView)findViewById(R.id.postalCode);
		dpDateOfBirth = (DatePicker)findViewById(R.id.dateOfBirth);
		rgGender = (RadioGroup)findViewById(R.id.gender);
		for (TextView field : new TextView[] { txtFirstName, txtLastName, txtEmail, txtPassword, txtCountry, txtPostalCode })
			field.setTypeface(font);

		Button btnRegister = (Button)findViewById(R.id.btnRegister);
		btnRegister.setTypeface(fontBold);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Register();
			}
		});
	}

	private void Register() {
		// Only these four fields are required; country, postal code, date and gender are sent as
		// they stand, empty or not.
		if (_provider.isMissing(txtFirstName) || _provider.isMissing(txtLastName)
				|| _provider.isMissing(txtEmail) || _provider.isMissing(txtPassword))
			return;

		final String firstName = txtFirstName.getText().toString();
		final String lastName = txtLastName.getText().toString();
		final String email = txtEmail.getText().toString();
		final String password = txtPassword.getText().toString();
		final String country = txtCountry.getText().toString();
		final String postalCode = txtPostalCode.getText().toString();
		// DatePicker and GregorianCalendar both count months from 0, so no shift is needed. For
		// example, 14 March 1990 gives getMonth() 2 and GregorianCalendar(1990, 2, 14), which is
		// midnight of that day in the device's time zone.
		final Date dateOfBirth = new GregorianCalendar(dpDateOfBirth.getYear(), dpDateOfBirth.getMonth(), dpDateOfBirth.getDayOfMonth()).getTime();
		// With no gender chosen, the group reports -1, findViewById finds nothing, and the gender
		// sent is an empty string.
		RadioButton rbGender = (RadioButton)findViewById(rgGender.getCheckedRadioButtonId());
		// The gender sent is the label shown on the chosen button.
		final String gender = rbGender == null ? "" : rbGender.getText().toString();

		// Shown before the thread starts, since registered always dismisses pdRegister.
		pdRegister = ProgressDialog.show(this, "Registering", "Creating your account. Please wait...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				registerResult = new APIProvider(RegisterActivity.this).register(firstName, lastName, email, dateOfBirth, gender, country, postalCode, password);
				registered.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler registered = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdRegister.dismiss();
			// The name field is read when the response arrives.
			MainActivity.signedIn(RegisterActivity.this, registerResult, txtFirstName.getText().toString());
		}
	};
}
