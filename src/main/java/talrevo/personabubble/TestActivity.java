/*
 * Runs a paged quiz screen. onCreate loads either a poll or a test on a background thread, and
 * Handlers bring the result back to the main thread, where a TestAdapter shows one page of
 * questions at a time. The current page lives in _page, which the navigation methods share; each
 * of them calls UpdatePage to keep the adapter, progress bar and buttons in step. Answering a page
 * signals pageAnswered, which unlocks Next or Submit. Submission runs on another thread, and
 * testSubmitted then either shows an error or opens PollResultsActivity. testLoaded must create
 * testAdapter before any navigation method runs, because they all read it.
 */
package talrevo.personabubble;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.Provider;
import talrevo.personabubble.provider.TestAdapter;
import talrevo.personabubble.provider.TestQuestion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {

    /**
     * Set on the submit thread before testSubmitted is signalled, and read only by that handler.
     */
    JSONObject submitResult;
    ProgressDialog pdSubmit;
    private APIProvider _apiProvider;
    private Button btnNext;
    private Button btnPrev;
    private Button btnSubmit;
    private ListView lstQuestion;
    private RelativeLayout rlQuestionParent;
    private LinearLayout llProgress;
    private TestAdapter testAdapter;
    /**
     * Questions keyed by integer, filled by the loading thread and handed to the adapter in
     * testLoaded.
     */
    private LinkedHashMap<Integer, TestQuestion> _test;
    /**
     * Zero-based index of the page on screen. AdvancePage and PreviousPage keep it between 0 and
     * getTotalPages() - 1.
     */
    private int _page;
    /**
     * True only for polls. It decides whether UpdateButtons manages the visibility of Next and
     * Prev.
     */
    private boolean _enablePageButtons;
    private String _type;
    private Bundle _params;
    private Typeface _font;
    private Typeface _fontBold;
    private Provider _provider;
    /**
     * The UI view that is shown while the thread is working.
     */
    private View mLoadingStatusView;

    /**
     * Reached when a poll reports it was already completed. It goes straight to the results with
     * the poll's name and title, and finish() keeps this screen off the back stack.
     */
    private Handler testAlreadyCompleted = new Handler() {
        public void handleMessage(Message msg) {
            showProgress(false);

            Intent i = new Intent(TestActivity.this, PollResultsActivity.class);
            i.putExtra("name", _params.getString("name"));
            i.putExtra("title", _params.getString("title"));
            startActivity(i);
            finish();
        }
    };

    /**
     * These handlers are created while the activity is constructed on the main thread, so their
     * handleMessage runs there even when a worker thread sends the message. pageAnswered is passed
     * to the adapter so it can report answered pages back.
     */
    private Handler testLoaded = new Handler() {
        public void handleMessage(Message msg) {
            showProgress(false);

            testAdapter = new TestAdapter(TestActivity.this, R.layout.test_question_item, _test, pageAnswered);
            testAdapter.setFonts(_font, _fontBold);
            lstQuestion.setAdapter(testAdapter);

            UpdateProgressBar();
            UpdateButtons();
        }
    };

    private Handler testFailed = new Handler() {
        public void handleMessage(Message msg) {
            showProgress(false);
            _provider.alertbox("Error", msg.obj.toString());
        }
    };

    /**
     * msg.what == 0 also moves to the next page automatically. With 3 pages and _page at 1, Next
     * is enabled and AdvancePage then moves to page 2 and disables it again. On page 2, the last
     * one, only Submit is enabled.
     */
    private Handler pageAnswered = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (_page == testAdapter.getTotalPages() - 1) {
                btnSubmit.setEnabled(true);
            } else {
                btnNext.setEnabled(true);
                if (msg.what == 0) {
                    AdvancePage();
                }
            }
        }
    };

    private Handler testSubmitted = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pdSubmit.dismiss();
            // A response with "errors" shows only the first error and keeps the answers on screen
            // so they can be submitted again, as does no response.
            if (submitResult == null) {
                _provider.alertbox("Error", getString(R.string.error_no_response));
            } else if (submitResult.has("errors")) {
                try {
                    String error = submitResult.getJSONArray("errors").get(0).toString();
                    _provider.alertbox("Error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Intent i = new Intent(TestActivity.this, PollResultsActivity.class);
                i.putExtra("name", _params.getString("name"));
                i.putExtra("title", _params.getString("title"));
                startActivity(i);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        btnNext = (Button)findViewById(R.id.btnNext);
        btnPrev = (Button)findViewById(R.id.btnPrev);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        lstQuestion = (ListView)findViewById(R.id.lstQuestion);
        rlQuestionParent = (RelativeLayout)findViewById(R.id.rlQuestionParent);
        llProgress = (LinearLayout)findViewById(R.id.llProgress);
        mLoadingStatusView = findViewById(R.id.loading_status);

        _font = Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
        _fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setTypeface(_fontBold);

        txtTitle.setText("Quick Quiz");

        _provider = new Provider(this);
        _provider.BuildNavBar("MoreTests");

        _apiProvider = new APIProvider(this);

        // _type selects whether a poll or a test is loaded
        _params = getIntent().getExtras();
        // Without extras the type defaults to "persona", which takes the getTest branch below.
        _type = "persona";
        if (_params != null) {
            _type = _params.getString("type");
        }

        // Only polls let the user page back and forth with the Next and Prev buttons.
        if (_type.equals("poll")) {
            _enablePageButtons = true;
        } else {
            _enablePageButtons = false;
        }
        _page = 0;
        // Next stays disabled until pageAnswered enables it, so a page must be answered before
        // moving on.
        btnNext.setEnabled(false);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdvancePage();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviousPage();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubmitAnswers();
            }
        });

        // Hides the question area behind the loading view until one of the load handlers calls
        // showProgress(false).
        showProgress(true);

        // Network work runs off the main thread. Results return only through the Handlers, which
        // touch the views on the main thread.
        new Thread(new Runnable() {
            public void run() {

                if(_type.equals("poll")) {
                    try {
                        _test = _apiProvider.getPoll(_params.getString("name"));
                        testLoaded.sendEmptyMessage(0);
                    }
                    catch(JSONException e){
                        // The message is compared case-insensitively. Any other JSON failure is
                        // shown, and no questions are built.
                        if(e.getMessage().toLowerCase().contains("already completed")) {
                            testAlreadyCompleted.sendEmptyMessage(0);
                        }
                        else{
                            testFailed.obtainMessage(0, e.getMessage()).sendToTarget();
                        }
                    }
                }
                else{
                    // The test branch catches nothing, so testLoaded is signalled right after
                    // getTest returns.
                    _test= _apiProvider.getTest();
                    testLoaded.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The view is made visible before the fade so a fade-in can be seen. The end listener
            // then applies the final visibility, which is GONE after a fade-out.
            mLoadingStatusView.setVisibility(View.VISIBLE);
            mLoadingStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoadingStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // Runs the opposite fade on the question area, so exactly one of the two views ends up
            // visible.
            rlQuestionParent.setVisibility(View.VISIBLE);
            rlQuestionParent.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rlQuestionParent.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoadingStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            rlQuestionParent.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void AdvancePage(){
        // Stops at the last page. With 4 pages, _page 3 fails the 4 > 4 test. Next is disabled
        // again so the new page must be answered first.
        if (testAdapter.getTotalPages() > _page + 1) {
            _page++;
            btnNext.setEnabled(false);
            UpdatePage();
        }
    }

    private void PreviousPage() {
        if (_page > 0) {
            _page--;
            // Going back leaves Next enabled, because the page after this one has already been
            // reached.
            btnNext.setEnabled(true);
            UpdatePage();
        }
    }

    /**
     * The adapter is told the new page at once, but notifyDataSetChanged waits for the slide-out
     * to end so the old rows animate away before the content changes. Scrolling to the top is
     * posted so it happens after the list has re-laid out. The progress bar and buttons update
     * immediately, without waiting for the animation.
     */
    private void UpdatePage() {
        testAdapter.setPage(_page);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        lstQuestion.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                testAdapter.notifyDataSetChanged();
                lstQuestion.post(new Runnable() {
                    @Override
                    public void run() {
                        lstQuestion.setSelection(0);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        UpdateProgressBar();
        UpdateButtons();
    }

    /**
     * Next and Prev visibility is managed only for polls. For every type, Submit is shown only on
     * the last page.
     */
    private void UpdateButtons(){
        if (_enablePageButtons) {
            if (_page == testAdapter.getTotalPages() - 1) {
                btnNext.setVisibility(View.GONE);
            } else {
                btnNext.setVisibility(View.VISIBLE);
            }
            if (_page > 0) {
                btnPrev.setVisibility(View.VISIBLE);
            } else {
                btnPrev.setVisibility(View.GONE);
            }
        }
        if (_page == testAdapter.getTotalPages() - 1) {
            btnSubmit.setVisibility(View.VISIBLE);
        }
        else{
            btnSubmit.setVisibility(View.GONE);
        }
    }

    private void UpdateProgressBar() {
        // The width is 0 and the adapter's progress is used as the layout weight. The bar's width
        // therefore follows that weight relative to the weights of its sibling views.
        llProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, testAdapter.getProgress()));
    }

    private void SubmitAnswers(){
        // The dialog opens before the thread starts and is dismissed in testSubmitted, which
        // covers both success and error results.
        pdSubmit = ProgressDialog.show(this, "Submitting", "Submitting answers. Please wait...");

        new Thread(new Runnable() {
            public void run() {

                if(_type.equals("poll")) {
                    // A poll submission sends the answers, the selected answers and the poll's
                    // name. A test submission sends only the answers.
                    submitResult = _apiProvider.submitPoll(testAdapter.getAnswers(),testAdapter.getSelectAnswers(), _params.getString("name"));
                }
                else{
                    submitResult= _apiProvider.submitTest(testAdapter.getAnswers());
                }
                // Sent even when submitResult is null, which the handler reports as no response.
                testSubmitted.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Inflates the mypersona menu. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mypersona, menu);
        return true;
    }
}
