/*
 * Part of the API stand-in (see ApiServer): the persona test, the quick quizzes and the results
 * and comparisons computed from the answers that accounts have given.
 */
package standin;

import static standin.ApiServer.errors;
import static standin.ApiServer.success;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Results {
	private static final int SCALE_POINTS = 5;
	private static final int SLIDER_MAX = 10;

	private final ApiServer api;
	/** Question id to text, lowAnswer, highAnswer and the factor code it scores. */
	private final JSONObject test;
	/** Factor code to name, lowValue, highValue and the "high" and "low" statement and tendencies. */
	private final JSONObject factors;
	private final JSONObject polls;

	Results(ApiServer api, JSONObject test, JSONObject factors, JSONObject polls) {
		this.api = api;
		this.test = test;
		this.factors = factors;
		this.polls = polls;
	}

	private static Iterable<String> keys(final JSONObject object) {
		return new Iterable<String>() {
			@Override
			public Iterator<String> iterator() {
				return object.keys();
			}
		};
	}

	JSONObject questions() throws JSONException {
		JSONObject questions = new JSONObject();
		for (String id : keys(test)) {
			JSONObject q = test.getJSONObject(id);
			questions.put(id, new JSONObject().put("text", q.get("text")).put("lowAnswer", q.get("lowAnswer")).put("highAnswer", q.get("highAnswer")));
		}
		return new JSONObject().put("questions", questions);
	}

	/** Stores a complete set of answers, each {"value": 1-5}, once. */
	JSONObject submitTest(JSONObject me, JSONObject given) throws JSONException {
		if (me.has("answers"))
			return errors("The test has already been completed.");
		JSONObject answers = new JSONObject();
		for (String id : keys(test)) {
			JSONObject answer = given.optJSONObject(id);
			if (answer == null)
				return errors("Please answer every question of the test.");
			int value = answer.getInt("value");
			if (value < 1 || value > SCALE_POINTS)
				return errors("Answers range from 1 to " + SCALE_POINTS + ".");
			answers.put(id, value);
		}
		me.put("answers", answers);
		return success();
	}

	/** Factor code to a score from 0 to 10, the mean of its answers; null without a finished test. */
	private Map<String, Double> scores(JSONObject account) throws JSONException {
		JSONObject answers = account.optJSONObject("answers");
		if (answers == null)
			return null;
		Map<String, Double> scores = new LinkedHashMap<String, Double>();
		for (String code : keys(factors)) {
			double sum = 0;
			int count = 0;
			for (String id : keys(test))
				if (test.getJSONObject(id).getString("factor").equals(code)) {
					sum += answers.getInt(id);
					count++;
				}
			scores.put(code, round((sum / count - 1) / (SCALE_POINTS - 1) * 10));
		}
		return scores;
	}

	private static double round(double value) {
		return Math.round(value * 10) / 10.0;
	}

	/** The "high" or "low" side of a factor for a score. */
	private JSONObject side(String code, double score) throws JSONException {
		return factors.getJSONObject(code).getJSONObject(score >= 5 ? "high" : "low");
	}

	JSONObject testResults(JSONObject me) throws JSONException {
		Map<String, Double> scores = scores(me);
		if (scores == null)
			return errors("The test has not been completed yet.");
		JSONArray ratings = me.optJSONArray("ratings");
		int rated = ratings == null ? 0 : ratings.length();
		JSONObject statements = new JSONObject();
		for (String code : scores.keySet()) {
			JSONObject factor = factors.getJSONObject(code);
			JSONObject row = new JSONObject().put("lowValue", factor.get("lowValue")).put("highValue", factor.get("highValue"))
					.put("value", Math.round(scores.get(code))).put("statements", side(code, scores.get(code)).get("statement"))
					.put("tendencies", side(code, scores.get(code)).get("tendencies"));
			if (rated > 0) {
				double sum = 0;
				for (int i = 0; i < rated; i++)
					sum += ratings.getJSONObject(i).getJSONObject("scores").getDouble(code);
				row.put("ratedValue", round(sum / rated));
			}
			statements.put(factor.getString("name"), row);
		}
		return new JSONObject().put("statements", statements).put("friendsRated", rated);
	}

	/** Compares me with one of my friends, factor by factor, by their codes. */
	JSONObject compare(JSONObject me, String friendId) throws JSONException {
		JSONArray friends = me.getJSONArray("friends");
		JSONObject friend = null;
		for (int i = 0; i < friends.length(); i++)
			if (friends.getString(i).equals(friendId))
				friend = api.accounts.get(friendId);
		if (friend == null)
			return errors("You can only compare with your friends.");
		Map<String, Double> mine = scores(me);
		if (mine == null)
			return errors("Finish the persona test first to compare with your friends.");
		Map<String, Double> theirs = scores(friend);
		String name = friend.getString("firstName");

		JSONObject myGFs = new JSONObject(), friendGFs = new JSONObject(), headlines = new JSONObject(), text = new JSONObject();
		for (String code : mine.keySet()) {
			myGFs.put(code, new JSONObject().put("raw", mine.get(code)));
			JSONArray lines = new JSONArray().put("You tend to:").put(side(code, mine.get(code)).get("tendencies"));
			String headline;
			if (theirs == null) {
				friendGFs.put(code, new JSONObject());
				headline = name + " hasn't finished the persona test yet.";
			} else {
				friendGFs.put(code, new JSONObject().put("raw", theirs.get(code)));
				lines.put(name + " tends to:").put(side(code, theirs.get(code)).get("tendencies"));
				double difference = mine.get(code) - theirs.get(code);
				String high = factors.getJSONObject(code).getString("highValue").toLowerCase();
				headline = Math.abs(difference) < 1 ? "You and " + name + " are much alike here."
						: difference > 0 ? "You are more " + high + " than " + name + "." : name + " is more " + high + " than you.";
			}
			headlines.put(code, new JSONArray().put(headline));
			text.put(code, lines);
		}
		return new JSONObject().put("myGFs", myGFs).put("friendGFs", friendGFs).put("compareHeadlines", headlines).put("compareText", text);
	}

	JSONObject polls(String base) throws JSONException {
		JSONObject list = new JSONObject();
		for (String name : keys(polls))
			list.put(name, new JSONObject().put("name", polls.getJSONObject(name).get("name"))
					.put("image", base + "/images/" + polls.getJSONObject(name).getString("image")));
		return new JSONObject().put("polls", list);
	}

	/** A poll's questions, with the images of image answers as URLs; an error once I answered it. */
	JSONObject poll(JSONObject me, String name, String base) throws JSONException {
		if (!polls.has(name))
			return errors("There is no quiz called " + name + ".");
		if (me.has("polls") && me.getJSONObject("polls").has(name))
			return errors("You have already completed this quiz.");
		JSONObject questions = new JSONObject(polls.getJSONObject(name).getJSONObject("questions").toString());
		for (String id : keys(questions)) {
			JSONObject q = questions.getJSONObject(id);
			if (q.optString("type").equals("image"))
				for (String answer : keys(q.getJSONObject("answers")))
					q.getJSONObject("answers").getJSONObject(answer).put("image", base + "/images/" + q.getJSONObject("answers").getJSONObject(answer).getString("image"));
		}
		return new JSONObject().put("questions", questions);
	}

	/** Stores my answers to every question of a poll: numbers for scales and sliders, answer ids otherwise. */
	JSONObject submitPoll(JSONObject me, String name, JSONObject given) throws JSONException {
		if (!polls.has(name))
			return errors("There is no quiz called " + name + ".");
		if (!me.has("polls"))
			me.put("polls", new JSONObject());
		if (me.getJSONObject("polls").has(name))
			return errors("You have already completed this quiz.");
		JSONObject questions = polls.getJSONObject(name).getJSONObject("questions");
		for (String id : keys(questions)) {
			JSONObject q = questions.getJSONObject(id);
			if (!given.has(id))
				return errors("Please answer every question of the quiz.");
			String type = q.optString("type");
			boolean valid = type.equals("select") || type.equals("image") ? q.getJSONObject("answers").has(given.getString(id))
					: given.getInt(id) >= (type.equals("slider") ? 0 : 1) && given.getInt(id) <= (type.equals("slider") ? SLIDER_MAX : SCALE_POINTS);
			if (!valid)
				return errors("That is not an answer to \"" + q.getString("text") + "\".");
		}
		me.getJSONObject("polls").put(name, given);
		return success();
	}

	/**
	 * Every account's answers to a poll, per question (keyed by its text): the most and least
	 * chosen answers, or the mean on a scale or slider, in the rows PersonaAdapter shows.
	 */
	JSONObject pollResults(String name) throws JSONException {
		if (!polls.has(name))
			return errors("There is no quiz called " + name + ".");
		JSONObject questions = polls.getJSONObject(name).getJSONObject("questions");
		JSONObject statements = new JSONObject();
		for (String id : keys(questions)) {
			JSONObject q = questions.getJSONObject(id);
			String type = q.optString("type");
			boolean choice = type.equals("select") || type.equals("image");
			Map<String, Integer> counts = new TreeMap<String, Integer>();
			if (choice)
				for (String answer : keys(q.getJSONObject("answers")))
					counts.put(answer, 0);
			double sum = 0;
			int total = 0;
			for (JSONObject account : api.accounts.values()) {
				JSONObject answers = account.has("polls") ? account.getJSONObject("polls").optJSONObject(name) : null;
				if (answers == null || !answers.has(id))
					continue;
				total++;
				if (choice)
					counts.put(answers.getString(id), counts.get(answers.getString(id)) + 1);
				else
					sum += answers.getDouble(id);
			}

			JSONObject row = new JSONObject();
			JSONArray tendencies = new JSONArray();
			if (choice) {
				String most = null, least = null;
				for (String answer : counts.keySet()) {
					if (most == null || counts.get(answer) > counts.get(most))
						most = answer;
					if (least == null || counts.get(answer) < counts.get(least))
						least = answer;
					tendencies.put(text(q, answer) + ": " + counts.get(answer) + " of " + total);
				}
				row.put("highValue", text(q, most)).put("lowValue", text(q, least))
						.put("statements", q.getString("text") + " Most chose " + text(q, most) + ".");
			} else {
				boolean slider = type.equals("slider");
				JSONObject answers = q.optJSONObject("answers");
				row.put("highValue", slider ? answers.getJSONObject("high").getString("text") : q.getString("highAnswer"))
						.put("lowValue", slider ? answers.getJSONObject("low").getString("text") : q.getString("lowAnswer"))
						.put("statements", q.getString("text") + " The average answer is " + round(total == 0 ? 0 : sum / total)
								+ " on a scale from " + (slider ? 0 : 1) + " to " + (slider ? SLIDER_MAX : SCALE_POINTS) + ".");
				tendencies.put(total + (total == 1 ? " answer" : " answers"));
			}
			statements.put(q.getString("text"), row.put("tendencies", tendencies));
		}
		return new JSONObject().put("statements", statements);
	}

	private static String text(JSONObject question, String answer) throws JSONException {
		return question.getJSONObject("answers").getJSONObject(answer).getString("text");
	}
}
