package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * <p>User space PlayReady cryptography helper class.</p>
 *
 */
public class PlayReadyEncryptor
{
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
		
	private SecretKeySpec key = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;;

	private long ivCounter = 0L;
	private int blockCounter = 0;

	private byte[] iv = null;
	
	private int algorithmId = 1;

	private int blockSize = 16;		// AES block size = 16 bytes

	private byte[] counterBlock = new byte[blockSize];			// 16 bytes
	private byte[] keyStream = new byte[blockSize];				// 16 bytes
	private int streamOffset = 0;
	
	/**
	 * Public class constructor
	 */
	public PlayReadyEncryptor()
	{
	}
	
	private final void addSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.valueOf("", 23*37) + e.toString());
			}

			initProvider = false;
		}
	}
	
	/**
	 * Init decrypt
	 * 
	 * @param keyInfo the PlayReady key information used to encrypt this stream
	 *
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		addSecurityProvider();

		byte[] contentKey = keyInfo.getContentKey();
		key = new SecretKeySpec(contentKey, FileChunk.getChars(11+62,""));

		try
		{
			switch (algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(FileChunk.getChars(117+60,""),"");
					cipher.init(Cipher.ENCRYPT_MODE, key);
					break;
				case 2:
					cipher = Cipher.getInstance(FileChunk.getChars(431/66,""),"");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(17*9,"") + algorithmId);
					break;
			}
			 			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.valueOf("", 43+14) + e.toString());
		}	
	}
		
	/**
	 * Init encrypt or decrypt
	 * 
	 * @param keyInfo the PlayReady key information used to encrypt this stream
	 *
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		addSecurityProvider();
	
		SecureRandom random = new SecureRandom();
		byte[] randomData = new byte[8];				
		
		random.nextBytes(randomData);
		
		ivCounter = BufferUtils.byteArrayToLong(randomData);
						
		byte[] contentKey = keyInfo.getContentKey();
		
		key = new SecretKeySpec(contentKey, FileChunk.getChars(35-17,"SVG"));

		try
		{
			switch (algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(Base64.valueOf("", 28-4),"");
					cipher.init(Cipher.ENCRYPT_MODE, key);
					break;
				case 2:
					cipher = Cipher.getInstance(FileChunk.getChars(41+158,""),"");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(109+4,"") + algorithmId);
					break;
			}			 			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(421/131,"") + e.toString());
		}	
	}
		
	private final byte[] longToIv(long ivCounter)
	{
		byte[] iv = null;

		switch (algorithmId)
		{
			case 1:
			{
				iv = new byte[CTR_IVSIZESMALL];
				
				BufferUtils.longToByteArray(ivCounter, iv, 0, CTR_IVSIZESMALL);
				break;
			}
			case 2:
			{
				iv = new byte[CTR_IVSIZELARGE];
								
				BufferUtils.longToByteArray(ivCounter, iv, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(ivCounter, iv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
			}
		}
		
		return iv;			
	}
	
	/**
	 * Initialize packetizers at the beginning of a packet
	 *
	 * @return the current iv
	 */
	public byte[] startEncrypt()
	{
		iv = longToIv(ivCounter);
		
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		
		ivCounter++;
		blockCounter = 0;
		streamOffset = 0;

		return iv;
	}

	public byte[] startEncrypt(byte iv[])
	{
		this.iv = iv;

		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		
		blockCounter = 0;
		streamOffset = 0;

		return iv;
	}

	public void startDecrypt(byte iv[])
	{
		this.iv = iv;

		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		
		blockCounter = 0;
	}
		
	/**
	 * Turn off any encryption
	 */
	public void stopEncrypt()
	{
	}
	
	/**
	 * Turn off any decryption
	 */
	public void stopDecrypt()
	{		
	}
	
	// expects byte[] to be a multiple of blocksize (16 bytes)
	private final byte[] encryptCbc(byte[] data, int offset, int len)
	{
		byte[] encryptedBytes = new byte[len];
		System.arraycopy(data, offset, encryptedBytes, 0, encryptedBytes.length);

		try 
		{
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			
			len = len - (len % 16);
			cipher.doFinal(data, offset, len, encryptedBytes, 0);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(-33-33,"") + e.toString());
		}
		
		return encryptedBytes;
	}
	
	// expects byte[] to be a multiple of blocksize (16 bytes)
	private final void decryptCbc(byte[] data, int offset, int len)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

			len = len - (len % 16);	// decrypt only block aligned bytes
			cipher.doFinal(data, offset, len, data, offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(988/212,"") + e.toString());
		}
	}
	
	/** 
	 * Encrypt data by chunks, returns a new byte[] containing the encrypted data
	 * 
	 * @param data - byte[] input data
	 * @param offset - input byte[] offset
	 * @param len - length of data to encrypt
	 * 
	 * @return a byte[] encrypted data
	 * 
	 */
	public byte[] encryptChunkCTRChunk(byte[] data, int offset, int len)
	{
		return encryptChunkCTRChunk(data, offset, len, new byte[len], 0);
	}

	/**
	 * Encrypt data by chunks, data is written to byte[] specified by buffer, buffOffset
	 * 
	 * @param data - byte[] input data
	 * @param offset - input byte[] offset
	 * @param len - length of data to encrypt
	 * @param buffer - a byte[] with data.length bytes set aside for storage (can be same as data)
	 * @param buffOffset - an offset into buffer
	 * 
	 * @return a byte[] of encrypted data
	 * 
	 */
	public byte[] encryptChunkCTRChunk(byte[] data, int offset, int len, byte[] buffer, int buffOffset)
	{
		try
		{
			int b = buffOffset;
			int o = offset;

			for (int i=0; i<len; i++)
			{
				if (streamOffset % blockSize == 0)	
				{
					// left pad the 4-byte block counter into the counter block with zeros
					// this essentially limits the maximum number of AES blocks the packetizer can use
					counterBlock[12] = (byte)(((blockCounter>>24) & 0xff));
					counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
					counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
					counterBlock[15] = (byte)(((blockCounter) & 0xff));

					cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
											
					// increment block counter for the next call
					blockCounter++;
				}

				// XOR the key stream with plain text to create the equivalent cipher text
				buffer[b++] = (byte)(keyStream[streamOffset % blockSize] ^ data[o++]);
				streamOffset++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(43-49,"") + e.toString());
			e.printStackTrace();
		}
		
		return buffer;
	}	
	
	private final byte[] encryptCtr(byte[] data, int offset, int len)
	{
		byte[] encryptedBytes = new byte[len];
		
		try
		{
			// left pad the 4-byte block counter into the counter block with zeros
			// this essentially limits the maximum number of AES blocks the packetizer can use
			counterBlock[12] = (byte)(((blockCounter>>24) & 0xff));
			counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
			counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
			counterBlock[15] = (byte)(((blockCounter) & 0xff));
					
			int n = 0;
			int o = offset;
			
			do
			{
				// check if last block is > block size
				int blocksize = this.blockSize;
				
				if (n + blocksize > len)
					blocksize = len - n;
				
				cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
											
				// XOR the key stream with plain text to create the equivalent cipher text
				for (int b = 0; b < blocksize; b++)
					encryptedBytes[n + b] = (byte)(keyStream[b] ^ data[o + b]);
				
				// increment block counter for the next call
				blockCounter++;

				// left pad the 4-byte block counter into the counter block with zeros
				// this essentially limits the maximum number of AES blocks the packetizer can use
				counterBlock[12] = (byte)(((blockCounter>>24) & 0xff));
				counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
				counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
				counterBlock[15] = (byte)(((blockCounter) & 0xff));

				n += blocksize;
				o += blocksize;
			}
			while (n < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.valueOf("", 41 - -41) + e.toString());
			e.printStackTrace();
		}
		
		return encryptedBytes;
	}
		
	private final void encryptCtrInPlace(byte[] data, int offset, int len)
	{
		try
		{
			// left pad the 4-byte block counter into the counter block with zeros
			// this essentially limits the maximum number of AES blocks the packetizer can use
			counterBlock[12] = (byte)(((blockCounter>>24) & 0xff));
			counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
			counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
			counterBlock[15] = (byte)(((blockCounter) & 0xff));
					
			int n = 0;
			int o = offset;
			
			do
			{
				// check if last block is > block size
				int blocksize = this.blockSize;
				
				if (n + blocksize > len)
					blocksize = len - n;
				
				cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
											
				// XOR the key stream with plain text to create the equivalent cipher text
				for (int b = 0; b < blocksize; b++)
					data[o + b] = (byte)(keyStream[b] ^ data[o + b]);
				
				// increment block counter for the next call
				blockCounter++;

				// left pad the 4-byte block counter into the counter block with zeros
				// this essentially limits the maximum number of AES blocks the packetizer can use
				counterBlock[12] = (byte)(((blockCounter>>24) & 0xff));
				counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
				counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
				counterBlock[15] = (byte)(((blockCounter) & 0xff));

				n += blocksize;
				o += blocksize;
			}
			while (n < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(78+113,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	private final void decryptSubSamples(byte[] data, int offset, int len, PlayReadySubSampleInfo[] subSampleInfo)
	{
		try
		{
			// only the low three bytes of the block counter are written
			counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
			counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
			counterBlock[15] = (byte)(((blockCounter) & 0xff));

			int si = 0;						
			
			// NOTE: the leading clear bytes of the first sub-sample are not encrypted, so skip them
			int n = subSampleInfo[si].bytesClear;
			int b = 0;

			do
			{
				// check if last block is > block size
				int blocksize = this.blockSize;
				
				if (n + blocksize > len)
					blocksize = len - n;
				
				cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
											
				// XOR the key stream with plain text to create the equivalent cipher text
				for (int finc = 0; finc < blocksize; finc++)
				{
					// here we need to keep track of how much we've decrypted
					data[offset + n + finc] = (byte)(keyStream[finc] ^ data[offset + n + finc]);
					b++;

					// move on to the next sub-sample once its encrypted bytes are done
					if (b >= subSampleInfo[si].bytesEncrypted)
					{
						si++;
						if (si >= subSampleInfo.length)
							break;
						b = 0;
						n += subSampleInfo[si].bytesClear;
					}
				}
				
				// increment block counter for the next call
				blockCounter++;

				// only the low three bytes of the block counter are written
				counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
				counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
				counterBlock[15] = (byte)(((blockCounter) & 0xff));

				n += blocksize;
			}
			while (si < subSampleInfo.length && n < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.valueOf("", -24+67) + e.toString());
			e.printStackTrace();
		}
	}
	
	private final void decryptCtr(byte[] data, int offset, int len)
	{
		try
		{
			// only the low three bytes of the block counter are written
			counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
			counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
			counterBlock[15] = (byte)(((blockCounter) & 0xff));

			int n = 0;

			do
			{
				// check if last block is > block size
				int blocksize = this.blockSize;
				
				if (n + blocksize > len)
					blocksize = len - n;
				
				cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
											
				// XOR the key stream with plain text to create the equivalent cipher text
				for (int b = 0; b < blocksize; b++)
					data[offset + n + b] = (byte)(keyStream[b] ^ data[offset + n + b]);
				
				// increment block counter for the next call
				blockCounter++;

				// only the low three bytes of the block counter are written
				counterBlock[13] = (byte)(((blockCounter>>16) & 0xff));
				counterBlock[14] = (byte)(((blockCounter>>8) & 0xff));
				counterBlock[15] = (byte)(((blockCounter) & 0xff));

				n += blocksize;
			}
			while (n < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(1205/206,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Encrypt a chunk of data
	 * 
	 * @param data the input data array
	 * @param offset the offset to start in the data array
	 * @param len the number of bytes to handle
	 * 
	 * @return the encrypted chunk of data
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len)
	{
		switch (algorithmId)
		{
			case 1:
				return encryptCtr(data, offset, len);
			case 2:
				return encryptCbc(data, offset, len);
		}
		
		return null;
	}

	/**
	 * Encrypt a chunk of data in place
	 * 
	 * @param data the input data array
	 * @param offset the offset to start in the data array
	 * @param len the number of bytes to handle
	 */
	public void encryptChunkInPlace(byte[] data, int offset, int len)
	{
		switch (algorithmId)
		{
			case 1:
				encryptCtrInPlace(data, offset, len);
				break;
			case 2:
			{
				byte[] encryptedBytes = encryptCbc(data, offset, len);
				if (encryptedBytes != null)
					System.arraycopy(encryptedBytes, 0, data, offset, encryptedBytes.length);
				break;
				
			}
		}
	}

	/**
	 * Decrypt a chunk of data in place
	 * 
	 * @param data the input/output data array
	 * @param offset the offset to start in the data array
	 * @param len the number of bytes to handle
	 */
	public void decryptChunk(byte[] data, int offset, int len)
	{
		switch (algorithmId)
		{
			case 1:
				decryptCtr(data, offset, len);
				break;
			case 2:
				decryptCbc(data, offset, len);
				break;
		}
		
	}
	
	/**
	 * Decrypt a chunk of data in place given sub-sample information
	 * 
	 * @param data the input/output data array
	 * @param offset the offset to start in the data array
	 * @param len the number of bytes to handle
	 * @param subSampleInfo the sub-sample information
	 */
	public void decryptChunk(byte[] data, int offset, int len, PlayReadySubSampleInfo[] subSampleInfo)
	{
		switch (algorithmId)
		{
			case 1:
				if (subSampleInfo == null)
					decryptCtr(data, offset, len);
				else
					decryptSubSamples(data, offset, len, subSampleInfo);
				break;
			case 2:
				decryptCbc(data, offset, len);
				break;
		}				
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return this.keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}
		
	/**
	 * Get the current encryption/decryption cipher block size
	 * 
	 * @return the block size for encryption/decryption
	 */
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * Set the current encryption/decryption cipher block size.
	 * 
	 * @param blockSize the new block size
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
