/*
 * Packs and unpacks DVR repeater control messages that carry one of these: a manifest, a batch of
 * manifest entries, entry ranges to remove, stream store state, or a text message. A holder is
 * built with a type constant plus the one payload field that type uses. serialize writes a common
 * body (type byte, timecode, sequence, stream name) and a type-specific length-prefixed payload.
 * It then transforms the body by key when a key is given, and prefixes a four-byte header: a
 * two-byte body length, version byte 1, and an options byte whose low bit marks encryption.
 * deserialize reverses these steps with the same key, while sniffForEncryption reads only the
 * options byte.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	/**
	 * Class passed to the logger factory for every error this class logs.
	 */
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	public final static int REPEATER_START = 1;										// tell DVR repeater to start
	public final static int REPEATER_END = 2;										// tell the DVR repeater to end
	public final static int REPEATER_RESET = 3;										// tell the DVR repeater to reset
	public final static int REPEATER_INITIAL_MANIFEST = 4;							// send initial manifest to repeater
	public final static int REPEATER_ADD_MANIFEST_ENTRIES = 5;					// send chunk entries to repeater
	public final static int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;					// remove chunk entries from repeater data
	public final static int REPEATER_STATE_INFO = 7;								// send DVR state info, event info to repeater
	public final static int REPEATER_INITIAL_MANIFEST_END = 8;						// notify end of initial manifest
	public final static int REPEATER_MSG = 100;										// send generic message to repeater

	public final static String PING_MSG = "";
	
	/**
	 * Written into each serialized body and header object; in this class it is set only by
	 * deserialize, so locally built holders carry 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Payload fields: each type reads or writes at most one of manifest, manifestEntries,
	 * entryRanges, state or repeaterMessage, and the others stay null.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	public DvrRepeaterHolder()
	{
		
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads the options byte at hoffset + 3 without decrypting or checking the length field. It
	 * returns false when hlen is below 4 or the read throws, for example when hoffset + 3 is past
	 * the array end.
	 */
	public static boolean sniffForEncryption(byte[] packet, int hoffset, int hlen)
	{
		boolean isEncrypted = false;

		try
		{
			if (hlen >= 4)
			{
				int offset = 0;
				// skip packet length
				offset += 2;
				
				// skip chunk index file version
				offset += 1;
				
				// Only bit 0 is tested, so an options value of 3 still counts as encrypted.
				int options = packet[hoffset + offset];
				isEncrypted = ((options & 1) == 1);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(34 - -18, "")+e.toString());
			e.printStackTrace();
		}

		return isEncrypted;
	}
	
	/**
	 * Returns an empty holder (type 0, no payload) when hlen is below 4 or the declared length is
	 * too large. It returns null when any later step throws, such as a payload length that exceeds
	 * the remaining bytes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] packet, int hoffset, int hlen, String key)
	{
		DvrRepeaterHolder result = new DvrRepeaterHolder();
		boolean isEncrypted = false;

		try
		{
			if (hlen >= 4)
			{
				int offset = 0;
				
				int packetLen = BufferUtils.byteArrayToInt(packet, hoffset + offset, 2);
				offset += 2;
				
				// The declared length is compared with the bytes left after the two-byte length
				// field, before the version and options bytes are skipped.
				if (packetLen > hlen - offset)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 37 * 39)+packetLen+""+hlen);
					return result;
				}

				int chunkIndexFileVersion = BufferUtils.byteArrayToInt(packet, hoffset + offset, 1); 
				offset += 1;
				
				int options = packet[hoffset + offset];
				isEncrypted = ((options & 1) == 1);
				offset += 1;
				
				byte[] encryptedPacket = new byte[packetLen];
				System.arraycopy(packet, hoffset+offset, encryptedPacket, 0, packetLen);
				// The transform depends only on key, not on the options bit, so the caller must
				// pass the same key that was given to serialize.
				byte [] pconType = decryptWithKey(encryptedPacket, key);
				ByteArrayInputStream bais = new ByteArrayInputStream(pconType);
				DataInputStream dis = new DataInputStream(bais);
				
				// Fields are read in exactly the order serialize writes them; changing either side
				// alone shifts every later field.
				result.repeaterType = dis.readByte();
				result.timecode = dis.readLong();
				result.sequence = dis.readLong();
				result.versionedStreamName = dis.readUTF();
				
				int startIdx = 0;
				
				// START, END, RESET, INITIAL_MANIFEST_END and unknown types carry no payload, so
				// nothing more is read for them.
				switch (result.repeaterType)
				{
					case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
						startIdx = readLength(dis);
						// A zero length, which serialize writes for a null manifest, leaves
						// manifest null.
						if (startIdx > 0)
						{
							byte[] data = new byte[startIdx];
							dis.read(data);
							result.manifest = new DvrInternalManifest();
							result.manifest.deserialize(data);
						}
						break;
					case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
						// This value is an entry count, not a byte length, yet it still passes
						// through readLength. That holds because each entry needs at least a
						// four-byte prefix of its own.
						int size = readLength(dis);
						if (size > 0)
						{
							ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for(int i=0; i<size; i++)
							{
								int len = readLength(dis);
								// Zero-length entries are skipped, so the resulting list can be
								// shorter than the count.
								if (len > 0)
								{
									byte[] data = new byte[len];
									dis.read(data);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(data);
									entries.add(entry);
								}
							}
							// When the count is 0, manifestEntries stays null rather than an empty
							// list.
							result.manifestEntries = entries;
						}
						break;
					case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
						startIdx = readLength(dis);
						if (startIdx > 0)
						{
							byte[] entryRangesBuff = new byte[startIdx];
							dis.read(entryRangesBuff);
							result.entryRanges = new DvrManifestEntryRangeGroup();
							result.entryRanges.deserialize(entryRangesBuff);
						}
						break;
					case DvrRepeaterHolder.REPEATER_STATE_INFO:
						startIdx = readLength(dis);
						if (startIdx > 0)
						{
							byte[] stateData = new byte[startIdx];
							dis.read(stateData);
							result.state = DvrStreamStoreState.deserialize(stateData);
						}
						break;
					case DvrRepeaterHolder.REPEATER_MSG:
						result.repeaterMessage = dis.readUTF();
						break;
				}
				
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(97 - 54, "")
					+ e.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Reads a four-byte length and throws EOFException if it exceeds the bytes left in the
	 * in-memory stream, where available() is exact. Negative values pass, and callers treat
	 * anything at or below 0 as no payload.
	 */
	private static int readLength(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len > dis.available())
			throw new EOFException();
		return len;
	}

	/**
	 * Keyless form: the body is taken as plain bytes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] packet, int hoffset, int hlen)
	{
		return deserialize(packet, hoffset, hlen, null);
	}
	
	/**
	 * Builds a REPEATER_MSG holder with sequence 0 and an empty stream name; PING_MSG can be
	 * passed as msg.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}
	
	/**
	 * Same as the one-argument form, but also sets the sequence that serialize writes.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = sequence;
		return holder;
	}
	
	/**
	 * Appends ADD_MANIFEST_ENTRIES holders with at most 100 entries each, using sessionId as the
	 * sequence. For example, 250 entries yield holders for indexes 0–99, 100–199 and 200–249. Each
	 * holder keeps a subList view of entries, so the source list must not be structurally changed
	 * before those holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sessionId, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;
		
		int len = entries.size();
		final int maxEntryCount = 100;
		for (int startIndex =0; startIndex<len; startIndex+=maxEntryCount)
		{
			int endIndex = Math.min(startIndex+maxEntryCount, len);
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sessionId, versionedStreamName, entries.subList(startIndex, endIndex));
			holders.add(holder);
		}
	}

	
	/**
	 * The result's type is CONTENTTYPE_VIDEO for every known repeater type and the raw
	 * repeaterType for unknown ones. If any write throws, the error is logged and the result is
	 * returned with its header fields unset.
	 */
	public DvrRepeaterHolderSerialized serialize(String key)
	{
		DvrRepeaterHolderSerialized holderSz = new DvrRepeaterHolderSerialized();
		holderSz.timecode = timecode;
		holderSz.type = repeaterType;
		
		try
		{
			// The options bit is derived from the key alone and matches the branch taken in
			// encryptWithKey.
			byte encryptionRequested = (byte)(StringUtils.isEmpty(key) ? 0 : 1);
			
			ByteArrayOutputStream osPacket = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(osPacket);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
						
			switch (repeaterType)
			{
				case DvrRepeaterHolder.REPEATER_START:
				case DvrRepeaterHolder.REPEATER_END:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;
					break;
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;
					
					if (manifest == null)
					{
						// A length of 0 tells deserialize there is no manifest to read.
						dos.writeInt(0);
					}
					else
					{
						byte[] manifestData = manifest.serialize(true);
						int len = manifestData.length;
						dos.writeInt(len);
						dos.write(manifestData);
					}
					break;
				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;
					
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
						// The entry count comes first, then each entry as a four-byte length
						// followed by its bytes, matching the nested loop in deserialize.
						dos.writeInt(manifestEntries.size());
						for (DvrManifestEntry entry : manifestEntries)
						{
							byte[] entryData = entry.serialize();
							dos.writeInt(entryData.length);
							dos.write(entryData);
						}
					}
					break;
				case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;

					if (entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] entryData = entryRanges.serialize();
						dos.writeInt(entryData.length);
						dos.write(entryData);
					}
					break;
				case DvrRepeaterHolder.REPEATER_STATE_INFO:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;

					// The length and bytes are written only when state is non-null.
					if (state != null)
					{
						byte[] entryData = state.serialize();
						dos.writeInt(entryData.length);
						dos.write(entryData);
					}
					break;
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;
					break;
				case DvrRepeaterHolder.REPEATER_MSG:
					holderSz.type = IVHost.CONTENTTYPE_VIDEO;
					// writeUTF limits the encoded message to 65535 bytes.
					dos.writeUTF(repeaterMessage);
					break;
				default:
					break;
				
			}
			
			 // The transformed body is what the header length counts, so the length reflects any
			 // change in size from the transform.
			 byte[] pconType = encryptWithKey(osPacket, key);
			

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dosHeader = new DataOutputStream(os);
			
			// The length field is two bytes, so the body must stay within 65535 bytes for the
			// reader's length check to hold.
			dosHeader.writeShort(pconType.length);
			
			// Chunk index file version
			dosHeader.writeByte(1); 
			
			dosHeader.writeByte(encryptionRequested);
			
			// Write packet data
			dosHeader.write(pconType);
			byte[] header = os.toByteArray();
			int hlen = header.length;
			
			// The header array holds the whole packet, header plus body, starting at offset 0.
			holderSz.header = header;
			holderSz.hoffset = 0;
			holderSz.hlen = hlen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 867)
					+ e.toString());
			e.printStackTrace();
		}
		return holderSz;
	}

	/**
	 * An empty key returns the body bytes unchanged; otherwise
	 * CupertinoEncInfo.repeaterKeyToEncryptionKey produces the sent bytes.
	 */
	private static byte[] encryptWithKey(ByteArrayOutputStream osPacket, String key)
	{
		byte[] packetBuff = null;
		
		if (StringUtils.isEmpty(key))
		{
			return osPacket.toByteArray();
		}
		
		packetBuff = CupertinoEncInfo.repeaterKeyToEncryptionKey(osPacket.toByteArray(), key);
		
		return packetBuff;
	}
	
	/**
	 * Counterpart of encryptWithKey: an empty key passes the bytes through, and any other key goes
	 * through CupertinoEncInfo.encryptionKeyToRepeaterKey.
	 */
	private static byte[] decryptWithKey(byte[] packetBuff, String key)
	{
		byte[] result = null;
		
		if (StringUtils.isEmpty(key))
		{
			result = packetBuff;
		}
		else
		{
			result = CupertinoEncInfo.encryptionKeyToRepeaterKey(packetBuff, key);
		}
		
		return result;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	/**
	 * Maps each type constant to a label, and falls back to the initial default label for any
	 * value not listed, including 0.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeStr = Base64.valueOf("", 50 - 28);

		switch(repeaterType)
		{
		case DvrRepeaterHolder.REPEATER_START:
			repeaterTypeStr = Base64.valueOf("", 124 - 18);
			break;
		case DvrRepeaterHolder.REPEATER_RESET:
			repeaterTypeStr = Base64.valueOf("", 31 * 9);
			break;
		case DvrRepeaterHolder.REPEATER_END:
			repeaterTypeStr = Base64.valueOf("", 1389 / 222);
			break;
		case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
			repeaterTypeStr = FileChunk.getChars(21 - -39, "");
			break;
		case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
			repeaterTypeStr = Base64.valueOf("", 177 / 57);
			break;
		case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
			repeaterTypeStr = FileChunk.getChars(21 * 3, "");
			break;
		case DvrRepeaterHolder.REPEATER_STATE_INFO:
			repeaterTypeStr = FileChunk.getChars(781 / 239, "");
			break;
		case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
			repeaterTypeStr = FileChunk.getChars(-38 - 38, "");
			break;
		case DvrRepeaterHolder.REPEATER_MSG:
			repeaterTypeStr = FileChunk.getChars(25 * 15, "");
			break;
		}

		return repeaterTypeStr;
	}
	
	@Override
	public String toString()
	{
		// The entry count is shown as 0 when manifestEntries is null.
		return String.format(Base64.valueOf("", 512 / 164), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries == null ? 0 : manifestEntries.size()));
	}
}
