/*
 * Encodes plain-text caption entries as CEA-608 caption data. Each entry's text is split at HTML
 * breaks, stripped of HTML and word-wrapped to charsPerLine. The lines are then bottom-aligned
 * within the 15 caption rows and encoded as 16-bit words framed by control codes. A clear entry is
 * inserted between entries separated by a gap, and after the last entry. Color, line width and
 * character set can come from the application's timed-text properties; channel is set only through
 * its setter.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter {

	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;

	/**
	 * Index into the per-channel control code tables, so it must stay within their bounds.
	 */
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = Base64.valueOf("", -59 - 3);
	
	protected TimedTextMediaReaderContext ctx;

	
	@Override
	public void init(TimedTextMediaReaderContext ctx) {
		this.ctx = ctx;
		
		try
		{
			// A missing context or application instance ends up in the catch and leaves the
			// defaults in place.
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			this.color = props.getPropertyInt(FileChunk.getChars(57 - -26, ""), this.color);
			this.charsPerLine = props.getPropertyInt(FileChunk.getChars(9 + 104, ""), this.charsPerLine);
			this.characterSet = props.getPropertyStr(Base64.valueOf("", 17 * 29), this.characterSet);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 90 + 103), FileChunk.getChars(53 * 31, ""), e.getMessage()), e);
		}
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}


	public int getCharsPerLine() {
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine) {
		this.charsPerLine = charsPerLine;
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}	
	
	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}
	

	/**
	 * For entries at 0-2000 ms and 3000-4000 ms the result is entry, clear at 2000, entry, clear
	 * at 4000. An entry ending exactly when the next one starts gets no clear between them.
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String languageRendition, List<TimedTextEntry> entries) {

		List<TimedTextCEA608> cea608 = new ArrayList<TimedTextCEA608>();
		
		if(entries == null || entries.isEmpty())
			return cea608;
		
		long lastEndTime = -1;
		
		for(TimedTextEntry entry : entries) {
			
			if(lastEndTime != -1 && lastEndTime < entry.getStartTime())
				cea608.add(clearCaption(lastEndTime));
			
			cea608.add(convertEntry(entry));
			
			lastEndTime = entry.getEndTime();
		}
		
		// Non-empty input always ends with a clear at the last entry's end time.
		cea608.add(clearCaption(lastEndTime));
		
		return cea608;
	}
	

	private final TimedTextCEA608 convertEntry(TimedTextEntry entry) {

		List<String> lines = toLines(entry.getText());
		
		short[] data = encodeLines(lines, characterSet, channel);
		if(ArrayUtils.isEmpty(data))
			return null;
		
		return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), data);
	}

	
	private final List<String> toLines(String text) {

		List<String> lines = new ArrayList<String>();
		
		List<String> htmlLines = TimedTextConversionUtils.breakOnHtmlBreaks(text);

		for(String htmlLine : htmlLines) {
			String baseLine = TimedTextConversionUtils.removeHtml(htmlLine);
			List<String> wrapped = wrapLines(baseLine, charsPerLine);
			lines.addAll(wrapped);
		}
		
		return lines;
	}	
	
	/**
	 * Builds a two-word entry of the channel's ENM and EDM codes, placed at a zero-length time.
	 */
	private final TimedTextCEA608 clearCaption(long time) {
		
		short[] data = new short[]{
				ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel],
				ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]
		};
		
		return new TimedTextCEA608(time, time, data);
	}

	
	/**
	 * Breaks at the last whitespace within the first charsPerLine characters and drops that space;
	 * with charsPerLine 10, "hello big world" gives "hello big" and "world". With no whitespace,
	 * the cut falls after charsPerLine - 1 characters. An empty line yields one empty entry.
	 */
	private final List<String> wrapLines(String line, int charsPerLine) {
		
		List<String> lines = new ArrayList<String>();
		
		while(true) {
			
			String part = line;
			
			if(line.length() > charsPerLine) {
				
				boolean isWhiteSpace = false;
				
				for(int i = charsPerLine - 1; i >= 0; i--) {
					char ch = line.charAt(i);
					if(Character.isWhitespace(ch)) {
						isWhiteSpace = true;
						part = line.substring(0, i);
						line = line.substring(i + 1);
						break;
					}
				}
				
				if(!isWhiteSpace) {
					int breakAt = charsPerLine - 1;

					part = line.substring(0, breakAt);
					line = line.substring(breakAt);
				}
				
			}
			else {
				line = "";
			}
			
			lines.add(part);
			
			if(line.length() <= 0)
				break;
		}
		
		return lines;
	}

	
	private final short[] encodeLines(List<String> lines, String characterSet, int channel) {
		
		int charsByteLen = countEncodedBytes(lines, characterSet, channel);
		// Three header words, a row preamble and BAS word for each line, the character pairs, and
		// two trailer words; two lines with 20 encoded bytes give 3 + 4 + 10 + 2 = 19 words.
		int dataLen = 3 + 2 * lines.size() + charsByteLen / 2 + 2;
		
		short[] data = new short[dataLen];
		
		int line = 0;
		int row = 0;

		data[row++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
		data[row++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
		data[row++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][line] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][line]);

		// bottom-align the caption rows within the 15 available rows
		line = 15 - lines.size();
		// With more than 15 lines, encoding starts at row 0, and the loop below encodes only the
		// first 15 lines.
		if(line < 0)
			line = 0;
		
		for(int i = 0; i < Math.min(lines.size(), 15); i++) {

			data[row++] = (short)(0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][line + i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][line + i]));
			data[row++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];

			String lineText = lines.get(i);
			
			// Counts the bytes placed for this line; when the count is odd, the current word holds
			// a high byte still waiting for its low byte.
			int charsBytesCursor = 0;

			for(int li = 0; li < lineText.length(); li++) {
				
				byte[] cc608Bytes = encodeChar(lineText, li, characterSet, channel);
				
				for (int j = 0; j < cc608Bytes.length; j++) {
					
					// control bytes must start a new pair, so pad the current one
					if ((cc608Bytes[j] & 0xFF) < 0x20 && charsBytesCursor % 2 > 0) {
						data[row] = (short)(data[row] | 0x80);
						charsBytesCursor++;
						row++;
					}

					// With an even cursor the byte goes into the high half; with an odd cursor it
					// is OR'd into the low half, which completes the word. Two one-byte characters
					// 0x41 and 0x42 give 0x4100, then 0x4142.
					if (charsBytesCursor % 2 > 0) {
						data[row] = (short)((short)cc608Bytes[j] | data[row]);
						charsBytesCursor++;
						
						row++;
					} else {
						data[row] = cc608Bytes[j];
						charsBytesCursor++;
						
						data[row] = (short)(data[row] << 8);
					}
				}
			}

			// A line ending on a half-filled word gets 0x80 as its low byte.
			if (charsBytesCursor % 2 > 0) {
				data[row] = (short)(data[row] | 0x00 | 0x80);
				row++;
			}
		}

		data[row++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
		data[row++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
		
		return data;
	}
	
	
	private final byte[] encodeChar(String lineText, int index, String characterSet, int channel) {
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(lineText, index, characterSet, channel);
	}

	/**
	 * Repeats the padding rules of encodeLines without writing anything, so the array sized from
	 * this count fits. A control byte arriving at an odd count costs one extra byte, and each line
	 * is rounded up to an even count.
	 */
	private final int countEncodedBytes(List<String> lines, String characterSet, int channel) {
		
		int totalCount = 0;
		
		for(String line : lines) {

			int lineCount = 0;

			for(int li = 0; li < line.length(); li++) {
				
				byte[] cc608Bytes = encodeChar(line, li, characterSet, channel);

				for (int i = 0; i < cc608Bytes.length; i++) {
					
					if ((cc608Bytes[i] & 0xFF) < 0x20 && lineCount % 2 > 0) {
						lineCount++;
					}

					lineCount++;
				}
			}

			if (lineCount % 2 > 0) {
				lineCount++;
			}
			
			totalCount += lineCount;
		}
		
		return totalCount;
	}

}
