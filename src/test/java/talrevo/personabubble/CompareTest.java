/*
 * Drives the Compare screen under Robolectric for the seeded account. friends() logs in, opens
 * Compare through the third tab of More and waits for the friend list; every test calls it first
 * because it also sets the compare field that compareWith and headline read. compareWith taps one
 * friend's compare button and returns the first chart row, and headline reads the first row of the
 * text list. The tests cover friend photos when rows are recycled, the chart with and without the
 * friend's results, and the invitation form.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talrevo.personabubble.MyPersonaTest.loaded;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.Provider;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompareTest extends AppTestBase {
	/**
	 * Set only by friends(), so compareWith and headline must run after it.
	 */
	private Compare compare;

	private ListAdapter friends() throws Exception {
		login("dana@example.com", "bubble123");
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.llMenu3).performClick();
		compare = next(more, Compare.class);
		return loaded(compare, R.id.lstFriends);
	}

	private View compareWith(ListAdapter friends, int position) throws Exception {
		final ListView chart = (ListView)compare.findViewById(R.id.lstCompareChart);
		// Clearing the adapter first makes the wait below see the adapter installed by this
		// comparison, not one left by an earlier one.
		chart.setAdapter(null);
		friends.getView(position, null, null).findViewById(R.id.btnCompare).performClick();
		waitFor(() -> chart.getAdapter() != null);
		assertEquals(View.VISIBLE, chart.getVisibility());
		// Row 0 is the extraversion row, as the tests' check of its high value shows.
		return chart.getAdapter().getView(0, null, null);
	}

	private String headline() {
		ListAdapter text = ((ListView)compare.findViewById(R.id.lstCompareText)).getAdapter();
		return ((TextView)text.getView(0, null, null).findViewById(R.id.txtStatement)).getText().toString();
	}

	@Test
	public void seededAccountSeesItsFriendsWithPhotosOrTheDefaultFace() throws Exception {
		ListAdapter friends = friends();
		// The seeded account has four friends: the first has a photo and the fourth shows the
		// default face.
		assertEquals(4, friends.getCount());
		View sam = friends.getView(0, null, null);
		assertEquals("Sam Patel", ((TextView)sam.findViewById(R.id.txtName)).getText().toString());
		final ImageView photo = (ImageView)sam.findViewById(R.id.imgFriendFace);
		// The photo loads asynchronously, so the test waits for a bitmap that is not the default
		// resource.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && !isDefault(photo));
		ImageView max = (ImageView)friends.getView(3, null, null).findViewById(R.id.imgFriendFace);
		assertTrue(isDefault(max));

		// Passing the second friend's row back as convertView for position 3 recycles it for the
		// fourth friend while the second friend's photo may still be loading.
		View row = friends.getView(1, null, null);
		friends.getView(3, row, null);
		final String alexPhoto = ((JSONObject)friends.getItem(1)).getString("photo");
		// Waiting for that photo to be cached, then sleeping and calling waitFor once more, gives
		// a late delivery of the image time to reach the recycled row before the assertion.
		waitFor(() -> Provider.getCachedImage(alexPhoto) != null);
		Thread.sleep(200);
		waitFor(() -> true);
		assertTrue("Alex's late photo stays off Max's row", isDefault((ImageView)row.findViewById(R.id.imgFriendFace)));
	}

	/**
	 * A face counts as default when Robolectric records its drawable as created from the
	 * friends_default resource.
	 */
	private static boolean isDefault(ImageView face) {
		return shadowOf(face.getDrawable()).getCreatedFromResId() == R.drawable.friends_default;
	}

	@Test
	public void comparisonShowsTheFriendsFaceOnlyWhenTheFriendFinishedTheTest() throws Exception {
		ListAdapter friends = friends();
		Map<Integer, Integer> answers = new HashMap<Integer, Integer>();
		// Answers question ids 1 to 10 with 4 for the logged-in account, so the user's own results
		// exist before comparing.
		for (int id = 1; id <= 10; id++)
			answers.put(id, 4);
		new APIProvider(context).submitTest(answers);

		View extraversion = compareWith(friends, 0);
		assertEquals(View.VISIBLE, extraversion.findViewById(R.id.imgFace2).getVisibility());
		assertEquals("Extraverted", ((TextView)extraversion.findViewById(R.id.txtHighValue)).getText().toString());
		assertEquals("You and Sam Patel", ((TextView)compare.findViewById(R.id.txtFriendName)).getText().toString());
		assertEquals("Sam is more extraverted than you.", headline());

		// The fourth friend has no results, so the friend's face is hidden and the headline says
		// so instead of comparing.
		extraversion = compareWith(friends, 3);
		assertEquals(View.GONE, extraversion.findViewById(R.id.imgFace2).getVisibility());
		assertEquals("Max hasn't finished the persona test yet.", headline());
	}

	@Test
	public void invitingFriendsByEmail() throws Exception {
		friends();
		TextView emails = (TextView)compare.findViewById(R.id.txtEmails);
		compare.findViewById(R.id.btnInvite).performClick();
		// With the address field empty, the click sets an error on the field.
		assertNotNull(emails.getError());

		emails.setText("lee@example.com, kim@example.org");
		((TextView)compare.findViewById(R.id.txtMessage)).setText("Compare with me!");
		compare.findViewById(R.id.btnInvite).performClick();
		assertEquals("Your invitations have been sent.", alertMessage());
		// The comma-separated list, with a space after the first comma, must reach the server as
		// both addresses.
		assertTrue(api.invitations.containsKey("lee@example.com") && api.invitations.containsKey("kim@example.org"));

		emails.setText("lee@example.com,not-an-address");
		compare.findViewById(R.id.btnInvite).performClick();
		// One malformed entry in the list makes the alert name that entry.
		assertEquals("Not a valid email address: not-an-address", alertMessage());
	}
}
