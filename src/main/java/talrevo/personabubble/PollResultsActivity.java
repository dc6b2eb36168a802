/*
 * Shows the title at once, then fetches the quiz results on a worker thread. When dataLoaded runs
 * on the UI thread, it lists them through PersonaAdapter in poll_result_item rows.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.PersonaAdapter;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The results of the quick quiz named by the "name" extra, under its "title": one row per
 * question, from the "statements" of APIProvider.getPollResults.
 */
public class PollResultsActivity extends Activity {
	private ListView lstResults;
	private JSONObject _results;
	private Typeface _font, _fontBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poll_results);

		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setTypeface(_fontBold);
		txtTitle.setText(getIntent().getStringExtra("title"));

		new Provider(this).BuildNavBar("MoreTests");

		lstResults = (ListView)findViewById(R.id.lstResults);
		// Read from the Intent on the UI thread into a final local that the worker captures.
		final String name = getIntent().getStringExtra("name");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// _results is set before the message is sent, so dataLoaded sees it.
				_results = new APIProvider(PollResultsActivity.this).getPollResults(name);
				dataLoaded.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler dataLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The same adapter as the test results screen, told apart only by the row layout
			// passed here.
			PersonaAdapter pa = new PersonaAdapter(PollResultsActivity.this, R.layout.poll_result_item, _results, false);
			pa.setFonts(_font, _fontBold);
			lstResults.setAdapter(pa);
		}
	};
}
