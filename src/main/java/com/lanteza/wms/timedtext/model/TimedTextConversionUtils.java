package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TimedTextConversionUtils
{
	private static final Pattern HTMLBREAK = Pattern.compile("<br\\s*/?>|\\r?\\n", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTMLTAG = Pattern.compile("<[^>]*>");

	// splits the text at html line breaks and new lines
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> ret = new ArrayList<String>();
		if (text == null)
			return ret;

		// A limit of -1 keeps empty pieces, so "a<br>" gives "a" and an empty line.
		for (String line : HTMLBREAK.split(text, -1))
			ret.add(line);
		return ret;
	}

	// drops the html tags and resolves the common entities
	public static String removeHtml(String text)
	{
		if (text == null)
			return "";

		String ret = HTMLTAG.matcher(text).replaceAll("");
		// &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
		ret = ret.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		return ret;
	}
}
