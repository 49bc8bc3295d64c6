/*
 * Reads a caption file whose lines each hold a time value and a run of four-digit hex groups, and
 * turns each such line into a timed entry of raw bytes. init loads settings and opens the file
 * reader, hasValidContents checks the first bytes for a marker line, and getTimedText parses the
 * whole file once and caches the result. Every entry goes into a single rendition registered under
 * undefinedLanguageId, and the header line is stored as a property of the representation. Files
 * longer than maxFileLength are refused by both the check and the parse.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.FileChunk;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase {

	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;

	/**
	 * Built lazily by readTimedText, and stays null until a parse gets past the length and read
	 * checks.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * The one rendition that every parsed entry is added to; it is set together with timedText.
	 */
	protected TimedTextLanguageRendition rendition;

	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		// Without an application instance, the inherited defaults for the language id and parse
		// logging are kept.
		if(appInstance != null) {
			WMSProperties props = this.appInstance.getTimedTextProperties();
	
			undefinedLanguageId = props.getPropertyStr(Base64.valueOf("", 566 / 162), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(Base64.valueOf("", 1021 / 241), debugParsing);
		}
		
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension;
	}	

	@Override
	public void setProperties(WMSProperties props) {
		randomAccessReaderClass = props.getPropertyStr(FileChunk.getChars(-34 - 43, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.valueOf("", 62 + 108), maxFileLength);
	}

	@Override
	public boolean hasValidContents() {
		boolean isValid = false;
		
		if(!isOpen())
			return isValid;
		
		try {

			long fileLength = fileStream.length();
			if(fileLength > maxFileLength) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 22 + 21) + getContextStr() + Base64.valueOf("", 43 - -42) + fileLength + "" + maxFileLength);
				return isValid;
			}

			// Only the first 1000 bytes, or the whole file if it is shorter, are scanned for the
			// marker line, so a marker further into the file is not found.
			int headerLength = Math.min(1000, (int)fileStream.length());
			byte[] headerBytes = new byte[headerLength];
			
			fileStream.seek(0);
			
			int bytesRead = fileStream.read(headerBytes, 0, headerLength);
			// A short read counts as invalid rather than scanning partial data.
			if(bytesRead != headerBytes.length) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", -60 - 43) + getContextStr() + FileChunk.getChars(11 * 17, "") + bytesRead + Base64.valueOf("", 41 * 37) + headerBytes.length);
				return isValid;
			}		
			
			final ByteArrayInputStream inStream = new ByteArrayInputStream(headerBytes);
			
			String line = null;
			final BufferedReader rdr = new BufferedReader(new InputStreamReader(inStream));
			
			while((line = rdr.readLine()) != null) {
				if(line.startsWith(FileChunk.getChars(17 * 21, ""))) {
					isValid = true;
					break;
				}
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 612 / 194) + getContextStr() + FileChunk.getChars(89 - 48, "") + e.toString());
		}
		
		return isValid;
	}
	
	@Override
	public TimedTextRepresentation getTimedText() {
		// Parsing happens on the first call only; if it stopped before timedText was set, the next
		// call tries again.
		if(timedText == null)
			readTimedText();
		
		return timedText;
	}
	
	protected void readTimedText() {
		
		if(!isOpen())
			return;
		
		try {
			long fileLength = fileStream.length();
			// Checked before allocating, since the whole file is read into one array.
			if(fileLength > maxFileLength) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 1 + 78) + getContextStr() + Base64.valueOf("", 35 * 21) + fileLength + "" + maxFileLength);
				return;
			}

			byte[] sccBytes = new byte[(int)fileStream.length()];
			
			fileStream.seek(0);
			
			int bytesRead = fileStream.read(sccBytes, 0, sccBytes.length);
			if(bytesRead != sccBytes.length) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 352 / 79) + getContextStr() + FileChunk.getChars(5 * 33, "") + bytesRead + FileChunk.getChars(53 * 29, "") + sccBytes.length);
				return;
			}
			
			// One representation holding a single rendition under undefinedLanguageId; the
			// language is not taken from the file.
			timedText = new TimedTextRepresentation(Base64.valueOf("", 43 + 73));
			timedText.setSourceType(FileChunk.getChars(79 + 76, ""));
			
			rendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, rendition);
			
			final ByteArrayInputStream inStream = new ByteArrayInputStream(sccBytes);
			
			String line = null;
			final BufferedReader rdr = new BufferedReader(new InputStreamReader(inStream));
			
			// Lines starting with the header marker go to parseHeader, other non-empty lines are
			// parsed as captions, and blank lines are skipped.
			while((line = rdr.readLine()) != null) {
				
				//header
				if(line.startsWith(FileChunk.getChars(1248 / 217, "")))
					parseHeader(line);
				//captions
				else if(!StringUtils.isEmpty(line))
					parseCaptionLine(line);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 369 / 89) + getContextStr() + FileChunk.getChars(11 * 43, "") + e.toString());
		}
	}
	
	private final void parseHeader(String header) {
		try {
			
			header = header.trim();
			// Checked again after trimming; a line that fails this check is ignored.
			if(!header.startsWith(Base64.valueOf("", -46 - 17)))
				return;
			
			// The marker text is removed, and the trimmed remainder is stored as a property of the
			// representation.
			header = header.replace(FileChunk.getChars(280 / 45, ""), "");
			header = header.trim();
			timedText.getProperties().put(FileChunk.getChars(33 * 37, ""), header);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(97 - 25, "") + getContextStr() + FileChunk.getChars(36 - -51, "") + header + Base64.valueOf("", 1124 / 186) + e.toString());
		}
	}
	
	/**
	 * A line that fails to parse is dropped, with nothing logged beyond the optional debug output.
	 */
	private final void parseCaptionLine(String captionText) {
		if(debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 558 / 99), Base64.valueOf("", 19 * 13), contextStr, captionText));
		
		TimedTextEntry timedTextEntry = parseEntry(captionText);
		
		if(debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 109 - 14), Base64.valueOf("", 63 * 57), contextStr, timedTextEntry));
		
		if(timedTextEntry != null)
			rendition.addTimedText(timedTextEntry);
	}
	
	private final TimedTextEntry parseEntry(String text) {
		// Splits at the first separator only, so the time is the first part and all remaining hex
		// groups stay together in the second.
		String[] entryParts = text.split(Base64.valueOf("", 20 + 64), 2);
		if(entryParts.length > 1) {
			long startTime = parseClockValue(entryParts[0].trim());
			byte[] binaryData = hexToBytes(entryParts[1].trim());

			// Start and end time are the same instant; a negative time or unparseable hex drops
			// the line.
			if((startTime >= 0) && binaryData != null)
				return new TimedTextEntry(startTime, startTime, 1, binaryData);
		}

		return null;
	}	
	
	/**
	 * Each group must be exactly four hex digits and yields two bytes, high then low; for example
	 * "9420" gives 0x94 then 0x20. Any bad group rejects the whole line with null.
	 */
	private final byte[] hexToBytes(String commands) {
		if(StringUtils.isEmpty(commands))
			return null;
		
		String[] hex = commands.split(FileChunk.getChars(60 - 37, ""));
		byte[] bytes = new byte[hex.length << 1];

		int ci = 0;
		for(String chars : hex) {
			if(chars.length() != 4)
				return null;
			
			try {
				
				// Two hex digits parse to a value from 0 to 255, and the byte cast keeps the low
				// eight bits, so 94 becomes the byte value -108.
				byte high = (byte)Short.parseShort(chars.substring(0, 2), 16);
				bytes[ci++] = high;
				
				byte low = (byte)Short.parseShort(chars.substring(2, 4), 16);
				bytes[ci++] = low;
				
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 71 - 59), FileChunk.getChars(23 * 53, ""), getContextStr(), e.toString(), commands, chars));
				return null;
			}
		}

		return bytes;
	}	
	
	protected long parseClockValue(String timeValue)
	{
		// A null value yields 0 rather than a negative time.
		long startTime = 0;
		if (timeValue != null)
		{
			timeValue = timeValue.trim();
			String[] parts = timeValue.split("");
			int n = parts.length;
			if (n > 3)
				timeValue = timeValue.split("", n - 2)[n - 3];
			startTime = com.lanteza.util.StringUtils.stringToMilliseconds(timeValue);
		}

		return startTime;
	}
}
