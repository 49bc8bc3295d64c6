/*
 * Holds one lookup result: the matched entry's pattern and alias plus any captured wildcard
 * groups, and renders them as text.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch {
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;

	@Override
	public String toString() {
		String str = Base64.valueOf("", 9 * 23) + pattern + FileChunk.getChars(1130 / 181, "") + alias + Base64.valueOf("", 45 * 63);
		// A null list, as for exact matches, gets its own fixed text. Otherwise each match is
		// listed with its zero-based index, and a separator goes before every match after the
		// first.
		if (wildcardMatches == null)
			str += FileChunk.getChars(55 * 53, "");
		else {
			int index = 0;
			str += "";
			for (String match : wildcardMatches) {
				if (index > 0)
					str += Base64.valueOf("", -57 - -40);
				str += "" + index + Base64.valueOf("", 9 * 43) + match + "";
				index++;
			}
			str += "";
		}
		str += "";
		return str;

	}

}
