/*
 * Stores each field as it is set and decodes on read, not on write. Title, description and summary
 * keep their raw text, and their getters run it through Html.fromHtml each time _decodeHtml is on.
 * So set_decodeHtml may come before or after the other setters, and turning it off gives the raw
 * text back.
 */
package talrevo.personabubble.provider;

import android.text.Html;

import java.util.Date;

/**
 * One feed item as Provider.GetRSS maps it. With decodeHtml set, the text fields that may carry
 * HTML (title, description, summary) come back as plain text.
 */
public class RSSItem {
	private String _title;
	private String _link;
	private String _description;
	private String _summary;
	private String _guid;
	private String _creator;
	private String _source;
	private String _category;
	private String _imageuri;
	private Date _date;
	private boolean _decodeHtml;

	public void set_decodeHtml(boolean decodeHtml) { _decodeHtml = decodeHtml; }

	private String decode(String text) {
		// Null passes through unchanged; otherwise tags drop and entities resolve, so "<b>Tom
		// &amp; Jerry</b>" reads as "Tom & Jerry".
		return _decodeHtml && text != null ? Html.fromHtml(text).toString() : text;
	}

	public String get_title() { return decode(_title); }
	public void set_title(String title) { _title = title; }
	/**
	 * Link, guid and the remaining fields are never decoded.
	 */
	public String get_link() { return _link; }
	public void set_link(String link) { _link = link; }
	public String get_description() { return decode(_description); }
	public void set_description(String description) { _description = description; }
	public String get_summary() { return decode(_summary); }
	public void set_summary(String summary) { _summary = summary; }
	public String get_guid() { return _guid; }
	public void set_guid(String guid) { _guid = guid; }
	public String get_creator() { return _creator; }
	public void set_creator(String creator) { _creator = creator; }
	public String get_source() { return _source; }
	public void set_source(String source) { _source = source; }
	public String get_category() { return _category; }
	public void set_category(String category) { _category = category; }
	public String get_imageuri() { return _imageuri; }
	public void set_imageuri(String imageuri) { _imageuri = imageuri; }
	public Date get_date() { return _date; }
	public void set_date(Date date) { _date = date; }
}
