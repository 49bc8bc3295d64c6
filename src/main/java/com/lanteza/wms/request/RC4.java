/*
 * setKey runs the key schedule and resets x and y. Each encrypt call then advances that state byte
 * by byte, so consecutive calls continue one keystream and must come after setKey.
 */
package com.lanteza.wms.request;

// RC4 stream cipher: encrypting and decrypting are the same operation, done in place
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats cyclically over len bytes; a len of zero throws ArithmeticException.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		for (int n = 0; n < len; n++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			buffer[offset + n] ^= (byte)state[(state[x] + state[y]) & 0xff];
		}
	}
}
