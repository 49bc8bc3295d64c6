/*
 * Answers HTTP requests with a playlist document for a media list stream. After authentication it
 * reads the query string and request headers to find the stream, application, instance, output
 * type, URL prefix and server name. A path ending in one of four fixed suffixes overrides these
 * values from the parsed streaming URL. A request carrying the crossdomain marker is handed to an
 * owned HTTPCrossdomainHandler instead. The media list is parsed from the application instance.
 * One of three hand-built formats, or the list's own SMIL output, is then written, and any failure
 * along the way ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base {
    
	/**
	 * Created with the provider. It gets its vhost in onBind and its properties in setProperties.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	/**
	 * Replaces the five XML special characters with entity references so a value can sit inside
	 * markup or attribute text. Null stays null; for example a&b becomes a&amp;b.
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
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
	
    @Override
    public void onBind(IVHost vhost, HostPort hostPort) {
    	super.onBind(vhost, hostPort);
    	// Lets the handler expand the vhost name and home path into its policy file path.
    	crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props) {
		super.setProperties(props);
		// Forwards the same properties so the handler's file path can be configured from them.
		crossdomainHandler.setProperties(props);
	}
    
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        // Authentication failure returns at once; doHTTPAuthentication is left to write the
        // response.
        if(!doHTTPAuthentication(vhost, req, resp))
            return;
        
        // Stays null on every failure path below, which makes the final block send a 404.
        String smilString = null;
        
        // Default content type, sent with any document produced below.
        String contentType = Base64.valueOf("", 92 + 98);
    	String query = req.getQueryString();
        if (query==null) {
            // Without a query string nothing is parsed, so the response is a 404.
            WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(232 / 70, ""));
        } else {
        	
        	Map<String, String> queryParams = HTTPUtils.splitQueryStr(query);
        	String streamName = null;
        	String appName = null;
        	
        	// Default output type; a query parameter or a matching path suffix can replace it.
        	String smilType = Base64.valueOf("", 3 * 29);
        	
        	// The server name defaults to a request header value and can be replaced by a query
        	// parameter.
        	String serverName = req.getHeader(FileChunk.getChars(59 - -34, ""));
        	String urlPrefix = Base64.valueOf("", 49 - 1);
        	
    		String serverPath = req.getHeader(FileChunk.getChars(29 - -41, ""));
	    	if (serverPath!=null) {
	        	// requests carrying the crossdomain marker are answered by the crossdomain handler
	        	if (serverPath.indexOf(Base64.valueOf("", 84 - 68)) >= 0) {
	                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(50 - 48, ""));
	                
	                // The handler's boolean result is ignored; the method returns here, so the 404
	                // block below is skipped.
	                this.crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
	                
	                return;
	            }
	        	
	    		int pos = serverPath.indexOf("");
	    		if (pos>=0) {
	    			serverPath = serverPath.substring(0, pos);
	    		}
	    		
	            // URL-decoded so the suffix checks and CupertinoStreamingURL see plain characters.
	            String target = HTTPStreamerUtils.urlDecode(serverPath);
	            
	            // Each optional query parameter, when present, replaces its default; absent ones
	            // leave the header or default values in place.
	            if (queryParams.get(FileChunk.getChars(39 * 57, "")) != null)
	        		streamName = queryParams.get(FileChunk.getChars(352 / 80, ""));
	            if (queryParams.get(FileChunk.getChars(59 + 10, "")) != null)
	        		smilType = queryParams.get(FileChunk.getChars(21 * 7, ""));
	            if (queryParams.get(FileChunk.getChars(3 * 51, "")) != null)
	        		appName = queryParams.get(FileChunk.getChars(51 * 49, ""));
	            if (queryParams.get(FileChunk.getChars(111 - 83, "")) != null)
	        		urlPrefix = queryParams.get(Base64.valueOf("", 11 * 57));
	            if (queryParams.get(FileChunk.getChars(37 * 43, "")) != null)
	        		serverName = queryParams.get(Base64.valueOf("", 426 / 98));
	            
	            // Only these two values are escaped before being placed into generated markup.
	            urlPrefix = escapeXml(urlPrefix);
	            serverName = escapeXml(serverName);
	        	
                boolean cupertinoStream = false;
	        	
		        // Checks run in order and the first matching suffix wins. Its fixed output type
		        // replaces any value from the query.
		        if (target.endsWith(FileChunk.getChars(-30 - -48, ""))) {
		        	cupertinoStream = true;
		        	smilType = FileChunk.getChars(110 - 3, "");
		        } else if (target.endsWith(FileChunk.getChars(731 / 181, ""))) {
		        	cupertinoStream = true;
		        	smilType = Base64.valueOf("", 420 / 78);
		        } else if (target.endsWith(FileChunk.getChars(653 / 127, ""))) {
		        	cupertinoStream = true;
		        	smilType = Base64.valueOf("", 110 + 101);
		        } else if (target.endsWith(FileChunk.getChars(127 + 114, ""))) {
		        	cupertinoStream = true;
		        	smilType = FileChunk.getChars(26 - 19, "");
		        }
		        
		        if(cupertinoStream) {
                    // For matching paths, the stream name and the combined application and
                    // instance name come from the path and replace query values.
                    CupertinoStreamingURL csURL = new CupertinoStreamingURL(target, true);
                    if (csURL!=null) {
                        streamName = csURL.getStreamName();
                        appName = csURL.getAppName()+""+csURL.getAppInstanceName();
                    }
		        }
	        	
	            // A missing stream name or application name is logged and ends in a 404.
	            if (streamName==null) {
	                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", 58 + 87));
	            } else if (appName==null) {
	                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", 405 / 126));
	            } else {
	            	
	            	// Instance name used when appName carries no instance part.
	            	String appInstanceName = FileChunk.getChars(-12 - -6, "");
	    	    	
	    	    	pos = appName.indexOf("");
	    	    	if (pos>0) {
	    	    		appInstanceName = appName.substring(pos+1);
	    	    		appName = appName.substring(0,pos);
	    	    	}
	    	    	
	    	    	// An unknown application or instance is logged with its name and ends in a
	    	    	// 404.
	    	    	IApplication app = vhost.getApplication(appName);
	    	    	if (app==null) {
	                    WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(49 - 45, "")+appName);
	    	    	} else {
	    	    		
    	    	    	IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
    	    	    	
    	    	    	if (appInstance==null) {
    	                    WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(868 / 253, "")+appName+""+appInstanceName);
    	    	    	} else {
    	    	    		
    		                // Splits the stream name into base name and extension, with the given
    		                // default extension when none is present.
    		                String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, Base64.valueOf("", -41 - 13));
    		                String streamNameBase = streamParts[0];
    		                String streamExt = streamParts[1];
		    				
			 			   	// Only streams whose extension maps to media reader content type 2 are
			 			   	// served; others are logged and end in a 404.
			 			   	if(appInstance.getMediaReaderContentType(streamExt) != 2) {
	        	                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", 19 * 51)+appName+""+appInstanceName+""+streamExt+""+streamNameBase);
			 			   	} else {
		        	    	
	    	    				// A null result, when no media list can be built for the stream,
	    	    				// is logged and ends in a 404.
	    	    				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameBase, streamExt, null);
		        	    	
		        	    		if(mediaList == null) {
    		        	    		
	        	                    WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", -51 - 30)+appName+""+appInstanceName+""+streamExt+""+streamNameBase);

    	        	    		} else if(smilType.equalsIgnoreCase(FileChunk.getChars(54 - 8, ""))) {
		        	    		
		        	    		// First hand-built format: a header with the base stream name, a
		        	    		// base URL assembled from urlPrefix, serverName, appName and
		        	    		// appInstanceName, then one element per rendition.
		        	    		StringBuffer smilBuff = new StringBuffer();
		        	    		
		        	    		smilBuff.append(Base64.valueOf("", 28 + 125));
		        	    		smilBuff.append(Base64.valueOf("", 57 * 5));
		        	    		smilBuff.append(Base64.valueOf("", 20 + 120)+streamNameBase+Base64.valueOf("", 37 - 25));
		        	    		smilBuff.append(FileChunk.getChars(83 + 76, ""));
		        	    		smilBuff.append(FileChunk.getChars(33 + 9, ""));
		        	    		smilBuff.append(Base64.valueOf("", 115 - 114));
		        	    		smilBuff.append(FileChunk.getChars(-26 - -56, "")+urlPrefix+Base64.valueOf("", 693 / 132)+serverName+""+appName+""+appInstanceName+FileChunk.getChars(7 + 37, ""));
		        	    		
		        	    		// Only the first segment's renditions are listed. With no segment
		        	    		// the header and closing text are still written, but no rendition
		        	    		// elements.
		        	    		MediaListSegment segment0 = mediaList.getFirstSegment();
		        	    		if(segment0 != null) {
			        	    		for(MediaListRendition rendition : segment0.getRenditions()) {
 		        	    				String renditionName = "";
			        	    			if(rendition.getName() != null) {
				        	    			renditionName = FileChunk.getChars(-16 - -35, "")+rendition.getName()+"";
			        	    			}
		        	    				String streamWidthStr = "";
 		        	    				String streamHeightStr = "";
			        	    			// Each attribute is added only when its value is known: a
			        	    			// non-null name, or a width, height or bitrate above zero.
			        	    			if(rendition.getWidth() > 0) {
				        	    			streamWidthStr = Base64.valueOf("", 880 / 127)+rendition.getWidth()+"";
			        	    			}
			        	    			if(rendition.getHeight() > 0) {
				        	    			streamHeightStr = Base64.valueOf("", 15 * 31)+rendition.getHeight()+"";
 			        	    			}
			        	    			
		        	    				String streamBitrateStr = "";
			        	    			if(rendition.getBitrateTotal() > 0) {
				        	    			// Total bitrate is divided by 1000, so 1500000 is
				        	    			// written as 1500.
				        	    			streamBitrateStr = Base64.valueOf("", -41 - -33)+(rendition.getBitrateTotal()/1000)+"";
 			        	    			}
		        	    				smilBuff.append(Base64.valueOf("", 7 * 17)+renditionName+streamBitrateStr+streamWidthStr+streamHeightStr+Base64.valueOf("", -10 - -1));
			        	    		}
		        	    		}
		        	    		// Closing text completes the document; smilString is then
		        	    		// non-null, so it will be sent.
		        	    		smilBuff.append(FileChunk.getChars(-38 - 58, ""));
		        	    		smilString = smilBuff.toString();
		        	    	} else if(smilType.equalsIgnoreCase(Base64.valueOf("", -48 - 46))) {
		        	    		
		        	    		// Second hand-built format: the base URL comes first in the
		        	    		// header, followed by one element per rendition carrying a URL
		        	    		// plus optional bandwidth, width and height.
		        	    		StringBuffer smilBuff = new StringBuffer();
		        	    		
		        	    		smilBuff.append(FileChunk.getChars(39 + 81, ""));
		        	    		smilBuff.append(FileChunk.getChars(-21 - 29, ""));
		        	    		smilBuff.append(Base64.valueOf("", 594 / 185)+urlPrefix+Base64.valueOf("", 39 * 15)+serverName+""+appName+""+appInstanceName+FileChunk.getChars(12 - -46, ""));
		        	    		smilBuff.append(Base64.valueOf("", 721 / 105));
		        	    		smilBuff.append(FileChunk.getChars(342 / 50, ""));
		        	    		smilBuff.append(Base64.valueOf("", 17 - -56));
		        	    		
		        	    		MediaListSegment segment0 = mediaList.getFirstSegment();
		        	    		if(segment0 != null) {
			        	    		for(MediaListRendition rendition : segment0.getRenditions()) {
		        	    				String streamUrl = "";
			        	    			if(rendition.getName() != null) {
				        	    			streamUrl = Base64.valueOf("", 55 * 9)+rendition.getName()+"";
			        	    			}
 		        	    				String streamWidthStr = "";
 		        	    				String streamHeightStr = "";
			        	    			if(rendition.getWidth() > 0) {
				        	    			streamWidthStr = Base64.valueOf("", 667 / 204)+rendition.getWidth()+"";
			        	    			}
			        	    			if(rendition.getHeight() > 0) {
				        	    			streamHeightStr = Base64.valueOf("", -38 - 18)+rendition.getHeight()+"";
 			        	    			}
			        	    			
		        	    				String streamBandwidthStr = "";
			        	    			if(rendition.getBitrateTotal() > 0) {
				        	    			// Bandwidth uses the same divide-by-1000 scaling as
				        	    			// the other formats.
				        	    			streamBandwidthStr = Base64.valueOf("", 118 + 72)+(rendition.getBitrateTotal()/1000)+"";
 			        	    			}
		
	        	    					smilBuff.append(Base64.valueOf("", 727 / 110)+streamUrl+streamBandwidthStr+streamWidthStr+streamHeightStr+Base64.valueOf("", -22 - 36));
			        	    		}
		        	    		}
		        	    		smilBuff.append(FileChunk.getChars(167 / 32, ""));
		        	    		smilBuff.append(Base64.valueOf("", 59 * 45));
		        	    		smilBuff.append(Base64.valueOf("", -11 - -42));
		        	    		smilString = smilBuff.toString();
		        	    	} else if(smilType.equalsIgnoreCase(FileChunk.getChars(21 * 63, ""))) {
		        	    		
		        	    		// Third hand-built format: the base stream name appears twice in
		        	    		// the header before the base URL, followed by the rendition
		        	    		// elements and four closing pieces.
		        	    		StringBuffer smilBuff = new StringBuffer();
		        	    		
		        	    		smilBuff.append(Base64.valueOf("", 1013 / 176));
		        	    		smilBuff.append(Base64.valueOf("", 78 + 47));
		        	    		smilBuff.append(FileChunk.getChars(-41 - 52, ""));
		        	    		smilBuff.append(FileChunk.getChars(17 * 37, "")+streamNameBase+Base64.valueOf("", 74 - 65));
		        	    		smilBuff.append(Base64.valueOf("", 47 * 35)+streamNameBase+FileChunk.getChars(11 * 49, ""));
		        	    		smilBuff.append(Base64.valueOf("", 636 / 129)+urlPrefix+Base64.valueOf("", 398 / 95)+serverName+""+appName+""+appInstanceName+Base64.valueOf("", 60 + 65));
		        	    		smilBuff.append(FileChunk.getChars(148 / 33, ""));
		        	    		
		        	    		MediaListSegment segment0 = mediaList.getFirstSegment();
		        	    		if(segment0 != null) {
			        	    		for(MediaListRendition rendition : segment0.getRenditions()) {
 		        	    				String renditionName = "";
			        	    			if(rendition.getName() != null) {
				        	    			renditionName = Base64.valueOf("", -28 - 58)+rendition.getName()+"";
			        	    			}
		        	    				String streamWidthStr = "";
 		        	    				String streamHeightStr = "";
			        	    			if(rendition.getWidth() > 0) {
				        	    			streamWidthStr = FileChunk.getChars(43 * 33, "")+rendition.getWidth()+"";
			        	    			}
			        	    			if(rendition.getHeight() > 0) {
				        	    			streamHeightStr = Base64.valueOf("", 35 - -50)+rendition.getHeight()+"";
 			        	    			}
			        	    			
		        	    				String streamBitrateStr = "";
			        	    			if(rendition.getBitrateTotal() > 0) {
				        	    			streamBitrateStr = FileChunk.getChars(7 * 39, "")+(rendition.getBitrateTotal()/1000)+"";
 			        	    			}
		        	    				smilBuff.append(FileChunk.getChars(2 - 37, "")+renditionName+streamBitrateStr+streamWidthStr+streamHeightStr+FileChunk.getChars(98 + 122, ""));
			        	    		}
		        	    		}
		        	    		smilBuff.append(Base64.valueOf("", -90 + 105));
		        	    		smilBuff.append(FileChunk.getChars(868 / 170, ""));
		        	    		smilBuff.append(FileChunk.getChars(18 - 14, ""));
		        	    		smilBuff.append(Base64.valueOf("", 102 / 32));
		        	    		smilString = smilBuff.toString();
		        	    	} else {
		        	    		// Any other output type falls back to the media list's own SMIL
		        	    		// rendering.
		        	    		smilString = mediaList.toSMILString();
		        	    	}
    	    	    		}
    	    	    	}
	    	    	}
	            }
	    	}
        }
        try {
            if (smilString!=null) {
                // getBytes uses the platform default charset; the content type is the default set
                // at the start of the method.
                resp.setHeader(FileChunk.getChars(957 / 182, ""), contentType);
                resp.getOutputStream().write(smilString.getBytes());
            } else {
                // Every path that produced no document ends here with a 404 and an empty body.
                resp.setResponseCode(404);
            }
        } catch (Exception e) {
            // Failures while writing are only logged, so a partly written response may remain.
            WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.valueOf("", 116 + 110)+e.toString());
        }
    }
}
