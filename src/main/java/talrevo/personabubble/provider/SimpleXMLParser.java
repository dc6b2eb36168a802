/*
 * Feeds the stream from parseData's URL through this handler and closes the stream even when
 * parsing throws. _depth counts nesting inside the open record. Only its direct children (depth 1)
 * are stored, under their local name with trimmed text, and a repeated name keeps its last value.
 * Results pile up across parseData calls on one instance.
 */
package talrevo.personabubble.provider;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a feed and keeps one table per record element: each child element's local name (so
 * content:encoded is "encoded") to its text. A failed read is logged and leaves what was read.
 */
public class SimpleXMLParser extends DefaultHandler {
	private ArrayList<Hashtable<String, String>> _results = new ArrayList<Hashtable<String, String>>();
	private String _recordName;
	private Hashtable<String, String> _record;
	private StringBuilder _text;
	private int _depth;

	public void parseData(URL url, String recordName) {
		_recordName = recordName;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			InputStream in = url.openStream();
			try {
				factory.newSAXParser().parse(in, this);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("SimpleXMLParser", e.toString());
		}
	}

	public ArrayList<Hashtable<String, String>> getResults() {
		return _results;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (_record != null) {
			_depth++;
			if (_depth == 1) _text = new StringBuilder();
		} else if (localName.equals(_recordName)) {
			_record = new Hashtable<String, String>();
			_depth = 0;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text of deeper elements is not appended, so <description>Hi <b>you</b>!</description> is
		// stored as "Hi !".
		if (_record != null && _depth == 1) _text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_record == null) return;
		if (_depth == 0) {
			_results.add(_record);
			_record = null;
		} else {
			if (_depth == 1) _record.put(localName, _text.toString().trim());
			_depth--;
		}
	}
}
