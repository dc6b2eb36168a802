/*
 * Runs the personality-test home screen: an intro page with a welcome, followed by paged
 * questions. On start, a background thread sends a probe submission. Based on the first error, it
 * redirects to MyPersonaResults, logs out to MainActivity, or calls getTest and posts testLoaded.
 * testLoaded builds a TestAdapter that shows one page at a time. _page tracks the current page,
 * and Next/Prev, UpdatePage, UpdateButtons and UpdateProgressBar keep the list, buttons and
 * progress bar in step with it. The pageAnswered handler is passed to the adapter. When it gets a
 * message it advances the page, or on the last page enables Submit. SubmitAnswers posts the
 * answers on another thread, and testSubmitted routes the result.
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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPersona extends Activity {
    private RelativeLayout rlIntroPage;
    private ListView lstQuestion;
    private Button btnNext, btnPrev, btnSubmit;
    /**
     * Each testLoaded replaces it with a new adapter.
     */
    private TestAdapter testAdapter;
    private TextView txtTitle;
    private LinearLayout llProgress;
    /**
     * Zero-based index of the shown page. AdvancePage and PreviousPage keep it between 0 and
     * getTotalPages() - 1.
     */
    private int _page;
    /**
     * Set only to true in onCreate. If it were false, UpdateButtons would leave Next/Prev
     * visibility alone but still manage Submit.
     */
    private boolean _enablePageButtons;
    private APIProvider _apiProvider;
    private Provider _provider;
    private Typeface _font, _fontBold;
    private View mLoadingStatusView;
    private RelativeLayout rlQuestionParent;
    /**
     * Filled by the background thread before testLoaded is posted. testLoaded then passes it to
     * the adapter.
     */
    private LinkedHashMap<Integer,TestQuestion> _test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypersona);

        // pull in fonts
        _font =  Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf");
        _fontBold = Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf");

        // get references to controls
        btnNext = (Button)findViewById(R.id.btnNext);
        btnPrev = (Button)findViewById(R.id.btnPrev);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        lstQuestion = (ListView)findViewById(R.id.lstQuestion);
        rlQuestionParent = (RelativeLayout)findViewById(R.id.rlQuestionParent);
        rlIntroPage = (RelativeLayout)findViewById(R.id.rlIntroPage);
        rlIntroPage.setVisibility(View.GONE);
        llProgress = (LinearLayout)findViewById(R.id.llProgress);

        mLoadingStatusView = findViewById(R.id.loading_status);

        // add page welcome
        TextView tvWelcome = (TextView)findViewById(R.id.txtWelcome);
        tvWelcome.setTypeface(_font);

        TextView txtGetStarted = (TextView)findViewById(R.id.txtGetStarted);
        txtGetStarted.setTypeface(_fontBold);

        TextView txt1 = (TextView)findViewById(R.id.txt1);
        txt1.setTypeface(_font);

        TextView txt2 = (TextView)findViewById(R.id.txt2);
        txt2.setTypeface(_font);

        Button btnQuickQuiz = (Button)findViewById(R.id.btnQuickQuiz);
        btnQuickQuiz.setTypeface(_font);

        btnQuickQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyPersona.this, MoreTests.class);
                startActivity(intent);
            }
        });

        Button btnPersonalityTest = (Button)findViewById(R.id.btnPersonalityTest);
        btnPersonalityTest.setTypeface(_font);

        btnPersonalityTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the intro page. The questions are already loading or loaded behind
                // the progress view.
                rlIntroPage.setVisibility(View.GONE);
            }
        });

        // custom fonts
        btnNext.setTypeface(_font);
        btnPrev.setTypeface(_font);
        btnSubmit.setTypeface(_font);

        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setTypeface(_fontBold);

        // build navigation bar
        _provider = new Provider(this);
        _provider.BuildNavBar("Home");

        _apiProvider = new APIProvider(this);

        // greet user
        if(APIProvider.GetUserFName() != null) {
            tvWelcome.setText("Welcome " + APIProvider.GetUserFName() + "!");
        } else {
            tvWelcome.setText("Welcome!");
        }

        _enablePageButtons = true;
        _page = 0;    // set initial state to first page of test questions

        // Next starts disabled. It is enabled by PreviousPage, or at the end of UpdatePage's slide
        // when GetAllAnswered is true. Otherwise finishing a page moves on through pageAnswered.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvancePage();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviousPage();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitAnswers();
            }
        });

        Button btnLogout = (Button)findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(MyPersona.this)
                        .setTitle("Log out")
                        .setMessage("Are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _apiProvider.logout();

                                Intent i = new Intent(MyPersona.this, MainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(i);
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        });

        // The intro page is shown while the probe and the test load run, with the spinner
        // replacing the question area.
        rlIntroPage.setVisibility(View.VISIBLE);
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Submits a one-entry answer map (question 1 answered with 1) and branches on the
                // first error only. "Already completed" goes to results, "authentication failed"
                // logs out, anything else, no error or no response loads the test.
                Map<Integer, Integer> answers = new HashMap<Integer, Integer>();
                answers.put(1, 1);

                // The network call runs on this worker thread. Only the handlers touch views.
                JSONObject tempSubmitResult = _apiProvider.submitTest(answers);
                if(tempSubmitResult != null && tempSubmitResult.has("errors")) {
                    try {
                        String error = tempSubmitResult.getJSONArray("errors").get(0).toString();
                        if (error.toLowerCase().contains("already been completed")) {
                            alreadyCompleted.sendEmptyMessage(0);

                        } else if (error.toLowerCase().contains("authentication failed")) {
                            // Logout happens here, on the worker thread, before authFail sends the
                            // user back to MainActivity.
                            _apiProvider.logout();
                            authFail.sendEmptyMessage(0);

                        } else {
                            _test = _apiProvider.getTest();
                            testLoaded.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        _test = _apiProvider.getTest();
                        testLoaded.sendEmptyMessage(0);
                    }
                } else {
                    _test = _apiProvider.getTest();
                    testLoaded.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * setFlags replaces all intent flags with CLEAR_TOP alone. finish() removes this screen so
     * Back cannot return to it.
     */
    private Handler authFail = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent i = new Intent(MyPersona.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Once a redirect to results has happened, each later resume repeats it.
        if(blnAlreadyCompleted) {
            alreadyCompleted.sendEmptyMessage(0);
        }


    }

    /**
     * Set by alreadyCompleted and never cleared in this class.
     */
    private boolean blnAlreadyCompleted = false;
    private Handler alreadyCompleted = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            blnAlreadyCompleted = true;

            // The intro page and spinner are both put away before leaving for the results screen.
            rlIntroPage.setVisibility(View.GONE);
            showProgress(false);

            Intent i = new Intent(MyPersona.this, MyPersonaResults.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(i);
            finish();
        }
    };

    /**
     * Shows the progress UI and hides the question area.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoadingStatusView.setVisibility(View.VISIBLE);
            mLoadingStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoadingStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            // The question area is the counterpart of the spinner. With show=true it fades to
            // alpha 0 and ends GONE, and with show=false the reverse.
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

    private Handler testLoaded = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The intro page is shown again when loading ends, so the user picks a test before
            // seeing the now-visible questions.
            rlIntroPage.setVisibility(View.VISIBLE);
            showProgress(false);

            // A new adapter replaces any earlier one. It gets pageAnswered so it can report
            // completed pages back here.
            testAdapter = new TestAdapter(MyPersona.this, R.layout.test_question_item, _test, pageAnswered);
            testAdapter.setFonts(_font, _fontBold);

            lstQuestion.setAdapter(testAdapter);

            // Progress and buttons are set for page 0 right away.
            UpdateProgressBar();
            UpdateButtons();
        }
    };

    private void AdvancePage() {
        // Moves on only if another page exists. With 3 pages, _page 1 becomes 2, and at 2 it stays
        // put.
        if(testAdapter.getTotalPages() > _page + 1) {
            _page++;

            // The new page starts with Next disabled. The animation listener in UpdatePage
            // re-enables it if that page is already fully answered.
            btnNext.setEnabled(false);

            UpdatePage();
        }
    }

    private void PreviousPage() {
        if(_page > 0) {
            _page--;

            // A page left by going back had been passed before, so Next is allowed at once.
            btnNext.setEnabled(true);

            UpdatePage();
        }
    }

    private void UpdatePage() {
        // The page index is set first, but notifyDataSetChanged waits until the slide-out
        // animation ends. The old rows animate out before the new page is drawn.
        testAdapter.setPage(_page);

        Animation animation = AnimationUtils.loadAnimation(MyPersona.this, R.anim.slide_out_left);
        lstQuestion.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                testAdapter.notifyDataSetChanged();

                // Covers revisiting a page: if GetAllAnswered reports true after the refresh, Next
                // becomes usable again.
                if(testAdapter.GetAllAnswered())
                    btnNext.setEnabled(true);
            }

            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
        });

        // These run immediately, before the slide ends, so buttons and progress change ahead of
        // the list contents.
        UpdateProgressBar();
        UpdateButtons();
    }

    private void UpdateButtons() {
        // buttons enabled
        if(_enablePageButtons) {

            // next button
            if (_page == testAdapter.getTotalPages() - 1)
                btnNext.setVisibility(View.GONE);
            else
                btnNext.setVisibility(View.VISIBLE);

            // prev button
            if (_page > 0)
                btnPrev.setVisibility(View.VISIBLE);
            else
                btnPrev.setVisibility(View.GONE);
        }

        // submit button
        if (_page == testAdapter.getTotalPages() - 1)
            btnSubmit.setVisibility(View.VISIBLE);
        else
            btnSubmit.setVisibility(View.GONE);
    }

    private void UpdateProgressBar() {
        // Width 0 with a layout weight means getProgress() alone sets the bar's share of the row
        // against its siblings' weights.
        llProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, testAdapter.getProgress()));
    }

    private Handler testSubmitted = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog from SubmitAnswers is dismissed first on every path.
            pdSubmit.dismiss();

            // With no response the answers stay on screen, as after an error.
            if(submitResult == null) {
                // No response: the answers stay on screen, and Submit can be pressed again.
                _provider.alertbox("Error", getString(R.string.error_no_response));
            } else if(submitResult.has("errors")) {
                try {
                    String error = submitResult.getJSONArray("errors").get(0).toString();

                    // Matches "already completed" and the "already been completed" checked at startup.
                    if(error.toLowerCase().contains("already completed") || error.toLowerCase().contains("already been completed")) {
                        Intent i = new Intent(MyPersona.this, MyPersonaResults.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                        finish();
                    } else {

                        // Any other error text is shown as returned. The user stays on the
                        // questions.
                        _provider.alertbox("Error",error);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // An errors value that cannot be read as an array with a first item ends up
                    // here.
                    _provider.alertbox("Error", "Unknown error");
                }

            } else {
                // A response without errors counts as success. The user goes to the results
                // screen, and this screen is finished.
                Intent i = new Intent(MyPersona.this, MyPersonaResults.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
                finish();
            }

        }
    };

    /**
     * Package-private fields shared between the submit thread, which writes them, and
     * testSubmitted, which reads them.
     */
    JSONObject submitResult;
    ProgressDialog pdSubmit;
    private void SubmitAnswers() {

        // A modal dialog blocks input while the submission runs. testSubmitted dismisses it.
        pdSubmit = ProgressDialog.show(this, "Submitting", "Submitting answers. Please wait...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                 // getAnswers is read on the worker thread, after the user's last tap.
                 submitResult = _apiProvider.submitTest(testAdapter.getAnswers());
                testSubmitted.sendEmptyMessage(0);
            }
        }).start();
    }

    private Handler pageAnswered = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On the last page, finishing it only enables Submit. On earlier pages it moves
            // forward through AdvancePage, which also checks bounds.
            if(_page == testAdapter.getTotalPages() - 1)
                btnSubmit.setEnabled(true);
            else
                AdvancePage();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mypersona, menu);
        return true;
    }
}
