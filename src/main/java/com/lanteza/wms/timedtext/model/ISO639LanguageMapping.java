/*
 * Holds one language's codes and name as public fields: the main three-letter code, any
 * alternative three-letter codes, and the two-letter code.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

public class ISO639LanguageMapping
{
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}
}
