/*
 * Turns caption entries that already hold encoded bytes into CEA-608 entries without re-encoding
 * them. Each entry's raw bytes are regrouped into 16-bit words and kept with that entry's start
 * and end times, giving one output entry per input entry in input order.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

public class TimedTextIdentityCEA608Converter implements ITimedTextCEA608Converter {

	private static final Class<TimedTextIdentityCEA608Converter> logClass = TimedTextIdentityCEA608Converter.class;

	protected TimedTextMediaReaderContext ctx;


	@Override
	public void init(TimedTextMediaReaderContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String languageRendition, List<TimedTextEntry> entries) {

		List<TimedTextCEA608> cea608 = new ArrayList<TimedTextCEA608>();

		for(TimedTextEntry entry : entries) {

			byte[] data = entry.getBinaryData();

			// An odd byte count drops the last byte, since each word needs two bytes. For example,
			// five bytes give two words, and the bytes 0x94, 0x20 become the word 0x9420.
			short[] shorts = new short[data.length / 2];

			// pack each pair of bytes big-endian into one short
			for (int i = 0, j = 0; j < shorts.length;) {
				shorts[j++] = (short) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
				i += 2;
			}

			TimedTextCEA608 entry608 = new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), shorts);

			cea608.add(entry608);

		}
		
		return cea608;
	}


}
