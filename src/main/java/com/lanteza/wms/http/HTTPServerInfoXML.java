/*
 * Answers an HTTP status request by walking the server's runtime state and writing one text
 * document back. It works down the levels in order: virtual host, then application folder, then
 * loaded application instance, then that instance's clients, HTTP streamer sessions and RTP
 * sessions. Each value is wrapped in text fragments returned by Base64.valueOf and
 * FileChunk.getChars for computed integer keys. Counter blocks share one layout through
 * appendConnectionCounts, and free text goes through fixNull and escapeXML. The whole body is
 * built in one StringBuffer, and a failure during the walk still sends whatever was built before
 * it.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * doHTTPAuthentication is not declared here, so it comes from HTTProvider2Base or its ancestors.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	public HTTPServerInfoXML()
	{
		super();
	}

	/**
	 * Appends the current, total, accepted and rejected values of the counter, always in that
	 * order, each between its own pair of fragments. The host, application and instance levels all
	 * call it, so their counter blocks share one layout.
	 */
	private final void appendConnectionCounts(StringBuffer sbOut, ConnectionCounter appCounter)
	{
		sbOut.append(Base64.valueOf("", 10 + 113) + appCounter.getCurrent() + FileChunk.getChars(-17 - -16, ""));
		sbOut.append(FileChunk.getChars(27 * 49, "") + appCounter.getTotal() + FileChunk.getChars(51 * 31, ""));
		sbOut.append(Base64.valueOf("", -75 + 82) + appCounter.getTotalAccepted() + FileChunk.getChars(31 - 55, ""));
		sbOut.append(FileChunk.getChars(785 / 163, "") + appCounter.getTotalRejected() + Base64.valueOf("", 58 - 35));
	}

	/**
	 * Turns null into an empty string. Without it, escapeXML would pass null through and string
	 * concatenation would then write the literal text "null" into the output.
	 */
	public String fixNull(String nullStr)
	{
		if (nullStr == null)
			nullStr = "";
		return nullStr;
	}

	/**
	 * Replaces the five XML special characters with entity references and copies every other
	 * character unchanged, so "a<b&c" becomes "a&lt;b&amp;c". A null input returns null. The
	 * builder's starting capacity is only a size hint, and it grows as entities lengthen the text.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpContext, IHTTPResponse response)
	{
		// check if this client can do an HTTP request
		if (!doHTTPAuthentication(vhost, httpContext, response))
		{
			// A rejected request returns here before anything is written to the response body.
			return;
		}

		// The whole document is built in memory and written in a single call at the end.
		StringBuffer sbOut = new StringBuffer();

		// One timestamp, taken before the walk, is used for every idle-time value, so all idle
		// figures in a response are measured from the same moment.
		long curTimeMS = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			// Opening fragment, written once before any host.
			sbOut.append(FileChunk.getChars(8 + 77, ""));

			for (String vhostName : vhostNames)
			{
				IVHost curVHost = VHostSingleton.getInstance(vhostName);
				// A name that has no host instance is skipped and produces no output.
				if (curVHost == null)
					continue;
				sbOut.append(FileChunk.getChars(29 + 13, ""));
				sbOut.append(Base64.valueOf("", 13 * 27) + vhostName + Base64.valueOf("", 13 * 37));
				sbOut.append(FileChunk.getChars(33 * 3, "") + curVHost.getTimeRunningSeconds() + FileChunk.getChars(694 / 203, ""));
				sbOut.append(Base64.valueOf("", -41 - -15) + curVHost.getConnectionLimit() + FileChunk.getChars(208 / 35, ""));

				appendConnectionCounts(sbOut, curVHost.getConnectionCounter());

				List<String> applicationNames = curVHost.getApplicationNames();

				List<String> applicationDirs = curVHost.getApplicationFolderNames();

				// The loop runs over folder names rather than loaded application names, so folders
				// whose application is not loaded still get an entry, with the loaded flag showing
				// the alternative fragment.
				for (String appDirname : applicationDirs)
				{
					sbOut.append(FileChunk.getChars(-52 + 75, ""));
					sbOut.append(FileChunk.getChars(41 * 43, "") + appDirname + FileChunk.getChars(41 + 44, ""));
					boolean isLoaded = applicationNames.contains(appDirname);
					sbOut.append(Base64.valueOf("", 15 * 13) + (isLoaded ? FileChunk.getChars(851 / 124, "") : Base64.valueOf("", 7 * 41)) + Base64.valueOf("", 672 / 157));
					// An unloaded application gets only its name, the flag and the same closing
					// fragment used at 282, with no statistics.
					if (!isLoaded)
					{
						sbOut.append(FileChunk.getChars(29 * 25, ""));
						continue;
					}
					IApplication app = curVHost.getApplication(appDirname);
					if (app == null)
					{
						continue;
					}

					sbOut.append(Base64.valueOf("", 35 - 7) + app.getTimeRunningSeconds() + FileChunk.getChars(55 - -31, ""));
					appendConnectionCounts(sbOut, app.getConnectionCounter());

					List<String> appInstanceNames = app.getAppInstanceNames();

					for (String instanceName : appInstanceNames)
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
						{
							continue;
						}

						sbOut.append(FileChunk.getChars(19 + 101, ""));
						sbOut.append(FileChunk.getChars(50 + 23, "") + escapeXML(appInstance.getName()) + FileChunk.getChars(56 - -32, ""));
						sbOut.append(Base64.valueOf("", 31 * 53) + appInstance.getTimeRunningSeconds() + FileChunk.getChars(107 + 67, ""));
						appendConnectionCounts(sbOut, appInstance.getConnectionCounter());

						List<IClient> instClients = appInstance.getClients();
						List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
						List<RTPSession> rtpSessions = appInstance.getRTPSessions();

						// Only the current value of each of the five indexed counters, 0 through
						// 4, is written, not the full counter block.
						sbOut.append(Base64.valueOf("", -9 - -13) + appInstance.getConnectionCounter(0).getCurrent() + Base64.valueOf("", 10 - 6));
						sbOut.append(FileChunk.getChars(27 - 16, "") + appInstance.getConnectionCounter(1).getCurrent() + Base64.valueOf("", 66 + 123));
						sbOut.append(Base64.valueOf("", 25 - -44) + appInstance.getConnectionCounter(2).getCurrent() + Base64.valueOf("", 37 + 88));
						sbOut.append(Base64.valueOf("", 43 * 15) + appInstance.getConnectionCounter(3).getCurrent() + FileChunk.getChars(55 + 7, ""));
						sbOut.append(FileChunk.getChars(15 * 5, "") + appInstance.getConnectionCounter(4).getCurrent() + FileChunk.getChars(26 - 12, ""));

						// These sizes come from the same list objects iterated below, so each
						// count matches the number of entries that follow, before null entries are
						// skipped.
						sbOut.append(Base64.valueOf("", -5 - 1) + instClients.size() + Base64.valueOf("", 5 * 41));
						sbOut.append(Base64.valueOf("", 1253 / 219) + httpSessions.size() + FileChunk.getChars(62 + 19, ""));
						sbOut.append(FileChunk.getChars(24 + 49, "") + rtpSessions.size() + FileChunk.getChars(1297 / 204, ""));

						for (IClient client : instClients)
						{
							if (client == null)
							{
								continue;
							}

							// Each non-null client is written as an opening fragment, its fields,
							// and the closing fragment appended at 213.
							sbOut.append(FileChunk.getChars(79 + 123, ""));

							sbOut.append(Base64.valueOf("", 730 / 111) + client.getClientId() + Base64.valueOf("", 23 + 54));
							sbOut.append(FileChunk.getChars(55 * 45, "") + escapeXML(client.getFlashVer()) + Base64.valueOf("", 59 * 53));
							sbOut.append(FileChunk.getChars(221 / 67, "") + client.getIp() + Base64.valueOf("", 9 * 41));
							// The referrer and query string go through fixNull before escaping, so
							// a missing value shows as empty.
							sbOut.append(Base64.valueOf("", 13 * 23) + escapeXML(fixNull(client.getReferrer())) + Base64.valueOf("", 19 + 7));
							sbOut.append(FileChunk.getChars(27 * 21, "") + escapeXML(fixNull(client.getQueryStr())) + Base64.valueOf("", 29 * 7));
							sbOut.append(FileChunk.getChars(-60 - 34, "") + client.getTimeRunningSeconds() + Base64.valueOf("", 30 - -27));
							sbOut.append(FileChunk.getChars(59 * 39, "") + client.getDateStarted() + FileChunk.getChars(26 + 65, ""));
							sbOut.append(FileChunk.getChars(264 / 42, "") + escapeXML(client.getUri()) + Base64.valueOf("", 57 * 13));

							// Starts with a default fragment. Protocol codes 1, 3 and 4 replace it
							// based on the client's flags, and any other code keeps the default.
							// For codes 3 and 4, SSL is checked before encryption, so a client
							// that is both gets the SSL fragment. Code 1 looks only at encryption.
							String protocolStr = Base64.valueOf("", 7 * 55);
							switch (client.getProtocol())
							{
								case 1:
									protocolStr = client.isEncrypted() ? Base64.valueOf("", 435 / 80) : Base64.valueOf("", 40 - -20);
									break;
								case 3:
									protocolStr = client.isSSL() ? FileChunk.getChars(50 - 12, "") : client.isEncrypted() ? FileChunk.getChars(-10 - -45, "") : FileChunk.getChars(61 * 63, "");
									break;
								case 4:
									protocolStr = client.isSSL() ? Base64.valueOf("", 715 / 207) : client.isEncrypted() ? Base64.valueOf("", 27 + 34) : FileChunk.getChars(520 / 155, "");
									break;
							}
							sbOut.append(FileChunk.getChars(41 + 74, "") + protocolStr + FileChunk.getChars(582 / 86, ""));
							sbOut.append(Base64.valueOf("", -6 - 52) + client.isSSL() + Base64.valueOf("", 13 * 45));
							sbOut.append(Base64.valueOf("", 27 * 17) + client.isEncrypted() + Base64.valueOf("", 62 - 26));

							sbOut.append(Base64.valueOf("", 71 + 75) + client.getServerHostPort().getPort() + Base64.valueOf("", 23 * 13));
							// A last-validate time of zero or less writes a fixed fragment instead
							// of a number. Otherwise the idle time is the elapsed milliseconds:
							// with curTimeMS 10,000 and a last time of 9,200 it is 800. A last
							// time later than curTimeMS is clamped to 0.
							long idleMS = client.getLastValidateTime();
							if (idleMS <= 0)
								sbOut.append(FileChunk.getChars(29 * 41, ""));
							else
							{
								idleMS = curTimeMS - idleMS;
								if (idleMS < 0)
									idleMS = 0;

								sbOut.append(Base64.valueOf("", 51 + 71) + idleMS + FileChunk.getChars(68 - 7, ""));
							}

							// The cast requires each client to be a Client. A ClassCastException
							// would reach the outer catch and end the walk for the whole response.
							IoSession ioSession = ((Client) client).getIoSession();
							if (ioSession != null)
							{
								// Written and read byte totals come from the MINA session. The
								// idle time that follows is measured from its last I/O and clamped
								// at 0 in the same way as above.
								sbOut.append(FileChunk.getChars(59 * 13, "") + ioSession.getWrittenBytes() + Base64.valueOf("", 116 + 124));
								sbOut.append(Base64.valueOf("", -66 - 4) + ioSession.getReadBytes() + FileChunk.getChars(450 / 136, ""));
								idleMS = curTimeMS - ioSession.getLastIoTime();
								if (idleMS < 0)
									idleMS = 0;
								sbOut.append(FileChunk.getChars(23 - -31, "") + (idleMS) + Base64.valueOf("", 11 * 49));
							}

							// The media counter is optional. When it is absent, both byte fields
							// are omitted from this client's entry.
							IOPerformanceCounter ioCounter = client.getMediaIOPerformanceCounter();
							if (ioCounter != null)
							{
								sbOut.append(FileChunk.getChars(12 + 1, "") + ioCounter.getMessagesOutBytes() + Base64.valueOf("", 37 - -39));
								sbOut.append(Base64.valueOf("", -51 - 27) + ioCounter.getMessagesInBytes() + FileChunk.getChars(64 + 2, ""));
							}
							sbOut.append(Base64.valueOf("", -27 - 52));
						}

						// HTTP streamer sessions follow the client layout, except that protocol
						// and type are given as names and idle time comes from the last request.
						for (IHTTPStreamerSession httpStreamerSession : httpSessions)
						{
							if (httpStreamerSession == null)
							{
								continue;
							}

							sbOut.append(FileChunk.getChars(16 + 19, ""));

							sbOut.append(FileChunk.getChars(101 - 16, "") + httpStreamerSession.getSessionId() + Base64.valueOf("", 23 * 27));
							sbOut.append(FileChunk.getChars(40 - 22, "") + httpStreamerSession.getIpAddress() + FileChunk.getChars(21 * 53, ""));
							sbOut.append(FileChunk.getChars(19 * 5, "") + escapeXML(fixNull(httpStreamerSession.getReferrer())) + FileChunk.getChars(454 / 76, ""));
							sbOut.append(Base64.valueOf("", 313 / 58) + escapeXML(fixNull(httpStreamerSession.getQueryStr())) + Base64.valueOf("", 688 / 148));
							sbOut.append(Base64.valueOf("", 41 * 17) + httpStreamerSession.getTimeRunningSeconds() + FileChunk.getChars(49 * 19, ""));
							sbOut.append(FileChunk.getChars(12 + 85, "") + httpStreamerSession.getElapsedTime().getDateString() + Base64.valueOf("", 46 - 42));

							sbOut.append(Base64.valueOf("", 13 * 47) + escapeXML(httpStreamerSession.getUri()) + FileChunk.getChars(106 + 66, ""));

							// HTTPStreamerUtils converts the numeric protocol and type codes into
							// names before they are appended.
							sbOut.append(FileChunk.getChars(63 * 25, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpStreamerSession.getSessionProtocol()) + Base64.valueOf("", 118 + 28));
							sbOut.append(FileChunk.getChars(127 - 12, "") + HTTPStreamerUtils.httpSessionTypeToName(httpStreamerSession.getSessionType()) + Base64.valueOf("", 46 - 21));
							sbOut.append(FileChunk.getChars(36 - 19, "") + httpStreamerSession.getServerPort() + FileChunk.getChars(55 * 23, ""));
							IOPerformanceCounter ioCounter = httpStreamerSession.getIOPerformanceCounter();
							if (ioCounter != null)
							{
								sbOut.append(FileChunk.getChars(1170 / 253, "") + ioCounter.getMessagesOutBytes() + FileChunk.getChars(-58 - -55, ""));
								sbOut.append(FileChunk.getChars(1403 / 248, "") + ioCounter.getMessagesInBytes() + Base64.valueOf("", 51 - 33));
							}

							// Unlike the client case, there is no check for an unset time: a last
							// request of 0 yields idle equal to curTimeMS itself.
							long idleMS = curTimeMS - httpStreamerSession.getLastRequest();
							if (idleMS < 0)
								idleMS = 0;
							sbOut.append(FileChunk.getChars(41 * 63, "") + idleMS + Base64.valueOf("", -25 - 52));

							sbOut.append(FileChunk.getChars(-63 - 13, ""));
						}

						// RTP sessions use the same fields as HTTP streamer sessions, without
						// protocol, type or idle time.
						for (RTPSession rtpSession : rtpSessions)
						{
							if (rtpSession == null)
							{
								continue;
							}

							sbOut.append(Base64.valueOf("", -5 - -49));

							sbOut.append(Base64.valueOf("", 25 * 45) + rtpSession.getSessionId() + Base64.valueOf("", 108 + 18));
							sbOut.append(FileChunk.getChars(3 + 34, "") + rtpSession.getIp() + FileChunk.getChars(57 * 63, ""));
							sbOut.append(FileChunk.getChars(777 / 203, "") + escapeXML(fixNull(rtpSession.getReferrer())) + FileChunk.getChars(2 - 36, ""));
							sbOut.append(FileChunk.getChars(47 - 35, "") + escapeXML(fixNull(rtpSession.getQueryStr())) + Base64.valueOf("", 50 - 9));
							sbOut.append(FileChunk.getChars(-36 - 63, "") + rtpSession.getTimeRunningSeconds() + FileChunk.getChars(115 + 95, ""));
							sbOut.append(FileChunk.getChars(-21 - 52, "") + rtpSession.getElapsedTime().getDateString() + FileChunk.getChars(824 / 220, ""));

							sbOut.append(FileChunk.getChars(19 * 13, "") + escapeXML(rtpSession.getUri()) + Base64.valueOf("", 754 / 147));

							sbOut.append(FileChunk.getChars(109 - 25, "") + rtpSession.getServerPort() + FileChunk.getChars(-27 - 30, ""));
							IOPerformanceCounter ioCounter = rtpSession.getIOPerformanceCounter();
							if (ioCounter != null)
							{
								sbOut.append(Base64.valueOf("", 63 - -58) + ioCounter.getMessagesOutBytes() + FileChunk.getChars(550 / 112, ""));
								sbOut.append(FileChunk.getChars(13 - 23, "") + ioCounter.getMessagesInBytes() + FileChunk.getChars(59 * 61, ""));
							}
							sbOut.append(Base64.valueOf("", 41 + 118));
						}

						// Closes the instance entry opened at 129.
						sbOut.append(Base64.valueOf("", -56 - -47));
					}
					// Closes a loaded application. It is the same fragment that the unloaded
					// branch writes at 107.
					sbOut.append(FileChunk.getChars(29 * 25, ""));
				}
				sbOut.append(FileChunk.getChars(1168 / 240, ""));
			}
			sbOut.append(FileChunk.getChars(3 + 110, ""));
		}
		catch (Exception e1)
		{
			// After logging, control falls through to the write below, so a partly built document,
			// without its closing fragments, is still sent.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(FileChunk.getChars(62 - 63, "") + e1.toString());
			e1.printStackTrace();
		}

		try
		{
			// Sets one header, whose name is a looked-up fragment, with an empty value before the
			// body is written.
			response.setHeader(Base64.valueOf("", -30 - -10), "");
			// getBytes() with no argument encodes using the JVM's default charset, so any
			// non-ASCII names or query text depend on that setting.
			response.getOutputStream().write(sbOut.toString().getBytes());
		}
		catch (Exception e)
		{
			// A failed write is only logged and printed. No retry is made, and the client receives
			// whatever part of the body got through.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(FileChunk.getChars(888 / 170, "") + e.toString());
			e.printStackTrace();
		}
	}
}
