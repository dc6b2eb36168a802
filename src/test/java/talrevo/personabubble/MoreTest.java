/*
 * Exercises the More screen and the screens it opens, with more() logging in the seeded account
 * before building More. page waits until a ConnectBlogsDetail WebView has received HTML through
 * loadDataWithBaseURL and returns that HTML. This lets blog posts and the About and Career Clover
 * pages be checked by their content. Other tests cover the feedback mail intent, attaching
 * Facebook, the four navigation tabs and logging out.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import talrevo.personabubble.provider.APIProvider;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {
	private More more() {
		login("dana@example.com", "bubble123");
		return Robolectric.buildActivity(More.class).setup().get();
	}

	private static String page(ConnectBlogsDetail detail) throws Exception {
		final WebView content = (WebView)detail.findViewById(R.id.wvContent);
		// The content arrives asynchronously, so this waits until Robolectric has recorded a
		// loadDataWithBaseURL call, then returns the data of the last one.
		waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
		return shadowOf(content).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void blogsListThePostsAndATapShowsThePost() throws Exception {
		More more = more();
		more.findViewById(R.id.btnBlogs).performClick();
		final ConnectBlogs blogs = next(more, ConnectBlogs.class);
		waitFor(() -> blogs.getListAdapter() != null);
		ListAdapter posts = blogs.getListAdapter();
		// The feed holds three posts, and each row shows its title and a date with an abbreviated
		// month.
		assertEquals(3, posts.getCount());
		View first = posts.getView(0, null, null);
		assertEquals("Why introverts make great friends", ((TextView)first.findViewById(R.id.txtRSSTitle)).getText().toString());
		assertEquals("Nov 24, 2026", ((TextView)first.findViewById(R.id.txtRSSDate)).getText().toString());

		// Clicking the first row opens ConnectBlogsDetail for that post, with the post's title and
		// body.
		blogs.getListView().performItemClick(first, 0, 0);
		ConnectBlogsDetail post = next(blogs, ConnectBlogsDetail.class);
		assertEquals("Why introverts make great friends", ((TextView)post.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(page(post).contains("Introverts listen closely"));
	}

	@Test
	public void aboutAndCareerCloverShowTheirPages() throws Exception {
		More more = more();
		more.findViewById(R.id.btnAbout).performClick();
		assertTrue(page(next(more, ConnectBlogsDetail.class)).contains("<h2>About us</h2>"));
		// Both buttons open ConnectBlogsDetail, and only the heading in the loaded HTML tells the
		// pages apart.
		more.findViewById(R.id.btnCareerClover).performClick();
		assertTrue(page(next(more, ConnectBlogsDetail.class)).contains("<h2>Career Clover</h2>"));
	}

	@Test
	public void feedbackOpensTheMailChooserWithTheFilledBody() throws Exception {
		More more = more();
		more.findViewById(R.id.btnFeedback).performClick();
		Feedback feedback = next(more, Feedback.class);
		((TextView)feedback.findViewById(R.id.txtName)).setText("Ann");
		((TextView)feedback.findViewById(R.id.txtSubject)).setText("Charts");
		feedback.findViewById(R.id.btnSend).performClick();
		// Without a description the form flags that field and starts no activity.
		assertNotNull(((TextView)feedback.findViewById(R.id.txtDescription)).getError());
		assertNull(shadowOf(feedback).getNextStartedActivity());

		((TextView)feedback.findViewById(R.id.txtDescription)).setText("Love them.");
		feedback.findViewById(R.id.btnSend).performClick();
		// Sending wraps the mail intent in a chooser, so the filled message is read from the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The body is a name line, a subject line, a blank line, then the description.
		assertEquals("Name: Ann\nSubject: Charts\n\nLove them.", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void attachFacebookOpensASessionAndAttachesTheAccount() throws Exception {
		More more = more();
		View attach = more.findViewById(R.id.btnAssociateFacebook);
		attach.performClick();
		// The click leaves an opened active Facebook session, whose token is then expected both in
		// APIProvider and on the server's account "1".
		assertTrue(Session.getActiveSession().isOpened());
		final String token = Session.getActiveSession().getAccessToken();
		// The token is saved asynchronously, so the test waits until APIProvider returns the
		// session's token.
		waitFor(() -> token.equals(new APIProvider(context).getFBToken()));
		assertEquals(token, api.accounts.get("1").getString("fb_token"));

		// A second tap finds the account already attached and shows an alert instead.
		attach.performClick();
		assertEquals("Your Facebook account is already attached to your Persona Bubble account.", alertMessage());
	}

	@Test
	public void eachTabOfTheNavigationBarOpensItsScreen() throws Exception {
		More more = more();
		int[] tabs = { R.id.llMenu1, R.id.llMenu2, R.id.llMenu3, R.id.llMenu4 };
		Class<?>[] screens = { MyPersona.class, MoreTests.class, Compare.class, More.class };
		// Tabs and screens are paired by index, and each click must start the matching activity,
		// with the fourth tab starting More itself.
		for (int i = 0; i < tabs.length; i++) {
			more.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void logOutClearsTheTokenAndReturnsToMainActivity() throws Exception {
		More more = more();
		more.findViewById(R.id.btnLogout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with the positive button returns to MainActivity and leaves no stored token.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(more, MainActivity.class);
		assertNull(new APIProvider(context).GetToken());
	}
}
