/*
 * Builds a text report of connection and I/O statistics by walking the server, then each vhost,
 * application and application instance, then every stream name seen in the instance's publish list
 * or session-count maps. There are two layouts. The nested one writes counters at each level. The
 * flat one, chosen by a property or a query parameter, writes one record per stream that carries
 * its vhost, application and instance names. The request must pass doHTTPAuthentication first, and
 * the buffer is written to the response even if the walk throws partway.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Writes the current, total, accepted and rejected counts in that order, each between fixed
	 * fragments; the nested layout uses this at the server, vhost, application and instance
	 * levels.
	 */
	private final void appendConnectionCounts(StringBuffer sb,ConnectionCounter cc)
	{
		sb.append(FileChunk.getChars(-90,"")+cc.getCurrent()+FileChunk.getChars(6,""));
		sb.append(Base64.valueOf("",-33)+cc.getTotal()+FileChunk.getChars(175,""));
		sb.append(Base64.valueOf("",885)+cc.getTotalAccepted()+FileChunk.getChars(1617,""));
		sb.append(FileChunk.getChars(4,"")+cc.getTotalRejected()+Base64.valueOf("",-22));
	}
	
	/**
	 * Writes the incoming byte rate, then the outgoing byte rate, each between fixed fragments.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb,IOPerformanceCounter ioc)
	{
		sb.append(Base64.valueOf("",105)+ioc.getMessagesInBytesRate()+FileChunk.getChars(37,""));
		sb.append(Base64.valueOf("",5)+ioc.getMessagesOutBytesRate()+Base64.valueOf("",79));
	}
	
	/**
	 * Mutable holder that lets addToCounter both return a single count and add it to one stream's
	 * running total.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * Null counts as 0. Example: for counts 2, null and 3, the calls return 2, 0 and 3 and leave
	 * count at 5.
	 */
	private final int addToCounter(Integer intVal, MyCounter myCounter)
	{
		int val = intVal == null ? 0 : intVal.intValue();
		myCounter.count += val;
		return val;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		
		Map<String, String> paramMap = HTTPUtils.splitQueryStr(req.getQueryString());

		// The property can turn on the flat layout; the query parameter can only turn it on, never
		// off.
		boolean wantProtobufStats = properties.getPropertyBoolean(Base64.valueOf("",1155),false);
		if (paramMap.containsKey(Base64.valueOf("",4)))
			wantProtobufStats = true;
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			sb.append(Base64.valueOf("",-1));

			String vhostName = null;

			IServer server = Server.getInstance();
			
			// The server-level counters open only the nested layout, because the flat layout
			// carries no server, vhost, application or instance totals.
			if (!wantProtobufStats)
			{
				appendConnectionCounts(sb, server.getConnectionCounter());
				appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());			
			}
			
			for(int i=0;i<vhostNames.size();i++)
			{
				vhostName = vhostNames.get(i);
				vhost = VHostSingleton.getInstance(vhostName);
				// Names that no longer resolve are skipped here, and likewise for missing
				// applications and instances below.
				if (vhost == null)
					continue;

				if (!wantProtobufStats)
				{
					sb.append(FileChunk.getChars(-60,""));
					// Names are URL-encoded using a charset name returned by FileChunk.
					sb.append(FileChunk.getChars(95,"")+URLEncoder.encode(vhostName,  FileChunk.getChars(53,""))+FileChunk.getChars(-20,""));
					sb.append(Base64.valueOf("",6)+vhost.getTimeRunningSeconds()+Base64.valueOf("",1325));
					sb.append(FileChunk.getChars(3,"")+vhost.getConnectionLimit()+FileChunk.getChars(-23,""));
					appendConnectionCounts(sb, vhost.getConnectionCounter());
					appendIoPerformanceCounts(sb, vhost.getIoPerformanceCounter());
				}

				List<String> applicationNames = vhost.getApplicationNames();
				String applicationName = null;
				for(int c=0;c<applicationNames.size();c++)
				{
					applicationName = applicationNames.get(c);
					IApplication application = vhost.getApplication(applicationName);
					if (application == null)
						continue;
					
					if (!wantProtobufStats)
					{
						sb.append(FileChunk.getChars(3,""));
						sb.append(FileChunk.getChars(165,"")+URLEncoder.encode(applicationName,Base64.valueOf("",-51))+FileChunk.getChars(4,""));
						sb.append(Base64.valueOf("",3));
						sb.append(Base64.valueOf("",6)+application.getTimeRunningSeconds()+FileChunk.getChars(27,""));
						appendConnectionCounts(sb,application.getConnectionCounter());
						appendIoPerformanceCounts(sb, application.getIoPerformanceCounter());
					}
					
					List<String> applicationInstanceNames = application.getAppInstanceNames();
					for(int a=0;a<applicationInstanceNames.size();a++)
					{
						IApplicationInstance appInstance = application.getAppInstance(applicationInstanceNames.get(a));
						if (appInstance == null)
							continue;
						
						if (!wantProtobufStats)
						{
							sb.append(Base64.valueOf("",79));
							sb.append(Base64.valueOf("",109)+URLEncoder.encode(appInstance.getName(),Base64.valueOf("",255))+Base64.valueOf("",1927));
							sb.append(FileChunk.getChars(-6,"")+appInstance.getTimeRunningSeconds()+FileChunk.getChars(70,""));
							appendConnectionCounts(sb,appInstance.getConnectionCounter());
							appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());
						}
						
						Map<String,Integer> playStreamsMap = appInstance.getPlayStreamCountsByName();
						Map<String,Integer> httpstreamersLiveNonChunkedMap = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String,Integer> httpstreamersLiveChunkedMap = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String,Integer> httpstreamersVODMap = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String,Integer> rtpPlaySessionsMap = appInstance.getRTPSessionCountsByName();
						
						List<String> streamNames = appInstance.getStreams().getPublishStreamNames();

						// A set makes a stream that is both published and played appear once. A
						// stream found only in a session map still gets a record. HashSet
						// iteration order is unspecified, so record order can differ between
						// requests.
						Set<String> combinedStreamNames = new HashSet<String>();
						combinedStreamNames.addAll(streamNames);
						combinedStreamNames.addAll(playStreamsMap.keySet());
						combinedStreamNames.addAll(httpstreamersLiveNonChunkedMap.keySet());
						combinedStreamNames.addAll(httpstreamersLiveChunkedMap.keySet());
						combinedStreamNames.addAll(httpstreamersVODMap.keySet());
						combinedStreamNames.addAll(rtpPlaySessionsMap.keySet());
						
						Iterator<String> streamNameIterator = combinedStreamNames.iterator();
						while(streamNameIterator.hasNext())
						{
							final String streamName = streamNameIterator.next();
							
							// A fresh counter for each stream, so the total covers only that
							// stream's five session counts.
							MyCounter totalCounter = new MyCounter();
								
							if (wantProtobufStats)
							{
								// In the flat layout all five counts are gathered before anything
								// is written. Example: play 4, non-chunked 0, chunked 2, VOD 1 and
								// RTP 0 give a total of 7.
								int playStreamCount = addToCounter(playStreamsMap.get(streamName), totalCounter);
								int httpStreamerLiveNonChunkedSessionCount = addToCounter(httpstreamersLiveNonChunkedMap.get(streamName), totalCounter);
								int httpStreamerSessionCount = addToCounter(httpstreamersLiveChunkedMap.get(streamName), totalCounter);
								int httpStreamerVODSessionCount = addToCounter(httpstreamersVODMap.get(streamName), totalCounter);
								int rtpPlaySessionCount = addToCounter(rtpPlaySessionsMap.get(streamName), totalCounter);
								
								sb.append(Base64.valueOf("",4));
								sb.append(Base64.valueOf("",4)+URLEncoder.encode(vhostName,Base64.valueOf("",194))+FileChunk.getChars(13,""));
								sb.append(Base64.valueOf("",26)+URLEncoder.encode(applicationName,FileChunk.getChars(11,""))+Base64.valueOf("",39));
								// The instance name is taken from the name list, not from
								// appInstance.getName().
								sb.append(FileChunk.getChars(1075,"")+URLEncoder.encode(applicationInstanceNames.get(a),FileChunk.getChars(-14,""))+Base64.valueOf("",1665));
								sb.append(Base64.valueOf("",-11)+URLEncoder.encode(streamName,Base64.valueOf("",72))+FileChunk.getChars(54,""));
								sb.append(FileChunk.getChars(2079,"")+playStreamCount+FileChunk.getChars(1147,""));
								sb.append(FileChunk.getChars(-44,"")+httpStreamerLiveNonChunkedSessionCount+Base64.valueOf("",667));
								// Fields are written in the order play, non-chunked, VOD, chunked,
								// RTP, which differs from the order the counts were gathered.
								sb.append(Base64.valueOf("",21)+httpStreamerVODSessionCount+FileChunk.getChars(6,""));
								sb.append(FileChunk.getChars(1525,"")+httpStreamerSessionCount+FileChunk.getChars(-25,""));
								sb.append(Base64.valueOf("",5)+rtpPlaySessionCount+FileChunk.getChars(19,""));

								sb.append(FileChunk.getChars(3,"")+totalCounter.count+Base64.valueOf("",143));
								sb.append(Base64.valueOf("",1475));
							}
							else
							{
								sb.append(Base64.valueOf("",148));
								sb.append(FileChunk.getChars(-77,"")+URLEncoder.encode(streamName,FileChunk.getChars(5,""))+FileChunk.getChars(38,""));
								// The nested layout counts while writing, so all five appends must
								// come before the total line for totalCounter to be complete.
								sb.append(FileChunk.getChars(148,"")+addToCounter(playStreamsMap.get(streamName), totalCounter)+FileChunk.getChars(5,""));
								sb.append(Base64.valueOf("",6)+addToCounter(httpstreamersLiveNonChunkedMap.get(streamName), totalCounter)+Base64.valueOf("",156));
								sb.append(FileChunk.getChars(33,"")+addToCounter(httpstreamersVODMap.get(streamName), totalCounter)+Base64.valueOf("",40));
								sb.append(Base64.valueOf("",6)+addToCounter(httpstreamersLiveChunkedMap.get(streamName), totalCounter)+FileChunk.getChars(139,""));
								sb.append(Base64.valueOf("",5)+addToCounter(rtpPlaySessionsMap.get(streamName), totalCounter)+FileChunk.getChars(-4,""));
								sb.append(Base64.valueOf("",32)+totalCounter.count+FileChunk.getChars(15,""));
								sb.append(Base64.valueOf("",1643));
							}
						}
						
						// Closing fragments for each level are written only in the nested layout.
						if (!wantProtobufStats)
							sb.append(FileChunk.getChars(39,""));
					}
					
					if (!wantProtobufStats)
						sb.append(FileChunk.getChars(5,""));
				}
				
				if (!wantProtobufStats)
					sb.append(Base64.valueOf("",4));
			}
			
			// This closing fragment is written in both layouts.
			sb.append(FileChunk.getChars(49,""));
		}
		catch(Exception e)
		{
			// On failure the partial buffer is still sent below, missing any closing fragments
			// after the point where the error occurred.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.valueOf("",-42)+e.toString());
			e.printStackTrace();
		}
		
		try
		{
            resp.setHeader(Base64.valueOf("",48), "");
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.valueOf("",102)+e.toString());
			e.printStackTrace();
		}
    }
}
