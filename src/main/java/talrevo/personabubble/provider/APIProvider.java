/*
 * Wraps a JSON web API in blocking HTTP calls and keeps the session in private SharedPreferences.
 * Each public method builds a URL from the api_endpoint string resource plus a path resource,
 * sends it through jsonGET, jsonGETArray or one of the two jsonPOST overloads, and returns or
 * parses the reply; these helpers return null on any transport or parse failure. login and
 * register store the returned token with an email, and getAuth reads both back into the x-api-auth
 * header, so authenticated calls depend on an earlier login or register. The user's first name
 * sits in a static field shared by all instances.
 */
package talrevo.personabubble.provider;

import talrevo.personabubble.R;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIProvider {
	/**
	 * Static, so every instance sees the same name; logout sets it back to null.
	 */
	private static String c_strUserFirstName;
	
    public static String GetUserFName()
    {
    	return c_strUserFirstName;
    }
    
    public static void SetUserFName(String strFirstName)
    {
    	c_strUserFirstName = strFirstName;
    }
	
	/**
	 * One preferences file holds the auth token, its email and the fb_token under these three
	 * keys.
	 */
	private final String PREFS_NAME = "PB_PREFS";
	private final String PREFS_TOKEN = "AUTH_TOKEN";
	private final String PREFS_AUTHEMAIL = "AUTH_EMAIL";
	private final String PREFS_FB_TOKEN = "FB_TOKEN";
	private static JSONObject personaResults;
	public String associateError;
	private Context _context;
	
	
	/**
	 * The context is used both for SharedPreferences and for resolving every URL string resource,
	 * so it must stay valid while the instance is used.
	 */
	public APIProvider(Context context) {
		this._context = context;
	}
	
	/**
	 * Returns null when no token was ever saved or after logout, because writing a null string
	 * through the editor removes the key.
	 */
	public String GetToken()
	{
		SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFS_TOKEN, null);
	}
	
	public String GetTokenEmail()
	{
		SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFS_AUTHEMAIL, null);
	}
	
	/**
	 * Both keys go in one edit and commit writes synchronously, so token and email always change
	 * together.
	 */
	public void SaveToken(String auth_token, String email) {
		SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_TOKEN, auth_token);
		editor.putString(PREFS_AUTHEMAIL, email);
		editor.commit();
    }
	
	/**
	 * When an fb_token is stored, userName and password are ignored and only fb_token is sent. On
	 * a reply with "token", the stored email is the reply's "email" if present, else userName. The
	 * raw reply, or null, is returned either way.
	 */
	public JSONObject login(String userName, String password) {		
		Map<String, String> params = new HashMap<String, String>();
		if(getFBToken() == null) {
			params.put("email", userName);
			params.put("password", password);
		} 
		else
			params.put("fb_token", getFBToken());
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_authenticate);
		JSONObject result = jsonPOST(url, params, null);
		if(result != null && result.has("token")) {
			try {
				String email = userName;
				if(result.has("email"))
					email = result.getString("email");
				SaveToken(result.getString("token"), email);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Clears all session state: the static name, token, email and fb_token.
	 */
	public void logout() {
		SetUserFName(null);
		SaveToken(null, null);
		SaveFBToken(null);
	}
	
	private String _passwordReminderError;
	
	public String getPasswordReminderError() {
		return _passwordReminderError;
	}
	
	public boolean passwordReminder(String email) {
		boolean success = false;
		JSONObject obj = new JSONObject();
		try {
			// Reset on each call. It stays "Unknown error" when the response has an empty errors
			// array, or when no response comes.
			_passwordReminderError = "Unknown error";
			obj.put("email", email);
			String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_passwordReminder);
			// Sends the x-api-auth header from whatever session is stored, which may be none.
			JSONObject result = jsonPOST(url, obj, getAuth());
			if(result != null && result.has("errors")) {
				if(result.getJSONArray("errors").length() > 0) {
					// Only the first error message is kept.
					_passwordReminderError = result.getJSONArray("errors").getString(0);
				}
			} else if(result != null)
				success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public void SaveFBToken(String accessToken) {
		SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_FB_TOKEN, accessToken);
		editor.commit();
    }
	
	/**
	 * If an fb_token is already stored, returns true without any request. Otherwise the token is
	 * stored on a reply without "errors", or when the first error contains "already connected".
	 * Any other error, including an empty errors array, puts the whole reply text in
	 * associateError and returns false. A JSONException is printed and the method goes on to
	 * return true.
	 */
	public boolean associateFacebook(String accessToken) {
		if(getFBToken() == null) {
			JSONObject token = new JSONObject();
			try {
				token.put("fb_token", accessToken);
				JSONObject result = jsonPOST(_context.getString(R.string.api_endpoint) + _context.getString(R.string.api_addFacebook), token, getAuth());
				// With no response nothing is linked, so no token is stored.
				if(result == null)
					return false;
				if(result.has("errors")) {
					if(result.getJSONArray("errors").length() > 0 && result.getJSONArray("errors").getString(0).contains("already connected"))
						SaveFBToken(accessToken);
					else {
						associateError = result.toString();
						return false;
					}
				}
				else {
					SaveFBToken(accessToken);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The token from the reply is stored with the emailAddress passed in, not with anything the
	 * reply holds. dateOfBirth is sent only when DOB is not null.
	 */
	public JSONObject register(String firstName, String lastName, String emailAddress, Date DOB, String gender, String country, String postalCode, String password) {
				
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		params.put("emailAddress", emailAddress);
		if(DOB != null) {
			Map<String, String> dob = new HashMap<String, String>();
			// Date's deprecated getters are sent raw in a nested object: day of month 1-31, month
			// 0-11 and years since 1900, so 5 March 1990 goes out as day 5, month 2, year 90.
			dob.put("day", String.valueOf(DOB.getDate()));
			dob.put("month", String.valueOf(DOB.getMonth()));
			dob.put("year", String.valueOf(DOB.getYear()));
			// Stored as a JSONObject, so jsonPOST serialises it as a nested object rather than as
			// a string.
			params.put("dateOfBirth", new JSONObject(dob));
		}
		params.put("gender", gender);
		params.put("country", country);
		params.put("postalCode", postalCode);
		params.put("password", password);
				
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_user);
		// No auth header, since registration creates the session.
		JSONObject result = jsonPOST(url, params, null);
		
		if(result != null && result.has("token")) {
			try {
				SaveToken(result.getString("token"), emailAddress);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Throws JSONException with the no-response message when no reply arrives, or with the first
	 * error when "errors" is non-empty; an empty errors array gives an empty map. A parse failure
	 * inside the questions is printed and the entries parsed so far are returned. Map order
	 * follows the key order the JSON object yields.
	 */
	public LinkedHashMap<Integer, TestQuestion> getPoll(String name) throws JSONException {
		LinkedHashMap<Integer, TestQuestion> result = new LinkedHashMap<Integer, TestQuestion>();		
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_polls) + "/" + name;
		JSONObject test = jsonGET(url, getAuth());
		
		if(test == null)
			throw new JSONException(_context.getString(R.string.error_no_response));
		if(test.has("errors")) {
			JSONArray errors = null;
			try {
				errors = test.getJSONArray("errors");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			if(errors != null && errors.length() > 0)
			{
				throw new JSONException(errors.get(0).toString());
			}
		}
		else {
			try {
				JSONObject questions = test.getJSONObject("questions");
				Iterator it = questions.keys();
				while(it.hasNext()) {
					// Question keys must be integer strings; any other key throws
					// NumberFormatException out of the method.
					int id = Integer.parseInt(it.next().toString());
					TestQuestion newQ = new TestQuestion();
					newQ.id = id;
					// The question is looked up again by the parsed id, so a key such as "07"
					// becomes 7 and the lookup of "7" fails, ending the parse.
					JSONObject quest = questions.getJSONObject(String.valueOf(id));
					newQ.text = quest.getString("text");
					if(quest.has("type"))
						newQ.type = quest.getString("type");
					else
						newQ.type = "persona";
					if(quest.has("lowAnswer"))
						newQ.lowAnswer = quest.getString("lowAnswer");
					if(quest.has("highAnswer"))
						newQ.highAnswer = quest.getString("highAnswer");
					// The answers object is read by type: slider takes low.text and high.text over
					// any lowAnswer/highAnswer, select maps answer id to text, image maps answer
					// id to text plus image URL. Other types ignore answers.
					if(quest.has("answers")) {
						if(newQ.type.equals("slider")) {
							newQ.lowAnswer = quest.getJSONObject("answers").getJSONObject("low").getString("text");
							newQ.highAnswer = quest.getJSONObject("answers").getJSONObject("high").getString("text");
						}
						else if(newQ.type.equals("select")) {
							// TreeMap orders answer ids as strings, so "10" sorts before "2".
							newQ.selectAnswers = new TreeMap();
							Iterator qsIT = quest.getJSONObject("answers").keys();
							while(qsIT.hasNext()) {
								String qid = qsIT.next().toString();
								newQ.selectAnswers.put(qid, quest.getJSONObject("answers").getJSONObject(qid).getString("text"));
							}
						}
						else if(newQ.type.equals("image")) {
							newQ.imageAnswers = new TreeMap();
							Iterator qsIT = quest.getJSONObject("answers").keys();
							while(qsIT.hasNext()) {
								String qid = qsIT.next().toString();
								// ImageAnswer is an inner class, so it needs the enclosing
								// question instance to be created.
								TestQuestion.ImageAnswer newAnswer = newQ.new ImageAnswer(); 
								newAnswer.text = quest.getJSONObject("answers").getJSONObject(qid).getString("text");
								newAnswer.imageURL = quest.getJSONObject("answers").getJSONObject(qid).getString("image");
								newQ.imageAnswers.put(qid, newAnswer);
							}
						}
					}
					result.put(newQ.id, newQ);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		return result;
	}
	
	/**
	 * Numeric and select answers merge into one "answers" object keyed by question id. Select
	 * answers are put second, so if both maps hold id 4, the select string replaces the number.
	 */
	public JSONObject submitPoll(Map<Integer, Integer> answers, Map<Integer, String> selectAnswers, String name) {
		JSONObject params = new JSONObject();
		try {
			JSONObject answersMap = new JSONObject();
			for(int key : answers.keySet()) {
				answersMap.put(String.valueOf(key), answers.get(key));
			}
			for(int key : selectAnswers.keySet()) {
				answersMap.put(String.valueOf(key), selectAnswers.get(key));
			}
			params.put("answers", answersMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_polls) + "/" + name;
		return jsonPOST(url, params, getAuth());
	}
	
	/**
	 * Every question must have text, lowAnswer and highAnswer; a missing one stops parsing and the
	 * questions read before it are returned. No reply gives an empty map.
	 */
	public LinkedHashMap<Integer, TestQuestion> getTest() {
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_test);
		LinkedHashMap<Integer, TestQuestion> result = new LinkedHashMap<Integer, TestQuestion>();
		JSONObject object = jsonGET(url, getAuth());
		// With no response the map stays empty.
		if(object == null)
			return result;
		try {
			JSONObject questions = object.getJSONObject("questions");
			Iterator it = questions.keys();
			while(it.hasNext()) {
				int id = Integer.parseInt(it.next().toString());
				TestQuestion newQ = new TestQuestion();
				newQ.id = id;
				JSONObject quest = questions.getJSONObject(String.valueOf(id));
				newQ.text = quest.getString("text");
				newQ.lowAnswer = quest.getString("lowAnswer");
				newQ.highAnswer = quest.getString("highAnswer");
				result.put(newQ.id, newQ);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Each answer is wrapped in its own object, so {3=5} is sent as {"answers":{"3":{"value":5}}}.
	 */
	public JSONObject submitTest(Map<Integer, Integer> answers) {
		JSONObject params = new JSONObject();
		try {
			JSONObject answersMap = new JSONObject();
			for(int key : answers.keySet()) {
				JSONObject answer = new JSONObject();
				answer.put("value", answers.get(key));
				answersMap.put(String.valueOf(key), answer);
			}
			params.put("answers", answersMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_test);
		return jsonPOST(url, params, getAuth());
	}
	
	public JSONObject getTestResults() {
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_testResults);
		return personaResults == null?jsonGET(url, getAuth()):personaResults;
	}
	
	public JSONObject getPollResults(String name) {
		// The "[name]" placeholder in the path resource is replaced by name exactly as passed.
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_pollResults).replace("[name]", name);
		return jsonGET(url, getAuth());
	}
	
	public JSONObject getMoreTests() {
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_polls);
		return jsonGET(url, getAuth());
	}
	
	/**
	 * Goes through jsonGETArray, so a reply that is not a JSON array yields null.
	 */
	public JSONArray getCompareFriends() {
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_friends);
		return jsonGETArray(url, getAuth());
	}
	
	public JSONObject getCompareResults(String friendID) {
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_compareFriends).replace("[id]", friendID);
		return jsonGET(url, getAuth());
	}
		
	private Map getAuth() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("x-api-auth", "email=\"" + GetTokenEmail() + "\", token=\"" + GetToken() + "\"");
		return headers;
	}
	
	public String getFBToken() {
		SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFS_FB_TOKEN, null);
	}
	
	private String _inviteEmailError;
	public String getInviteError() {
		return _inviteEmailError;
	}
	
	public boolean inviteEmail(String emails, String message) {
		boolean success = false;
		String url = _context.getString(R.string.api_endpoint) + _context.getString(R.string.api_inviteFriend);
		try {
			JSONObject data = new JSONObject();
			data.put("message", message);
			JSONArray arrEmails = new JSONArray();
			for(String email : emails.split(","))
				arrEmails.put(email);
			data.put("emails", arrEmails);
			JSONObject result = jsonPOST(url, data, getAuth());
			if(result != null && result.has("errors")) {
				JSONArray errors = result.getJSONArray("errors");
				if(errors != null && errors.length() > 0)
					_inviteEmailError = errors.getString(0);
			} else if(result != null)
				success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return success;
	}	

    /**
     * Builds a new client per call and blocks until the whole reply is read, so callers must run
     * it off the Android main thread. The status code is not read: any body that parses as a JSON
     * object is returned whatever the status, and every failure returns null.
     */
    private JSONObject jsonGET(String url, Map headers)
    {
    	JSONObject result = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		if(headers != null) {
			Iterator it = headers.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				get.addHeader(pair.getKey().toString(), pair.getValue().toString());
			}
		}
		HttpResponse response;
		try {
			response = client.execute(get);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			result = new JSONObject(builder.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Same flow as jsonGET, but the body must parse as a JSON array.
     */
    private JSONArray jsonGETArray(String url, Map headers)
    {
    	JSONArray result = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		if(headers != null) {
			Iterator it = headers.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				get.addHeader(pair.getKey().toString(), pair.getValue().toString());
			}
		}
		HttpResponse response;
		try {
			response = client.execute(get);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			result = new JSONArray(builder.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }    
    
    /**
     * Serialises the map as a JSON object and sends it with content type text/plain. If the entity
     * cannot be built, the request still goes out with no body.
     */
    private JSONObject jsonPOST(String url, Map params, Map headers)
    {
    	JSONObject result = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		if(headers != null) {
			Iterator it = headers.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				post.addHeader(pair.getKey().toString(), pair.getValue().toString());
			}
		}
		try {
			// org.json writes "/" as "\/", and those are turned back into plain slashes. Every other
			// escape stays. The JSONObject overload below sends its body unchanged.
			post.setEntity(new StringEntity(new JSONObject(params).toString().replace("\\/", "/"), "text/plain", "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpResponse response;
		try {
			response = client.execute(post);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			result = new JSONObject(builder.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Sends the given object's text as the body with content type text/plain; otherwise the
     * request and reply handling match the map overload.
     */
    private JSONObject jsonPOST(String url, JSONObject data, Map headers)
    {
    	JSONObject result = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		if(headers != null) {
			Iterator it = headers.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				post.addHeader(pair.getKey().toString(), pair.getValue().toString());
			}
		}
		try {
			post.setEntity(new StringEntity(data.toString(), "text/plain", "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpResponse response;
		try {
			response = client.execute(post);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			result = new JSONObject(builder.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
}
