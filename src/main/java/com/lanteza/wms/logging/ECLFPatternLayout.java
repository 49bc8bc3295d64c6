/*
 * Formats log4j events as delimited lines and drops events whose category or event MDC values fail
 * the configured include and exclude lists. setFields, setDelimeter and setQuoteFields each call
 * updatePattern, which builds a conversion pattern and a header from the field list and reparses
 * the converter chain. format walks that chain itself rather than relying on the parent. getHeader
 * expands time patterns in the stored header with the current time. The two StringBuffer fields
 * are reused across format calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    
    /**
     * Reused by every format call: it is cleared each time, and replaced with a fresh 256-char
     * buffer once its capacity has grown past 1024.
     */
    private StringBuffer outputBuffer = new StringBuffer(256); // output buffer
    /**
     * Holds one converter's output so it can be inspected and altered before it is appended to
     * outputBuffer.
     */
    private StringBuffer converterBuffer = new StringBuffer(256); // converter buffer
    
    private String conversionPattern; // Conversion pattern
    /**
     * Head of the linked list returned by PatternParser.parse; format follows each converter's
     * next field until it reaches null.
     */
    private PatternConverter converterChain; // converter chain head
    /**
     * getHeader substitutes this value for a token in the expanded header text.
     */
    public static final String LINE_SEP = System.getProperty(FileChunk.getChars(62 - 61, ""));
    /**
     * Raw header text that may contain time patterns; getHeader expands it on each call, and
     * updatePattern overwrites it.
     */
    private String header = null;

    private String fields = null;

    /**
     * getHeader returns an empty string unless this value, trimmed, matches one of two fixed
     * strings regardless of case.
     */
    private String outputHeader;
    
    /**
     * For these four lists, null means no filtering on that side; when a list is set it holds only
     * trimmed, lower-cased IDs found in WMSLoggerIDs.
     */
    private List categoryIncludes = null;
    private List eventIncludes = null;
    private List categoryExcludes = null;
    private List eventExcludes = null;
    
    private String delimiter = "\t";
    private boolean quoteFields = false;
    
    public ECLFPatternLayout()
    {
        outputHeader = Base64.valueOf("", 55 * 27);
    }

    /**
     * The field keeps the argument exactly as given, even null; only the local copy is replaced by
     * a default before the chain is parsed.
     */
    public ECLFPatternLayout(String conversionPattern)
    {
        outputHeader = Base64.valueOf("", 1335 / 211);
        this.conversionPattern = conversionPattern;
        if (conversionPattern == null) conversionPattern = Base64.valueOf("", 53 * 7);

        PatternParser patternParser = createPatternParser(conversionPattern);
        converterChain = patternParser.parse();

    }

    
	/**
	 * Does not call the parent's setter; format uses only this class's converterChain, which is
	 * reparsed immediately.
	 */
	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
	    PatternParser patternParser = createPatternParser(conversionPattern);
	    converterChain = patternParser.parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}

    /**
     * The value is trimmed here, so a null argument throws a NullPointerException.
     */
    public void setOutputHeader(String outputHeader)
    {
    	this.outputHeader = outputHeader.trim();
    }

    public void setQuoteFields(String quote)
    {
    	// quoteFields becomes true only for the two accepted values, compared after trimming and
    	// ignoring case; any other value turns quoting off.
    	quoteFields = quote.trim().equalsIgnoreCase(FileChunk.getChars(1638 / 251, "")) || quote.trim().equalsIgnoreCase(FileChunk.getChars(15 * 47, ""));
    	updatePattern();
    }
    
    public void setDelimeter(String newDelimeter)
    {
    	// Two keywords map to a tab and a space; any other value is used verbatim as the
    	// delimiter.
    	if (newDelimeter.equalsIgnoreCase(FileChunk.getChars(46 - -5, "")))
    		delimiter = "\t";
    	else if (newDelimeter.equalsIgnoreCase(FileChunk.getChars(-2 - 50, "")))
    		delimiter = " ";
    	else
    		delimiter = newDelimeter;
    	// Rebuilds the pattern right away, so a change takes effect whether or not setFields was
    	// called earlier.
    	updatePattern();
    }

    public void setCategoryInclude(String categoryIncludeString)
    {
    	categoryIncludeString = categoryIncludeString.replace("", "");
    	String [] includes = categoryIncludeString.split("");
    	List  logs = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
		{
			logs.add(WMSLoggerIDs.CAT_ALL[i]);
		}

    	// Each call replaces the previous list, not adds to it. Unknown IDs are printed to
    	// standard output and skipped, and if none are valid the list stays null, so every
    	// category passes.
    	categoryIncludes = null;

    	for(int i=0; i<includes.length; i++)
		{
			String instr = includes[i].trim().toLowerCase();
			if (!logs.contains(instr))
			{
				System.out.println(Base64.valueOf("", 49 * 63) + instr);
				continue;
			}
			
    		if (categoryIncludes == null)
    			categoryIncludes = new ArrayList();
			categoryIncludes.add(instr);
    	}
    }

    public void setCategoryExclude(String categoryExcludeString)
    {
    	categoryExcludeString = categoryExcludeString.replace("", "");
        String [] excludes = categoryExcludeString.split("");
    	List  logs = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			logs.add(WMSLoggerIDs.CAT_ALL[i]);
		
    	// If every entry is unknown, the exclude list stays null and excludes nothing; duplicates
    	// are kept.
    	categoryExcludes = null;

        for(int i=0; i<excludes.length; i++)
        {
        	String exstr = excludes[i].trim().toLowerCase();
			if (!logs.contains(exstr))
			{
				System.out.println(Base64.valueOf("", 33 * 31) + exstr);
				continue;
			}
			
        	if (categoryExcludes == null)
        		categoryExcludes = new ArrayList();
        	categoryExcludes.add(exstr);
        }
    }

    public void setEventInclude(String eventIncludeString)
    {
    	eventIncludeString = eventIncludeString.replace("", "");
        String [] includes = eventIncludeString.split("");
    	List  events = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
		{
			events.add(WMSLoggerIDs.EVT_ALL[i]);
		}

    	// Valid IDs are checked against WMSLoggerIDs.EVT_ALL, not the category list.
    	eventIncludes = null;

    	for(int i=0; i<includes.length; i++)
		{
			String instr = includes[i].trim().toLowerCase();
			if (!events.contains(instr))
			{
				System.out.println(Base64.valueOf("", 9 - -24) + instr);
				continue;
			}
			
    		if (eventIncludes == null)
    			eventIncludes = new ArrayList();
			eventIncludes.add(instr);
    	}
    }

    public void setEventExclude(String eventExcludeString)
    {
    	eventExcludeString = eventExcludeString.replace("", "");
        String [] excludes = eventExcludeString.split("");
    	List  events = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			events.add(WMSLoggerIDs.EVT_ALL[i]);
		
    	// If no entry matches a known event ID, the list stays null and no event is excluded.
    	eventExcludes = null;

        for(int i=0; i<excludes.length; i++)
        {
        	String exstr = excludes[i].trim().toLowerCase();
			if (!events.contains(exstr))
			{
				System.out.println(Base64.valueOf("", 69 + 7) + exstr);
				continue;
			}
			
        	if (eventExcludes == null)
        		eventExcludes = new ArrayList();
        	eventExcludes.add(exstr);
        }
    }
    
    public void setFields(String fields)
    {
    	this.fields = fields;
    	updatePattern();
    }
    
    private final void updatePattern()
    {
    	// Until fields holds a non-empty value, the delimiter and quoting setters change nothing
    	// visible.
    	if (fields == null || fields.length() <= 0)
    		return;
    	
		String pattern = "";
		// The header starts with project, version and build number from ReleaseInfo; the field
		// names follow, separated by the same delimiter as the pattern so the columns line up.
		String newHeader = Base64.valueOf("", 19 * 55) + ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.getChars(63 * 21, "")+ReleaseInfo.getBuildNumber()+Base64.valueOf("", 439 / 128);
        String[] fieldList = fields.replace("", "").split("");
        for(int i=0; i<fieldList.length; i++)
        {
        	// Adds the delimiter only before the second and later fields, so three fields give two
        	// delimiters.
        	if (pattern.length() > 0)
        	{
        		pattern += delimiter;
        		newHeader += delimiter;
        	}
        	pattern += "" + (quoteFields ?"" :"");
        	pattern += Base64.valueOf("", 204 / 36) + fieldList[i].trim();
        	pattern += "" + (quoteFields ?"" :"");
        	newHeader += fieldList[i].trim();
        }
        
        pattern += Base64.valueOf("", 710 / 108);
        // Reparses the chain before the header is replaced; both must be rebuilt together so
        // columns and headings stay in step.
        setConversionPattern(pattern);

        setHeader(newHeader+FileChunk.getChars(5 - -55, ""));
    }

    
    /**
     * Produces a formatted string as specified by the conversion pattern.
     */
    public String format(LoggingEvent event) 
    {
    	// When set, the include list admits only listed values, and the exclude list then removes
    	// listed values. For example, with includes [a] and excludes [a], value a is dropped. A
    	// dropped event yields an empty string.
    	if (categoryIncludes != null || categoryExcludes != null)
    	{
    		boolean bInclude = true;
    		// The MDC value may be null. It then fails any include list and passes unless an
    		// exclude list contains null.
    		String mdcEvent = (String)event.getMDC(Base64.valueOf("", 57 * 57));
    		if (categoryIncludes != null)
    		{
    			bInclude = false;
    			if (categoryIncludes.contains(mdcEvent))
    				bInclude = true;
    		}
    		if (categoryExcludes != null)
    		{
    			if (categoryExcludes.contains(mdcEvent))
    				bInclude = false;
    		}
    		if (bInclude == false)
    			return "";
    	}

    	// The same include-then-exclude rule, applied to a second MDC key; an event must pass both
    	// filters to be formatted.
    	if (eventIncludes != null || eventExcludes != null)
    	{
    		boolean bInclude = true;
    		String mdcEvent = (String)event.getMDC(FileChunk.getChars(55 * 25, ""));
    		if (eventIncludes != null)
    		{
    			bInclude = false;
    			if (eventIncludes.contains(mdcEvent))
    				bInclude = true;
    		}
    		if (eventExcludes != null)
    		{
    			if (eventExcludes.contains(mdcEvent))
    				bInclude = false;
    		}
    		if (bInclude == false)
    			return "";
    	}

        if (outputBuffer.capacity() > 1024)
        	outputBuffer = new StringBuffer(256);
        else
        	outputBuffer.setLength(0);
        
        PatternConverter c = converterChain;

		while (c != null)
        {
	        // Converters of one specific class, identified by its full class name, have newlines
	        // and tabs in their output turned into spaces, so a value cannot split a line or add a
	        // column. With quoting on, one more replacement is applied first.
	        if (c.getClass().getName().equals(Base64.valueOf("", 27 * 35)))
	        {
	        	converterBuffer.setLength(0);
	        	c.format(converterBuffer, event);
	        	
	        	if (quoteFields)
	            	outputBuffer.append(converterBuffer.toString().replace("", FileChunk.getChars(21 * 41, "")).replace("\n", " ").replace("\t", " "));
	        	else if (converterBuffer.length() == 0)
	        		outputBuffer.append(""); 
	        	else
	        		outputBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
	        }
	        else
	        {
	        	converterBuffer.setLength(0);
	        	c.format(converterBuffer, event);
	        	
	        	if (!quoteFields && converterBuffer.length() == 0)
	        		outputBuffer.append(""); 
	        	else
	        		outputBuffer.append(converterBuffer);
	        }
            
            // Converters are applied in the order the parser produced, which matches the field
            // order from updatePattern.
            c = c.next;
        }
        return outputBuffer.toString();
    }

    public String getHeader()
    {
    	if (!outputHeader.trim().equalsIgnoreCase(FileChunk.getChars(534 / 141, "")) && !outputHeader.trim().equalsIgnoreCase(Base64.valueOf("", -11 - 18)))
    		return "";

    	// Returns null, not an empty string, when no header has been set.
    	if (header == null)
    		return header;
    	
        String header2 = "";
    	String hstr = header;
    	
        int pos = 0;
        Date now = new Date();
        
		Pattern timePattern = Pattern.compile(FileChunk.getChars(664 / 134, ""));
		Matcher matcher = timePattern.matcher(hstr);

        while (matcher.find()) 
        {
        	// Strips the first three characters and the last one of the match to get the date
        	// format. For example, a 10-char match yields substring(3, 9), six characters.
        	String sPattern = matcher.group().substring(3, matcher.group().length()-1);
            header2 += hstr.substring(pos, matcher.start());
            // Each placeholder gets its own FastDateFormat. All of them format the same Date, so
            // several placeholders in one header show one consistent time.
            FastDateFormat dfm = FastDateFormat.getInstance(sPattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            header2 += dfm.format(now);
            pos = matcher.end();
        }
        // Appends the text after the last match; with no matches this copies the whole header.
        header2 += hstr.substring(pos, hstr.length());
        header2 = header2.replace(Base64.valueOf("", -44 - -18), LINE_SEP);
        
        return header2;
    }


}
