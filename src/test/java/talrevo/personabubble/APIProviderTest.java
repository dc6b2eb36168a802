/*
 * Checks APIProvider against the ApiServer that AppTestBase starts with fresh seed data before
 * each test. The tests assert both what the provider keeps (session token and its email, Facebook
 * token, first name) and what reaches the server's accounts.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import talrevo.personabubble.provider.APIProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class APIProviderTest extends AppTestBase {
	@Test
	public void associateFacebookStoresTheTokenOnSuccessOrWhenAlreadyConnected() throws Exception {
		APIProvider provider = new APIProvider(context);
		login("sam@example.com", "bubble123");
		assertTrue(provider.associateFacebook("fb-1"));
		// The server stores the Facebook token on the signed-in account, here "2".
		assertEquals("fb-1", api.accounts.get("2").getString("fb_token"));

		provider.logout();
		// fb-1 is already attached to Sam, yet for Dana the call still succeeds and keeps fb-1
		// locally.
		login("dana@example.com", "bubble123");
		assertTrue(provider.associateFacebook("fb-1"));
		assertEquals("fb-1", provider.getFBToken());
		// With a Facebook token stored, the call returns true without a request, so Dana's account
		// "1" never gets one.
		assertTrue(provider.associateFacebook("fb-2"));
		assertFalse("no request while a token is stored", api.accounts.get("1").has("fb_token"));
	}

	@Test
	public void associateFacebookKeepsAnyOtherErrorAndStoresNothing() {
		APIProvider provider = new APIProvider(context);
		// The server rejects this session token, and its error text is kept in associateError.
		provider.SaveToken("expired", "dana@example.com");
		assertFalse(provider.associateFacebook("fb-1"));
		assertTrue(provider.associateError.contains("Authentication failed"));
		assertNull(provider.getFBToken());
	}

	@Test
	public void loginWithAStoredFacebookTokenSignsIntoTheAttachedAccount() throws Exception {
		APIProvider provider = new APIProvider(context);
		login("sam@example.com", "bubble123");
		provider.associateFacebook("fb-sam");
		// Only the session is cleared; the stored Facebook token makes the log-in land in Sam's
		// account despite Dana's wrong password.
		provider.SaveToken(null, null);
		assertEquals("Sam", provider.login("dana@example.com", "wrong").getString("firstName"));
		assertEquals("sam@example.com", provider.GetTokenEmail());
	}

	@Test
	public void logoutForgetsTheTokenTheFacebookTokenAndTheName() {
		APIProvider provider = new APIProvider(context);
		login("dana@example.com", "bubble123");
		provider.SaveFBToken("fb-1");
		APIProvider.SetUserFName("Dana");
		provider.logout();
		assertNull(provider.GetToken());
		assertNull(provider.GetTokenEmail());
		assertNull(provider.getFBToken());
		assertNull(APIProvider.GetUserFName());
	}

	@Test
	public void aRequestThatGetsNoAnswerFailsAndStoresNothing() throws Exception {
		APIProvider provider = new APIProvider(context);
		login("dana@example.com", "bubble123");
		// With the server down, every call below fails and nothing stored before it changes.
		ApiServer.stop();
		assertNull(provider.login("sam@example.com", "bubble123"));
		assertEquals("dana@example.com", provider.GetTokenEmail());
		assertNull(provider.register("Robin", "Ash", "robin@example.com", null, "Female", "NZ", "", "secret1"));
		assertFalse(provider.passwordReminder("dana@example.com"));
		assertEquals("Unknown error", provider.getPasswordReminderError());
		assertFalse(provider.associateFacebook("fb-1"));
		assertNull(provider.getFBToken());
		assertFalse(provider.inviteEmail("lee@example.com", "Hi"));
	}
}
