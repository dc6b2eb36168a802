package talrevo.personabubble.provider;

import talrevo.personabubble.R;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pages the questions of a test or poll, PAGE_SIZE at a time, and keeps the answers given. When
 * every question of the page is answered it messages pageAnswered: what 0 when the page may turn,
 * what 1 when it should only enable Next (a slider that is still being moved).
 */
public class TestAdapter extends BaseAdapter {
	public static final int PAGE_SIZE = 3;
	private static final int SCALE_POINTS = 5;
	private static final int SLIDER_MAX = 10;

	private Context _context;
	private int _itemLayoutResourceId;
	private ArrayList<TestQuestion> _questions;
	private Handler _pageAnswered;
	private int _page;
	private Typeface _faceNormal, _faceBold;
	private HashMap<Integer, Integer> _answers = new HashMap<Integer, Integer>();
	private HashMap<Integer, String> _selectAnswers = new HashMap<Integer, String>();

	/**
	 * A null test, as TestActivity hands on after a failed poll load, gives no questions.
	 */
	public TestAdapter(Context context, int itemLayoutResourceId, LinkedHashMap<Integer, TestQuestion> test, Handler pageAnswered) {
		_context = context;
		_itemLayoutResourceId = itemLayoutResourceId;
		_questions = test == null ? new ArrayList<TestQuestion>() : new ArrayList<TestQuestion>(test.values());
		_pageAnswered = pageAnswered;
	}

	public void setFonts(Typeface normal, Typeface bold) {
		_faceNormal = normal;
		_faceBold = bold;
	}

	public int getTotalPages() {
		return (_questions.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	public void setPage(int page) {
		_page = page;
	}

	/** The share of the pages reached so far, as the progress bar's weight out of 1. */
	public float getProgress() {
		return getTotalPages() == 0 ? 0 : (float)(_page + 1) / getTotalPages();
	}

	/** Question id to the number chosen on a scale or slider. */
	public Map<Integer, Integer> getAnswers() {
		return _answers;
	}

	/** Question id to the answer id chosen in a select or image question. */
	public Map<Integer, String> getSelectAnswers() {
		return _selectAnswers;
	}

	public boolean GetAllAnswered() {
		for (int i = 0; i < getCount(); i++) {
			int id = ((TestQuestion)getItem(i)).id;
			if (!_answers.containsKey(id) && !_selectAnswers.containsKey(id))
				return false;
		}
		return true;
	}

	@Override
	public int getCount() {
		return Math.max(0, Math.min(PAGE_SIZE, _questions.size() - _page * PAGE_SIZE));
	}

	@Override
	public Object getItem(int position) {
		return _questions.get(_page * PAGE_SIZE + position);
	}

	@Override
	public long getItemId(int position) {
		return ((TestQuestion)getItem(position)).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(_itemLayoutResourceId, null);
		}

		final TestQuestion q = (TestQuestion)getItem(position);
		String type = q.type == null ? "persona" : q.type;
		boolean choice = type.equals("select") || type.equals("image");

		TextView txtQuestion = (TextView)v.findViewById(R.id.txtQuestion);
		txtQuestion.setText(q.text);
		txtQuestion.setTypeface(_faceBold);

		TextView txtLowAnswer = (TextView)v.findViewById(R.id.txtLowAnswer);
		TextView txtHighAnswer = (TextView)v.findViewById(R.id.txtHighAnswer);
		txtLowAnswer.setText(q.lowAnswer);
		txtHighAnswer.setText(q.highAnswer);
		txtLowAnswer.setTypeface(_faceNormal);
		txtHighAnswer.setTypeface(_faceNormal);
		v.findViewById(R.id.llScale).setVisibility(choice ? View.GONE : View.VISIBLE);

		SeekBar sbSlider = (SeekBar)v.findViewById(R.id.sbSlider);
		RadioGroup rgAnswers = (RadioGroup)v.findViewById(R.id.rgAnswers);
		rgAnswers.removeAllViews();
		sbSlider.setOnSeekBarChangeListener(null);

		if (type.equals("slider")) {
			sbSlider.setVisibility(View.VISIBLE);
			rgAnswers.setVisibility(View.GONE);
			sbSlider.setMax(SLIDER_MAX);
			Integer value = _answers.get(q.id);
			sbSlider.setProgress(value == null ? SLIDER_MAX / 2 : value);
			sbSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser)
						answer(q.id, progress, null, 1);
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			return v;
		}

		sbSlider.setVisibility(View.GONE);
		rgAnswers.setVisibility(View.VISIBLE);
		rgAnswers.setOrientation(choice ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		if (type.equals("select")) {
			for (String id : q.selectAnswers.keySet())
				addChoice(rgAnswers, q.id, q.selectAnswers.get(id), null, id);
		} else if (type.equals("image")) {
			for (String id : q.imageAnswers.keySet()) {
				RadioButton rb = addChoice(rgAnswers, q.id, q.imageAnswers.get(id).text, null, id);
				showImage(rb, q.imageAnswers.get(id).imageURL);
			}
		} else {
			for (int point = 1; point <= SCALE_POINTS; point++)
				addChoice(rgAnswers, q.id, String.valueOf(point), point, null);
		}
		return v;
	}

	/**
	 * Adds one choice for question id that records value (a scale point) or answerId when tapped.
	 */
	private RadioButton addChoice(RadioGroup group, final int id, String text, final Integer value, final String answerId) {
		RadioButton rb = new RadioButton(_context);
		rb.setText(text);
		rb.setTypeface(_faceNormal);
		rb.setChecked(value != null ? value.equals(_answers.get(id)) : answerId.equals(_selectAnswers.get(id)));
		rb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				answer(id, value, answerId, 0);
			}
		});
		group.addView(rb);
		return rb;
	}

	private void answer(int id, Integer value, String answerId, int what) {
		if (value != null)
			_answers.put(id, value);
		else
			_selectAnswers.put(id, answerId);
		if (GetAllAnswered())
			_pageAnswered.sendEmptyMessage(what);
	}

	/**
	 * Shows the picture beside its choice once a worker thread has fetched it (or found it in
	 * Provider's cache) and handed it back through imageLoaded.
	 */
	private void showImage(RadioButton rb, String url) {
		final PendingRadioButton pending = new PendingRadioButton();
		pending.view = rb;
		pending.url = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					pending.bitmap = Provider.getImage(pending.url, true);
					imageLoaded.obtainMessage(0, pending).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** Created with the adapter on the UI thread, so the pictures are set there. */
	private Handler imageLoaded = new Handler() {
		public void handleMessage(Message msg) {
			PendingRadioButton loaded = (PendingRadioButton)msg.obj;
			if (loaded.bitmap != null)
				loaded.view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(_context.getResources(), loaded.bitmap), null, null, null);
		}
	};
}
