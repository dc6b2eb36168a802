/*
 * Opens with an empty results list and fetches the test results on a worker thread. Once
 * dataLoaded runs on the UI thread, it shows them through PersonaAdapter in test_result_item rows.
 * The chart button works at once and does not wait for the load.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.PersonaAdapter;
import talrevo.personabubble.provider.Provider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The finished persona test's results as statements and tendencies per factor, with the way to
 * the chart.
 */
public class MyPersonaResults extends Activity {
	private ListView lstResults;
	private JSONObject _results;
	private Typeface _font, _fontBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypersona_results);

		_font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
		_fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
		((TextView)findViewById(R.id.txtTitle)).setTypeface(_fontBold);

		new Provider(this).BuildNavBar("Home");

		lstResults = (ListView)findViewById(R.id.lstResults);

		Button btnChart = (Button)findViewById(R.id.btnChart);
		btnChart.setTypeface(_font);
		btnChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyPersonaResults.this, MyPersonaChart.class));
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result goes into _results before the message is sent, so dataLoaded reads
				// the finished value. The APIProvider is built here, on the worker thread, and
				// used only for this call.
				_results = new APIProvider(MyPersonaResults.this).getTestResults();
				dataLoaded.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler dataLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Same adapter and flag as the poll results screen, with the test's own row layout.
			PersonaAdapter pa = new PersonaAdapter(MyPersonaResults.this, R.layout.test_result_item, _results, false);
			pa.setFonts(_font, _fontBold);
			lstResults.setAdapter(pa);
		}
	};
}
