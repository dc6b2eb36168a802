/*
 * Shows a list of extra tests the user can take and opens the chosen one. onCreate sets up fonts,
 * the logout button and the list click handler, shows the loading spinner, then fetches the test
 * list on a background thread. That thread stores the JSON in _moreTests and posts an empty
 * message to dataLoaded, which runs on the main thread. dataLoaded hides the spinner and either
 * shows an error or binds a MoreTestsAdapter to the list. Tapping a row starts TestActivity for
 * that test.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.MoreTestsAdapter;
import talrevo.personabubble.provider.Provider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

public class MoreTests extends Activity {
    private View mLoadingStatusView;
    private ListView lstTests;
    private TextView txtTests;
    /**
     * Written by the loader thread and then read by dataLoaded. A null value means the API gave no
     * response.
     */
    private JSONObject _moreTests;
    private Typeface _font, _fontBold;
    private APIProvider _apiProvider;
    /**
     * Stays null until dataLoaded gets a non-null result. Until then the list has no adapter, so
     * itemClick cannot fire.
     */
    private MoreTestsAdapter _testAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_tests);
        Provider objDP = new Provider(this);
        _apiProvider = new APIProvider(this);

        objDP.BuildNavBar("MoreTests");

        _font =  Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
        _fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
        lstTests = (ListView)findViewById(R.id.lstTests);
        txtTests = (TextView)findViewById(R.id.txtResults);

        mLoadingStatusView = findViewById(R.id.loading_status);

        // custom fonts
        TextView txtFR = (TextView)findViewById(R.id.txtTitle);
        txtFR.setTypeface(_fontBold);

        lstTests.setOnItemClickListener(itemClick);

        Button btnLogout = (Button)findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks before logging out. "No" has a null listener, so it only dismisses the
                // dialog.
                new AlertDialog.Builder(MoreTests.this)
                        .setTitle("Log out")
                        .setMessage("Are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _apiProvider.logout();

                                Intent i = new Intent(MoreTests.this, MainActivity.class);
                                // With CLEAR_TOP, an existing MainActivity in the task is brought
                                // forward and the activities above it are finished, instead of
                                // another copy being stacked.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(i);
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        });

        // The spinner is shown before the thread starts, so dataLoaded's showProgress(false)
        // always comes after it.
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                APIProvider objAPI = new APIProvider(MoreTests.this);
                _moreTests = objAPI.getMoreTests();

                // The handler was created on the main thread, so the view work in dataLoaded runs
                // there and not on this worker thread.
                dataLoaded.sendEmptyMessage(0);
            }
        }).start();
    }

    // click handler for the test list: opens the selected test
    private ListView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position is mapped through the adapter to the test's name and title, which
            // TestActivity receives as extras.
            String name = _testAdapter.getItemName(position);
            Intent i = new Intent(MoreTests.this, TestActivity.class);
            i.putExtra("name", name);
            i.putExtra("title", _testAdapter.getItemTitle(position));
            // Every test opened from this screen is tagged with the type "poll".
            i.putExtra("type", "poll");
            startActivity(i);
        }

    };

    // send empty message once results are ready to indicate data done
    private Handler dataLoaded = new Handler() {
        @Override

        public void handleMessage(Message msg)
        {
            // Progress is hidden on both outcomes. On failure the list becomes visible but stays
            // empty, with no adapter.
            showProgress(false);

            if (_moreTests == null) {
                new Provider(MoreTests.this).alertbox("Error", getString(R.string.error_no_response));
                return;
            }

            // The adapter is built straight from the whole JSON result and gets both fonts before
            // it is attached.
            _testAdapter = new MoreTestsAdapter(MoreTests.this, R.layout.more_test_item, _moreTests);
            _testAdapter.setFonts(_font,_fontBold);

            lstTests.setAdapter(_testAdapter);
        }
    };

    /**
     * Shows the progress UI and hides the test list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The system's short animation duration is used for both fades, so they run together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made VISIBLE first so either fade direction can be seen. The end
            // listeners then set the final state. For example, with show=true the spinner fades to
            // alpha 1 and stays VISIBLE, while the list fades to 0 and becomes GONE.
            mLoadingStatusView.setVisibility(View.VISIBLE);
            mLoadingStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoadingStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            lstTests.setVisibility(View.VISIBLE);
            lstTests.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    lstTests.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoadingStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // On older platforms the same end state is set at once, with no fade.
            lstTests.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.more_tests, menu);
        return true;
    }

}
