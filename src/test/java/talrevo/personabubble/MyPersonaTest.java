/*
 * Tests the personality test in MyPersona, the results and chart screens it leads to, and
 * PersonaAdapter. loaded and choose are shared with CompareTest and QuickQuizTest: loaded waits
 * until a list has an adapter with at least one row and returns it, and choose taps one answer of
 * a question row. finishTest submits answer 4 for question ids 1 to 10 through APIProvider for the
 * logged-in account. This lets a test reach the results without paging through the questions.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.PersonaAdapter;
import talrevo.personabubble.provider.TestAdapter;
import talrevo.personabubble.provider.TestQuestion;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyPersonaTest extends AppTestBase {
	/**
	 * An adapter with zero rows never meets this wait, so a list that loads empty has to be
	 * awaited on its adapter alone, as the server-down test does.
	 */
	static ListAdapter loaded(Activity activity, int list) throws Exception {
		final ListView view = (ListView)activity.findViewById(list);
		waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
		return view.getAdapter();
	}

	/** Taps choice (0-based) of the question at position on the adapter's page. */
	static void choose(ListAdapter adapter, int position, int choice, ListView list) {
		RadioGroup answers = (RadioGroup)adapter.getView(position, null, list).findViewById(R.id.rgAnswers);
		// getChildAt counts radio buttons from zero, so a choice of 3 taps the fourth answer.
		answers.getChildAt(choice).performClick();
	}

	private void finishTest() {
		Map<Integer, Integer> answers = new HashMap<Integer, Integer>();
		for (int id = 1; id <= 10; id++)
			answers.put(id, 4);
		new APIProvider(context).submitTest(answers);
	}

	@Test
	public void accountWithoutResultsTakesTheTestPageByPageAndSeesItsResults() throws Exception {
		login("dana@example.com", "bubble123");
		MyPersona persona = Robolectric.buildActivity(MyPersona.class).setup().get();
		ListView list = (ListView)persona.findViewById(R.id.lstQuestion);
		TestAdapter test = (TestAdapter)loaded(persona, R.id.lstQuestion);
		assertEquals(View.VISIBLE, persona.findViewById(R.id.rlIntroPage).getVisibility());
		persona.findViewById(R.id.btnPersonalityTest).performClick();
		// The intro page covers the questions until the personality-test button hides it.
		assertEquals(View.GONE, persona.findViewById(R.id.rlIntroPage).getVisibility());

		assertEquals(4, test.getTotalPages());
		LinearLayout progress = (LinearLayout)persona.findViewById(R.id.llProgress);
		// Ten questions are split into four pages, so the progress bar's weight is 0.25 on the
		// first page and 1 on the last.
		assertEquals(0.25f, ((LinearLayout.LayoutParams)progress.getLayoutParams()).weight, 0);
		for (int page = 0; page < 4; page++) {
			for (int i = 0; i < test.getCount(); i++) {
				// Pages hold three questions, so page p starts at id p * 3 + 1: 1, 4, 7 and 10,
				// and the last page holds question 10 alone.
				assertEquals(page * 3 + 1, ((TestQuestion)test.getItem(0)).id);
				// Answering every question on a page turns to the next page; the first id is
				// checked on each pass, so the page must not change before the last answer.
				choose(test, i, 3, list);
			}
			waitFor(() -> true);
		}
		assertEquals(10, ((TestQuestion)test.getItem(0)).id);
		assertEquals(1f, ((LinearLayout.LayoutParams)progress.getLayoutParams()).weight, 0);
		assertEquals(View.VISIBLE, persona.findViewById(R.id.btnSubmit).getVisibility());
		assertTrue(persona.findViewById(R.id.btnSubmit).isEnabled());
		ApiServer.stop();
		persona.findViewById(R.id.btnSubmit).performClick();
		// Submitting with the server stopped shows the unreachable alert, and the test stays on
		// this screen to submit again once the server is back and it has logged in again.
		assertEquals("The server could not be reached.", alertMessage());
		startApi();
		login("dana@example.com", "bubble123");
		persona.findViewById(R.id.btnSubmit).performClick();

		MyPersonaResults results = next(persona, MyPersonaResults.class);
		ListAdapter rows = loaded(results, R.id.lstResults);
		assertEquals(5, rows.getCount());
		View extraversion = rows.getView(0, null, null);
		assertEquals("Extraverted vs Introverted", ((TextView)extraversion.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("You draw your energy from other people.", ((TextView)extraversion.findViewById(R.id.txtStatement)).getText().toString());
		// The results have five rows; the extraversion row comes first and lists three tendency
		// entries.
		assertEquals(3, ((LinearLayout)extraversion.findViewById(R.id.llTendencies)).getChildCount());
	}

	@Test
	public void chartShowsTheFriendsColumnOnlyWhenThreeFriendsRated() throws Exception {
		login("dana@example.com", "bubble123");
		// The seeded account's results carry enough friend ratings to show the friends column and
		// the second face on each bar.
		finishTest();
		MyPersonaResults results = Robolectric.buildActivity(MyPersonaResults.class).setup().get();
		results.findViewById(R.id.btnChart).performClick();
		MyPersonaChart chart = next(results, MyPersonaChart.class);
		View bar = loaded(chart, R.id.lstResults).getView(0, null, null);
		assertEquals(View.VISIBLE, chart.findViewById(R.id.txtYF).getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.imgFace2).getVisibility());
		assertEquals(8f, ((LinearLayout.LayoutParams)bar.findViewById(R.id.llFaceMargin).getLayoutParams()).weight, 0);

		// The finishTest call and the chart built after this registration are expected to belong
		// to the new account, which has no friend ratings, so both are hidden.
		new APIProvider(context).register("Kai", "Moss", "kai@example.com", null, "", "", "", "pw");
		finishTest();
		chart = Robolectric.buildActivity(MyPersonaChart.class).setup().get();
		bar = loaded(chart, R.id.lstResults).getView(0, null, null);
		assertEquals(View.GONE, chart.findViewById(R.id.txtYF).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.imgFace2).getVisibility());
	}

	@Test
	public void finishedTestGoesStraightToResults() throws Exception {
		login("dana@example.com", "bubble123");
		finishTest();
		// With results already on the server, MyPersona forwards straight to the results screen.
		next(Robolectric.buildActivity(MyPersona.class).setup().get(), MyPersonaResults.class);
	}

	@Test
	public void rejectedTokenLogsOutToMainActivity() throws Exception {
		// The server rejects this saved token, so MyPersona must go back to MainActivity and clear
		// it.
		new APIProvider(context).SaveToken("expired", "dana@example.com");
		next(Robolectric.buildActivity(MyPersona.class).setup().get(), MainActivity.class);
		assertNull(new APIProvider(context).GetToken());
	}

	@Test
	public void withTheServerDownTheTestLoadsNoQuestions() throws Exception {
		login("dana@example.com", "bubble123");
		ApiServer.stop();
		MyPersona persona = Robolectric.buildActivity(MyPersona.class).setup().get();
		final ListView list = (ListView)persona.findViewById(R.id.lstQuestion);
		// A failed load still installs an adapter, only an empty one, which is why this waits on
		// the adapter rather than using loaded.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void resultsWithNoStatementsHaveNoRows() throws Exception {
		JSONObject results = new JSONObject().put("statements", new JSONObject());
		// An empty statements object yields an adapter with no rows.
		assertEquals(0, new PersonaAdapter(context, R.layout.test_result_chart_item, results, true).getCount());
	}
}
