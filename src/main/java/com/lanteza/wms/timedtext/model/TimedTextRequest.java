/*
 * Holds the list of language ids that a timed-text request asks for, and parses a delimited id
 * string into such a list.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> thisClass = TimedTextRequest.class;

	private static final Object toStringLabel = FileChunk.getChars(59 - -37, "");
	protected List<String> languageIDs = new ArrayList<String>();

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	/**
	 * A null list is ignored; any other list is stored by reference.
	 */
	public void setLanguageIDs(List<String> languageIDs)
	{
		if (languageIDs != null)
			this.languageIDs = languageIDs;
	}

	/**
	 * Removes space characters, splits on the delimiter and puts the default locale's three-letter
	 * language in place of the placeholder id. Null, empty or all-blank input gives an empty list,
	 * and any exception ends parsing and returns the ids gathered so far.
	 */
	public static List<String> parseTimedTextLanguageIDs(String languageIDs)
	{
		ArrayList<String> ids = new ArrayList<String>();

		try
		{
			if (StringUtils.isEmpty(languageIDs) || StringUtils.isBlank(languageIDs))
				return ids;

			String substitutedLanguageIDs = languageIDs.replaceAll(" ", "");

			if (StringUtils.isEmpty(substitutedLanguageIDs) || StringUtils.isBlank(substitutedLanguageIDs))
				return ids;

			// split treats its argument as a regular expression and drops trailing empty entries,
			// so a trailing delimiter adds nothing while doubled delimiters keep an empty id.
			String[] idsArray = substitutedLanguageIDs.split(Base64.valueOf("", 51 * 11));
			for (String index : idsArray)
			{
				// a placeholder id is replaced by the default locale's language
				if (FileChunk.getChars(62 - -27, "").equals(index))
					index = Locale.getDefault().getISO3Language();

				ids.add(index);
			}
		}
		catch (Exception e)
		{
			// empty catch
		}

		return ids;
	}

	public String toString()
	{
		return String.format(Base64.valueOf("", 629 / 93), toStringLabel, languageIDs);
	}
}
