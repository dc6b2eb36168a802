package talrevo.personabubble.provider;

import java.util.TreeMap;

/**
 * One question of the persona test or of a poll, as APIProvider.getTest and getPoll read it.
 */
public class TestQuestion {
	public int id;
	public String text;
	/**
	 * "slider", "select", "image", or "persona" for a scale between lowAnswer and highAnswer.
	 * getTest leaves it null, which TestAdapter also draws as a scale.
	 */
	public String type;
	public String lowAnswer;
	public String highAnswer;
	/** Answer id to answer text, for "select". */
	public TreeMap<String, String> selectAnswers;
	/** Answer id to answer, for "image". */
	public TreeMap<String, ImageAnswer> imageAnswers;

	public class ImageAnswer {
		public String text;
		public String imageURL;
	}
}
