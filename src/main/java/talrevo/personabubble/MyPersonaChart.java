/*
 * Shows the user's test results as a chart list. onCreate starts a background thread that fetches
 * the results from APIProvider into _results and then posts to dataLoaded. On the main thread,
 * dataLoaded resets the header to plain "You", switches to the friends view when enough friends
 * have rated, and binds a PersonaAdapter over the same JSON.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.PersonaAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPersonaChart extends Activity {
    private ListView lstResults;
    private APIProvider objAPI;
    /**
     * Written by the loader thread before dataLoaded is posted.
     */
    private JSONObject _results;

    TextView txtYF;
    TextView txtYou;
    ImageView imgFrF;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_persona_chart);

        lstResults = (ListView)findViewById(R.id.lstResults);
        txtYou = (TextView)findViewById(R.id.txtYou);
        txtYF = (TextView)findViewById(R.id.txtYF);
        imgFrF = (ImageView)findViewById(R.id.imgFrF);

        objAPI = new APIProvider(this);

        new Thread(new Runnable() {
            @Override
            public void run() {

                _results = objAPI.getTestResults();

                dataLoaded.sendEmptyMessage(0);
            }
        }).start();
    }

    // send empty message once results are ready to indicate data done
    private Handler dataLoaded = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Defaults first: only "You", with the friend image and label hidden.
            txtYou.setText("You");
            imgFrF.setVisibility(View.GONE);
            txtYF.setVisibility(View.GONE);

            // For example, friendsRated 2 keeps the default, while 3 or more shows "You," with the
            // friend image and label. A non-integer value throws JSONException, which is caught,
            // and the default stays.
            if(_results.has("friendsRated")) {
                try {
                    if(_results.getInt("friendsRated") >= 3) {
                        txtYou.setText("You,");
                        imgFrF.setVisibility(View.VISIBLE);
                        txtYF.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The adapter is always bound, whether or not the friends view was switched on.
            PersonaAdapter pa = new PersonaAdapter(MyPersonaChart.this, R.layout.test_result_chart_item, _results, true);
            lstResults.setAdapter(pa);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_persona_chart, menu);
        return true;
    }
}
