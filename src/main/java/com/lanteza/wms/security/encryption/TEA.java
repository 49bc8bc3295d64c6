/*
 * Encrypts a string with a block cipher shaped like XXTEA (Corrected Block TEA) and returns the
 * result as lowercase hex, and turns that hex back into text. Text and key are converted to bytes
 * and packed little-endian into 32-bit words. Encryption mixes all n words in place for 6 + 52/n
 * rounds and then unpacks them. Decryption runs the same mix backwards, starting from the final
 * round sum. The key is cut to 16 characters and its words are zero-filled to four, so both calls
 * must get the same key string.
 */
package com.lanteza.wms.security.encryption;

import java.util.Arrays;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TEA
{
    public static String encrypt(String plainText, String key)
    {
        int v[] = bytesToInts(stringToBytes(plainText)); 
        int k[] = bytesToInts(stringToBytes(key.length() > 16 ? key.substring(0, 16) : key));
        int k2[]=new int[4];
        // Key words past the fourth are ignored, and a key shorter than 16 bytes leaves the
        // remaining words at zero.
        for(int i=0;i<k2.length;i++)
        {
        	if (i<k.length)
        		k2[i]=k[i];
        	else
        		k2[i]=0;
        }
        
        int n=v.length;

		if (n==0) return "";
		// a single longword is padded with a zero longword
		if (n==1) { v=Arrays.copyOf(v, 2); n++; }

        /* v is n longwords (n>1) */
        int z=v[n-1];
        int y;
        final int l=v[0];

		final int DELTA=0x9e3779b9;
		int sum=0, e;
		// Round count: n=2 gives 6+26=32 rounds and n=4 gives 6+13=19; decrypt derives the same
		// count from the word count of its input.
		int p, q=(int)Math.floor(6+52/(double)n);
		
		while ((q--)>0)
		{
			sum += DELTA;
			// e takes bits 2 and 3 of the running sum; XORed with the low two bits of p, it picks
			// the key word for each step.
			e = (sum >>> 2) & 3;
			for (p=0; p<n-1; p++)
			{
				y = v[p+1];
				int t1=(z >>> 5) ^ (y << 2);
				int t2=(z << 4) ^ (y >>> 3);
				int t3=(sum ^ y) + (k2[p & 3 ^ e] ^ z);
				int t4=t1+t2;
				int t5=t4 ^ t3;
				// Each word gains a mix of its left neighbour z, already updated this round, and
				// its right neighbour y, not yet updated; z carries the new value to the next
				// step.
				z = v[p] += t5;
			}
	        y = v[0];
	        // The last word wraps around, using the freshly updated v[0] as its right neighbour.
	        // Because + binds tighter than ^, this is the same (t1+t2)^t3 mix as the loop, with p
	        // at n-1.
	        z = v[n-1] += ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k2[p & 3 ^ e] ^ z);
		}
		
		return bytesToHex(intsToBytes(v));
    }

    public static String decrypt(String encryptedHex, String key)
    {
        int v[] = bytesToInts(hexToBytes(encryptedHex));
        int k[] = bytesToInts(stringToBytes(key.length() > 16 ? key.substring(0, 16) : key));
        int k2[]=new int[4];
        for(int i=0;i<k2.length;i++)
        {
        	if (i<k.length)
        		k2[i]=k[i];
        	else
        		k2[i]=0;
        }
        
        int n=v.length;

		if (n==0) return "";

        int z=v[n-1];
        int y=v[0];
        int sum=0, e;

        final int DELTA=0x9e3779b9;
		int p, q=(int)Math.floor(6+52/(double)n);

		// int overflow wraps, so q*DELTA equals the sum encryption reached after q additions; each
		// round undoes the words from last to first and then subtracts DELTA.
		sum=q*DELTA;
		while ((q--)>0)
		{
			e = (sum >>> 2) & 3;
			for (p=n; p-->1;)
			{
				z = v[p-1];
				v[p] -= ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k2[p & 3 ^ e] ^ z);
				y = v[p];
			}
	        z = v[n-1];
	        y = v[0] -= ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k2[p & 3 ^ e] ^ z);
	        sum-=DELTA;
		}
		
        return bytesToString(intsToBytes(v));
    }
	
	private static int[] bytesToInts(byte[] bytes)
	{
	    // Four bytes go into each word, low byte first, and the missing high bytes of a short last
	    // word are zero: {1,2,3,4,5} becomes 0x04030201 and 0x00000005.
	    int ints[] = new int[(int)Math.ceil(bytes.length/4.0)];
	    for(int j=0;j<ints.length;j++)
	    {
	        ints[j]=0;
	        if (((j<<2)+3)<bytes.length) ints[j]|=((int)bytes[(j<<2)+3]&0xff);
	        ints[j]<<=8;
	        if (((j<<2)+2)<bytes.length) ints[j]|=((int)bytes[(j<<2)+2]&0xff);
	        ints[j]<<=8;
	        if (((j<<2)+1)<bytes.length) ints[j]|=((int)bytes[(j<<2)+1]&0xff);
	        ints[j]<<=8;
	        ints[j]|=((int)bytes[j<<2]&0xff);
	    }
	    return ints;
	}

	private static byte[] intsToBytes(int[] ints)
	{
		// Always writes four bytes per word, so padding added on the way in comes back out as zero
		// bytes.
		byte[] bytes = new byte[ints.length<<2];
	    for(int j=0;j<ints.length;j++)
	    {
	        bytes[(j<<2)+0]=(byte)(ints[j] & 0xFF);
	        bytes[(j<<2)+1]=(byte)((ints[j] >> 8) & 0xFF);
	        bytes[(j<<2)+2]=(byte)((ints[j] >> 16) & 0xFF);
	        bytes[(j<<2)+3]=(byte)((ints[j] >> 24) & 0xFF);
	    }
	    return bytes;
	}

	private static String bytesToHex(byte[] bytes)
	{
		String hex = "";
	    for(int j=0;j<bytes.length;j++)
	    {
	    	// The 0xFF mask stops negative bytes from giving sign-extended hex; a single digit
	    	// gets a leading zero so each byte takes two characters.
	    	String tmp=Integer.toHexString(bytes[j]&0xFF);
	    	if (tmp.length()<2)tmp="0"+tmp;
	    	hex+=tmp;
	    }
	    return hex;
	}

	private static byte[] hexToBytes(String hex)
	{
		// An odd final character is ignored, and a non-hex pair makes parseInt throw
		// NumberFormatException.
		byte[] bytes=new byte[hex.length()/2];
	    for(int j=0;j<(hex.length()/2);j++)
	    	bytes[j]=(byte)(Integer.parseInt(hex.substring(j<<1, (j<<1)+2), 16)&0xff);
	    return bytes;
	}

	private static String bytesToString(byte[] bytes)
    {
    	String result = null;
    	// Returns null if decoding throws. trim removes characters up to U+0020 at both ends,
    	// which drops zero padding decoded as U+0000 but also the plaintext's own leading or
    	// trailing whitespace.
    	try
    	{
    		result = new String(bytes, FileChunk.getChars(503/143,""));
        	result = result.trim();
    	}
    	catch(Exception e)
    	{}    	
    	return result;
    }
	
	private static byte[] stringToBytes(String text)
    {
    	byte[] result = null;
    	try
    	{
    		// Returns null if getBytes throws.
    		result = text.getBytes(Base64.valueOf("",37 - -19)); 
    	}
    	catch(Exception e)
    	{}    	
    	return result;
    }
}
