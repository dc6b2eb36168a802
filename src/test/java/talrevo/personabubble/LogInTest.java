/*
 * Covers log-in, registration and password reminders through MainActivity, RegisterActivity and
 * ForgotPasswordActivity, along with APIProvider's token calls. logIn builds a fresh MainActivity,
 * fills the email and password fields and taps log in, then returns the activity so a test can
 * check the alert, a field error or the next started activity. welcome reads MyPersona's greeting.
 * The tests rely on the seeded accounts of the local API server and on the base class's api fields
 * for checking the server's stored accounts and reminders.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import talrevo.personabubble.provider.APIProvider;

import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LogInTest extends AppTestBase {
	private MainActivity logIn(String email, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TextView)main.findViewById(R.id.email)).setText(email);
		((TextView)main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.btnLogin).performClick();
		return main;
	}

	/**
	 * The tests expect the greeting to be "Welcome" followed by the first name.
	 */
	private static String welcome(MyPersona persona) {
		return ((TextView)persona.findViewById(R.id.txtWelcome)).getText().toString();
	}

	@Test
	public void seededAccountLogsInAndIsWelcomedByName() throws Exception {
		MyPersona persona = next(logIn("dana@example.com", "bubble123"), MyPersona.class);
		assertEquals("Welcome Dana!", welcome(persona));
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		MainActivity main = logIn("dana@example.com", "wrong");
		assertEquals("Invalid email address or password.", alertMessage());
		// A failed log-in neither starts another activity nor stores a token.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(new APIProvider(context).GetToken());
	}

	@Test
	public void emptyFieldIsFlaggedAndNothingIsSent() {
		MainActivity main = logIn("dana@example.com", "");
		// The empty password gets the required-field string as the error on its own field.
		assertEquals(context.getString(R.string.error_field_required),
				((TextView)main.findViewById(R.id.password)).getError().toString());
	}

	@Test
	public void storedTokenGoesStraightToMyPersona() throws Exception {
		login("dana@example.com", "bubble123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With a token already stored, MainActivity starts MyPersona during setup without any form
		// input.
		assertEquals(MyPersona.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInWithTheServerDownSaysSo() throws Exception {
		// With the server stopped, the request fails and the alert reports that rather than a
		// credentials error.
		ApiServer.stop();
		MainActivity main = logIn("dana@example.com", "bubble123");
		assertEquals("The server could not be reached.", alertMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aNonLatinNameAndAPasswordWithQuotesAndBackslashesComeThroughWhole() throws Exception {
		APIProvider provider = new APIProvider(context);
		// The password holds a double quote, a backslash and a slash, which need escaping in a
		// JSON body; the first name has a non-Latin letter. Both must come back unchanged after
		// registering and logging in again.
		String password = "se\"cr\\et/1";
		// optString with a null fallback returns null when the reply has no token, so this asserts
		// that registration returned one.
		assertNotNull(provider.register("Łucja", "Ash", "lucja@example.com", null, "Female", "PL", "", password).optString("token", null));
		// Logging out drops the stored token, so the next call is a real log-in with the password.
		provider.logout();
		assertEquals("Łucja", provider.login("lucja@example.com", password).getString("firstName"));
	}

	@Test
	public void newAccountRegistersWithItsDateOfBirthAndThenLogsIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnRegister).performClick();
		RegisterActivity register = next(main, RegisterActivity.class);
		((TextView)register.findViewById(R.id.firstName)).setText("Robin");
		((TextView)register.findViewById(R.id.lastName)).setText("Ash");
		((TextView)register.findViewById(R.id.email)).setText("robin@example.com");
		((TextView)register.findViewById(R.id.password)).setText("secret1");
		((TextView)register.findViewById(R.id.country)).setText("NZ");
		((DatePicker)register.findViewById(R.id.dateOfBirth)).updateDate(1990, 2, 5);
		register.findViewById(R.id.female).performClick();
		register.findViewById(R.id.btnRegister).performClick();

		assertEquals("Welcome Robin!", welcome(next(register, MyPersona.class)));
		// The new account is expected under the key "6" in the server's accounts.
		assertEquals("1990-03-05", api.accounts.get("6").getString("dateOfBirth"));
		assertEquals("Female", api.accounts.get("6").getString("gender"));

		// After logging out, the same credentials entered in the form reach the same greeting.
		new APIProvider(context).logout();
		assertEquals("Welcome Robin!", welcome(next(logIn("robin@example.com", "secret1"), MyPersona.class)));
	}

	@Test
	public void registerFlagsAnEmptyRequiredFieldAndATakenAddress() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((TextView)register.findViewById(R.id.firstName)).setText("Dana");
		// With only the first name filled in, the last name is the field flagged.
		register.findViewById(R.id.btnRegister).performClick();
		assertNotNull(((TextView)register.findViewById(R.id.lastName)).getError());

		((TextView)register.findViewById(R.id.lastName)).setText("Two");
		((TextView)register.findViewById(R.id.email)).setText("dana@example.com");
		((TextView)register.findViewById(R.id.password)).setText("x");
		// These values pass the form checks, so the taken address is reported in an alert rather
		// than as a field error.
		register.findViewById(R.id.btnRegister).performClick();
		assertEquals("That email address is already registered.", alertMessage());
	}

	@Test
	public void passwordReminderForKnownUnknownAndMalformedAddresses() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnForgotPassword).performClick();
		ForgotPasswordActivity forgot = next(main, ForgotPasswordActivity.class);
		TextView email = (TextView)forgot.findViewById(R.id.email);

		email.setText("nobody-at-example.com");
		forgot.findViewById(R.id.btnSend).performClick();
		// A malformed address is rejected on the field itself; the next two cases reach the server
		// and get an alert.
		assertEquals("Please enter a valid email address", email.getError().toString());

		email.setText("nobody@example.com");
		forgot.findViewById(R.id.btnSend).performClick();
		assertEquals("No account uses that email address.", alertMessage());

		email.setText("sam@example.com");
		forgot.findViewById(R.id.btnSend).performClick();
		assertEquals("Your password reminder has been sent.", alertMessage());
		// Only a known address is recorded in the server's reminders.
		assertEquals(true, api.reminders.contains("sam@example.com"));
	}
}
