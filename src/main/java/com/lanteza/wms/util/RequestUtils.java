/*
 * Writes a diagnostic dump of a request packet to a new file under the vhost home directory. It
 * first writes header lines for the vhost, application and instance, client, stream counters,
 * packet, positions and reason. It then writes a hex dump of the buffered bytes with a marker on
 * the line holding the offset. A numeric suffix keeps earlier dumps from being overwritten.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils 
{
	
	public static void dumpRequestPacket(String appName,byte[] datatp, int readPos, int offset,IVHost vhost, Client client, IMediaStream stream, AMFObj packet, String reason)
	{
		try
		{
			String basePath = vhost.getHomePath();
			Date dt = new Date();
			FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.getChars(25*41, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The file name combines the home path, the application name and the current time
			// formatted in the system default zone and locale.
			String filePath = basePath+Base64.valueOf("", 15*35)+appName+FileChunk.getChars(25*47, "")+sdf.format(dt);

			File tmpDir = new File(basePath+Base64.valueOf("", 53+31));
			if(!tmpDir.exists())
				tmpDir.mkdir();
			
			String incStr = "";
			int inc=0;
			
			File logFile = new File(filePath+FileChunk.getChars(-41-32, ""));
			// Tries suffixes 1, 2, 3 and so on until a name is free, so dumps written in the same
			// formatted time never collide.
			while(logFile.exists())
			{
				inc++;
				incStr = filePath+""+inc+"";
				logFile = new File(incStr+Base64.valueOf("", 396/60));
			}
			
			PrintWriter output = new PrintWriter(new FileOutputStream(logFile, false));

			output.println(Base64.valueOf("", 562/90)+vhost.getName());
			if(client != null)
			{
				// Application and instance names are printed only when the client has an instance
				// attached.
				if(client.getAppInstance() != null)
				{
					output.println(FileChunk.getChars(26+64, "")+client.getApplication().getName());
					output.println(FileChunk.getChars(23*11, "")+client.getAppInstance().getName());
				}
				output.println(Base64.valueOf("", 19*57)+client.getClientId());
			}
			
			if(stream != null)
			{
				output.println(FileChunk.getChars(-16-19, "")+stream.getSrc());
				output.println(FileChunk.getChars(-23-35, "")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				output.println(FileChunk.getChars(1545/254, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				output.println(Base64.valueOf("", -42-11)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			
			if(packet != null)
				output.println(Base64.valueOf("", 876/245)+packet.toString());

			output.println(FileChunk.getChars(35*49, "")+readPos);
			output.println(Base64.valueOf("", 61-62)+offset);
			output.println(FileChunk.getChars(110+52, "")+reason);
			output.println("");
			
			// Only the first readPos bytes are dumped; a readPos larger than datatp makes
			// arraycopy throw, and nothing more is written.
			byte[] dout = new byte[readPos];
			System.arraycopy(datatp, 0, dout, 0, dout.length);
			int line2visit = offset/16;
			String[] formattedBytes = DebugUtils.formatBytes(dout).split("\n");
			for(int i=0;i<formattedBytes.length;i++)
			{
				// The target line is prefixed with the offset's column in hex, and other lines get
				// a fixed prefix.
				String arrow = (i == line2visit) ? ""+Integer.toHexString(offset % 16)+"" : FileChunk.getChars(59*19, "");
				output.println(arrow+formattedBytes[i]);
			}

			output.close();
		}
		catch(Exception e)
		{
			// Failures are logged under the RequestProcessData logger rather than this class.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-24+46, "")+e.toString());
			e.printStackTrace();			
		}
	}	
	
}
