/*
 * Tests the quick-quiz polls: the MoreTests list and MoreTestsAdapter, answering a poll in
 * TestActivity, and PollResultsActivity. weekendPoll builds the intent extras that TestActivity
 * reads to load a poll: the type, the name and the title. The tests reuse MyPersonaTest's loaded
 * and choose to wait for lists and tap answers. The failure cases check the alerts shown for an
 * unknown poll or a stopped server, and that no adapter is installed then.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talrevo.personabubble.MyPersonaTest.choose;
import static talrevo.personabubble.MyPersonaTest.loaded;

import talrevo.personabubble.provider.MoreTestsAdapter;
import talrevo.personabubble.provider.Provider;
import talrevo.personabubble.provider.TestAdapter;
import talrevo.personabubble.provider.TestQuestion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QuickQuizTest extends AppTestBase {
	private static Intent weekendPoll() {
		return new Intent().putExtra("type", "poll").putExtra("name", "weekend").putExtra("title", "Your ideal weekend");
	}

	@Test
	public void quickQuizTabListsThePollsWithTheirPictures() throws Exception {
		login("dana@example.com", "bubble123");
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.llMenu2).performClick();
		MoreTests tests = next(more, MoreTests.class);
		ListAdapter polls = loaded(tests, R.id.lstTests);
		// The server offers two polls, and the first row shows the weekend poll's title and its
		// picture once loaded.
		assertEquals(2, polls.getCount());
		View row = polls.getView(0, null, null);
		assertEquals("Your ideal weekend", ((TextView)row.findViewById(R.id.txtTitle)).getText().toString());
		final ImageView picture = (ImageView)row.findViewById(R.id.imgImage);
		waitFor(() -> picture.getDrawable() != null);

		ListView list = (ListView)tests.findViewById(R.id.lstTests);
		// The click passes the first row's view but position 1, and the started intent names the
		// second poll, so the position, not the view, chooses the poll.
		list.performItemClick(row, 1, 1);
		Intent started = shadowOf(tests).getNextStartedActivity();
		assertEquals("work", started.getStringExtra("name"));
		assertEquals("poll", started.getStringExtra("type"));
	}

	@Test
	public void aRecycledQuizRowShowsOnlyItsOwnPictureAndNoQuizzesMeansNoRows() throws Exception {
		// Image URLs are built from the API endpoint with "/images/" in place of "/api/". The
		// nanoTime query strings keep them distinct from any image an earlier test cached.
		String images = context.getString(R.string.api_endpoint).replace("/api/", "/images/");
		String late = images + "beach.png?" + System.nanoTime(), own = images + "city.png?" + System.nanoTime();
		// Fetching the row's own picture first gives the Bitmap instance that the recycled row
		// must end up showing, compared by identity below.
		Bitmap ownPicture = Provider.getImage(own, true);
		JSONObject polls = new JSONObject()
				.put("a", new JSONObject().put("name", "A").put("image", late))
				.put("b", new JSONObject().put("name", "B").put("image", own));
		MoreTestsAdapter adapter = new MoreTestsAdapter(context, R.layout.more_test_item, new JSONObject().put("polls", polls));
		View row = adapter.getView(0, null, null);
		// Row 0 is recycled for position 1 while poll A's image may still be loading. After giving
		// that late image time to arrive, the row must still show B's title and B's picture.
		adapter.getView(1, row, null);
		waitFor(() -> Provider.getCachedImage(late) != null);
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals("B", ((TextView)row.findViewById(R.id.txtTitle)).getText().toString());
		assertSame(ownPicture, ((BitmapDrawable)((ImageView)row.findViewById(R.id.imgImage)).getDrawable()).getBitmap());

		// An empty polls object yields no rows.
		assertEquals(0, new MoreTestsAdapter(context, R.layout.more_test_item, new JSONObject().put("polls", new JSONObject())).getCount());
	}

	@Test
	public void pollIsAnsweredPageByPageSubmittedAndItsResultsShow() throws Exception {
		login("dana@example.com", "bubble123");
		TestActivity quiz = Robolectric.buildActivity(TestActivity.class, weekendPoll()).setup().get();
		ListView list = (ListView)quiz.findViewById(R.id.lstQuestion);
		TestAdapter poll = (TestAdapter)loaded(quiz, R.id.lstQuestion);
		View submit = quiz.findViewById(R.id.btnSubmit), nextPage = quiz.findViewById(R.id.btnNext);
		// The weekend poll spans two pages: the first holds a slider at position 0, a radio
		// question at 1 and picture answers at 2, and the second page starts at id 4.
		assertEquals(2, poll.getTotalPages());

		choose(poll, 1, 0, list);
		RadioGroup images = (RadioGroup)poll.getView(2, null, list).findViewById(R.id.rgAnswers);
		final RadioButton beach = (RadioButton)images.getChildAt(0);
		// Picture answers load their images asynchronously as the buttons' left compound
		// drawables, so the test waits before tapping one.
		waitFor(() -> beach.getCompoundDrawables()[0] != null);
		beach.performClick();
		// Next stays disabled while the slider at position 0 is unanswered.
		assertFalse(nextPage.isEnabled());

		View busy = poll.getView(0, null, list);
		assertEquals("Lazy", ((TextView)busy.findViewById(R.id.txtLowAnswer)).getText().toString());
		SeekBar slider = (SeekBar)busy.findViewById(R.id.sbSlider);
		slider.setProgress(6);
		// Calling the listener with fromUser true treats the move to 6 as a user's answer, after
		// which Next is expected to turn on.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 6, true);
		waitFor(() -> true);
		assertTrue(nextPage.isEnabled());
		// Still on the first page, whose first question has id 1.
		assertEquals(1, ((TestQuestion)poll.getItem(0)).id);

		nextPage.performClick();
		assertEquals(4, ((TestQuestion)poll.getItem(0)).id);
		assertEquals(View.VISIBLE, submit.getVisibility());
		// On the last page, Submit shows but stays disabled until that page's question is
		// answered.
		assertFalse(submit.isEnabled());
		choose(poll, 0, 1, list);
		// Enabling may follow the answer asynchronously, so the test waits for it.
		waitFor(() -> submit.isEnabled());
		ApiServer.stop();
		submit.performClick();
		// As in MyPersonaTest, a submit with the server stopped shows the alert and leaves the
		// answers in place for the retry below.
		assertEquals("The server could not be reached.", alertMessage());
		startApi();
		login("dana@example.com", "bubble123");
		submit.performClick();

		PollResultsActivity results = next(quiz, PollResultsActivity.class);
		assertEquals("Your ideal weekend", ((TextView)results.findViewById(R.id.txtTitle)).getText().toString());
		ListAdapter rows = loaded(results, R.id.lstResults);
		// The slider question's result is phrased as an average on its 0 to 10 scale.
		assertEquals("How busy is your ideal weekend? The average answer is 6.0 on a scale from 0 to 10.",
				((TextView)rows.getView(0, null, null).findViewById(R.id.txtStatement)).getText().toString());
		View company = rows.getView(1, null, null);
		assertEquals("Friends vs Family", ((TextView)company.findViewById(R.id.txtTitle)).getText().toString());
		LinearLayout counts = (LinearLayout)company.findViewById(R.id.llTendencies);
		// Each tendency line shows an answer's count out of all the answers.
		assertEquals("Friends: 2 of 3", ((TextView)counts.getChildAt(0).findViewById(R.id.txtTendency)).getText().toString());

		// Opening the same poll again after submitting goes straight to its results.
		next(Robolectric.buildActivity(TestActivity.class, weekendPoll()).setup().get(), PollResultsActivity.class);
	}

	@Test
	public void pollOrPollListThatFailsToLoadShowsWhyAndNoQuestions() throws Exception {
		login("dana@example.com", "bubble123");
		TestActivity quiz = Robolectric.buildActivity(TestActivity.class,
				new Intent().putExtra("type", "poll").putExtra("name", "nope")).setup().get();
		// An unknown poll name gets an alert naming it and installs no adapter.
		assertEquals("There is no quiz called nope.", alertMessage());
		assertNull(((ListView)quiz.findViewById(R.id.lstQuestion)).getAdapter());

		ApiServer.stop();
		quiz = Robolectric.buildActivity(TestActivity.class, weekendPoll()).setup().get();
		assertEquals("The server could not be reached.", alertMessage());
		// With the server stopped, the poll and the poll list both show the unreachable alert and
		// install no adapter, unlike MyPersona, which installs an empty one.
		assertNull(((ListView)quiz.findViewById(R.id.lstQuestion)).getAdapter());
		MoreTests tests = Robolectric.buildActivity(MoreTests.class).setup().get();
		assertEquals("The server could not be reached.", alertMessage());
		assertNull(((ListView)tests.findViewById(R.id.lstTests)).getAdapter());
	}
}
