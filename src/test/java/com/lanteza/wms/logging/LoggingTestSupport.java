package com.lanteza.wms.logging;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class LoggingTestSupport
{
	// an appender that keeps the messages logged while it is added to a logger
	public static class LogCapture extends AppenderSkeleton
	{
		/**
		 * Messages are kept as String.valueOf, so a null message is stored as "null".
		 */
		List<String> messages = new ArrayList<String>();

		protected void append(LoggingEvent event)
		{
			messages.add(String.valueOf(event.getMessage()));
		}

		public void close()
		{
		}

		public boolean requiresLayout()
		{
			return false;
		}

		/**
		 * True if any captured message contains the text as a substring.
		 */
		public boolean contains(String text)
		{
			for (String message : messages)
			{
				if (message.contains(text))
					return true;
			}
			return false;
		}
	}
}
