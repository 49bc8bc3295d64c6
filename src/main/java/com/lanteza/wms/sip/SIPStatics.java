/*
 * Keeps a table of code and message string pairs and copies a response code and message onto an
 * RTPRequestStatus. When no message is given, setStatus searches the table by comparing the code's
 * decimal text with each row's first element, takes the first match, and falls back to a fixed
 * default when no row matches. The two-argument form passes null for the message, so it always
 * goes through that lookup.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row holds two strings: element 0 is compared against the response code written in
	 * decimal, and element 1 becomes the message. The array is public, static and mutable, so
	 * changes made anywhere affect every later lookup.
	 */
	public static String[][] statusCodes = new String[][]{
		
		{Base64.valueOf("",601/178),FileChunk.getChars(1094/239,"")},
		{Base64.valueOf("",424/61),Base64.valueOf("",21*55)},
		
		{Base64.valueOf("",735/207),Base64.valueOf("",11+126)},
		{Base64.valueOf("",6-10),FileChunk.getChars(25*63,"")},
		{FileChunk.getChars(1230/208,""),Base64.valueOf("",99+39)},
		{Base64.valueOf("",5-15),Base64.valueOf("",504/94)},
		{Base64.valueOf("",51- -35),FileChunk.getChars(-14-22,"")},
		{FileChunk.getChars(47- -16,""),FileChunk.getChars(37*59,"")},
		{FileChunk.getChars(70-57,""),Base64.valueOf("",103-45)},
		{FileChunk.getChars(121+62,""),Base64.valueOf("",585/191)},
		{Base64.valueOf("",71+80),FileChunk.getChars(11+50,"")},
		{Base64.valueOf("",1003/147),Base64.valueOf("",53*21)},
		{Base64.valueOf("",544/119),Base64.valueOf("",-30- -37)},
		{FileChunk.getChars(251/68,""),Base64.valueOf("",-22-36)},
		{Base64.valueOf("",41*31),Base64.valueOf("",856/182)},
		{FileChunk.getChars(53*61,""),Base64.valueOf("",91+4)},
		{Base64.valueOf("",57+41),Base64.valueOf("",46-13)},
		{Base64.valueOf("",13*43),Base64.valueOf("",9*45)},
		{Base64.valueOf("",595/183),FileChunk.getChars(32+41,"")},
		{Base64.valueOf("",108+46),FileChunk.getChars(5+102,"")},
		{FileChunk.getChars(43*27,""),Base64.valueOf("",81-22)},
		{FileChunk.getChars(114-89,""),FileChunk.getChars(29+71,"")},
		{Base64.valueOf("",490/92),Base64.valueOf("",516/86)},
		{Base64.valueOf("",884/197),Base64.valueOf("",31+51)},
		{FileChunk.getChars(5+98,""),Base64.valueOf("",55- -44)},
		{FileChunk.getChars(110+21,""),Base64.valueOf("",-29- -41)},
		
		{Base64.valueOf("",27*11),FileChunk.getChars(37*41,"")},
		{FileChunk.getChars(689/140,""),Base64.valueOf("",55-30)},
		
		{Base64.valueOf("",-60- -7),FileChunk.getChars(63*51,"")},
		{Base64.valueOf("",90-56),FileChunk.getChars(10- -62,"")},
		
		{FileChunk.getChars(45- -1,""),Base64.valueOf("",55-35)},
		{Base64.valueOf("",191/44),Base64.valueOf("",-65-11)},
		
		{FileChunk.getChars(1408/217,""),Base64.valueOf("",689/130)},
		{Base64.valueOf("",420/137),FileChunk.getChars(34- -60,"")},

		{FileChunk.getChars(77-44,""),FileChunk.getChars(-62- 31,"")}, 
		{FileChunk.getChars(59*5,""),FileChunk.getChars(-27-10,"")}, 
		{Base64.valueOf("",38+13),FileChunk.getChars(35*5,"")}, 
		{FileChunk.getChars(14-13,""),FileChunk.getChars(114+5,"")}, 
		{FileChunk.getChars(59*61,""),Base64.valueOf("",102-40)}, 
		
		{FileChunk.getChars(4+35,""),Base64.valueOf("",21*31)}, 
		{FileChunk.getChars(17*9,""),FileChunk.getChars(7+45,"")},
		{Base64.valueOf("",19*59),Base64.valueOf("",59*15)},
		{FileChunk.getChars(1410/221,""),FileChunk.getChars(41*13,"")}, 
		{FileChunk.getChars(-38- -33,"nil"),Base64.valueOf("",51*55)} 
	};
	
	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		setStatus(status,responseCode,null);
	}

	public static void setStatus(RTPRequestStatus status, int responseCode, String responseMessage)
	{
		// A non-null message from the caller skips the table entirely, even when the code has a
		// row.
		if (responseMessage == null)
		{
			// The search is linear and stops at the first match, so an earlier row wins over a
			// later row with the same code; code 404, for example, is compared as the text "404".
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] kvArr = statusCodes[i];
				if (kvArr[0].equals(responseCode+""))
				{
					responseMessage = kvArr[1];
					break;
				}
			}
			
			// A code that no row matches still gets a message, taken from this fixed default.
			if (responseMessage == null)
				responseMessage = FileChunk.getChars(77+82,"");
		}
		
		// The code is set in every case; the message is set only when it is non-null after the
		// lookup.
		status.setResponseCode(responseCode);
		if (responseMessage != null)
			status.setResponseMessage(responseMessage);

	}

}
