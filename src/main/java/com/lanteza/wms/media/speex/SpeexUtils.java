package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND      = 0;
	public static final int SPEEX_MODES_WIDEBAND        = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND   = 2;
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND   = 320; // for 16000 sample frequency
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND    = 16000;
	public static final int SPEEX_CHANNELS_MONO         = 1;
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;
	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	public static final int[] INBAND_SKIP_TABLE = {};
	public static final int[] WB_SKIP_TABLE = {};
	public static final int[] NB_SKIP_TABLE = {};

	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	public static int validateFrame(IBitReader br)
	{
		if(br.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		int nbFrames = 0;
		
		while(br.remaining() >= 5)
		{
			int inband_count = 0;
			int in_dtx_frame = 0;
			int tot_inband_size = 0;
			
			// try to peak all of the in band packets
			while (br.remaining() >= 4) 
			{
				int in_band = br.getInt(1);
				
				if(in_band == 0)
					break;
				
				int mode = br.getInt(3);
				
				int inband_size = WB_SKIP_TABLE[mode];
				if(inband_size < 0)
					return VALIDFRAMERESULT_ERROR;
				
				inband_size -= 4; // account for 4 bits we already got
				
				if(br.remaining() < inband_size)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(inband_size);
				
				if(++inband_count > 2)
					return VALIDFRAMERESULT_ERROR;
				
				// -- if there is an additional in-band request, get the next in-band request (dbl-inbands)
				if(br.remaining() < 1 || br.peekInt(1) == 0)	// if 0, no more in-band packets
				{
					if(nbFrames == 0)
						br.skip(1);	// the zero bit starts the narrowband frame read below; else it is left for the next call
					break;
				}
			}
			
			// a frame was already read in this call
			if(nbFrames > 0)
				return VALIDFRAMERESULT_GOODFRAME;	// this is the end
			
			if(br.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;
			
			int sb_mode = br.getInt(4);
			
			if(sb_mode == 15)	// if terminator
			{
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if (sb_mode == 14) //if in-band signal, read the in-band request and advance the size
			{
				if(br.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;
				
				int inband_mode = br.getInt(4); 
				
				int inband_size = INBAND_SKIP_TABLE[inband_mode];
				
				if(br.remaining() < inband_size)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(inband_size);
			}
			else if(sb_mode == 13) 	//if custom in-band, read the size request and advance the size
			{
				if(br.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				
				int inband_size = br.getInt(5) << 3;
				
				if(br.remaining() < inband_size)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(inband_size);
			}
			else if (sb_mode > 8) 	// reserved (un-used) sb mode
			{
		     	return VALIDFRAMERESULT_ERROR;
		 	}
			else    // -- since we know this is a valid sb mode, skip to the next subband
			{
				int mode_bits = NB_SKIP_TABLE[sb_mode]; 
				mode_bits -= 5; // account for the bits we already got

				if(br.remaining() < mode_bits)
					return VALIDFRAMERESULT_ERROR;
				
		    	br.skip(mode_bits);
		    	
		    	nbFrames++;
		    	
		    	if(br.remaining() < 1)
		    		return VALIDFRAMERESULT_GOODFRAME;
		    	
		    	if(br.peekInt(1) == 0)
		    		return VALIDFRAMERESULT_GOODFRAME;
		    	
		 	}	
		}
		
		return VALIDFRAMERESULT_OK;
	}

	public static boolean validatePacket(byte[] pktBuffer, int pktOfs, int pktLen)
	{
		boolean result = true;
		
		try
		{
			IBitReader br = new BitReaderFast(pktBuffer, pktOfs, pktLen);
			int nbFrames = 0;
			int nbPadBytes = 0;
			
			while(br.remaining() >= 43)
			{
				int vfResult = validateFrame(br);
				
				if(vfResult == VALIDFRAMERESULT_ERROR)
					return false;
				
				if(vfResult == VALIDFRAMERESULT_ENDSEQUENCE)
				{
					boolean endOfSequence = true;
					continue;
				}
				
				if(vfResult == VALIDFRAMERESULT_GOODFRAME)
				{
					nbFrames ++;
				}
			}
			
			// There should be no more than 8 bits remaining at the end of the packet
			if(br.remaining() > 8)
			{
				result = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.valueOf("", 12 + 57)+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
