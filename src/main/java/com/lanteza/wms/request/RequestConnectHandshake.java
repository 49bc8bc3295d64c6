package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// RTMP handshake: C1/S1 carry an HMAC-SHA256 digest at one of two scheme positions, S2/C2 answer the peer's digest;
// the encrypted form (type 6) adds a Diffie-Hellman key and sets up RC4 both ways
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;
	public static final int KEY_SIZE = 128;

	// protocol digest keys: the player key (first 30 bytes used for C1), the server key (first 36 bytes used for S1)
	private static final byte[] KEY_TAIL = new byte[]{(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79, (byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F,
		(byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3, (byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};
	private static final byte[] PLAYER_KEY = concat(new byte[]{71, 101, 110, 117, 105, 110, 101, 32, 65, 100, 111, 98, 101, 32, 70, 108, 97, 115, 104, 32,
		80, 108, 97, 121, 101, 114, 32, 48, 48, 49}, KEY_TAIL);
	private static final byte[] SERVER_KEY = concat(new byte[]{71, 101, 110, 117, 105, 110, 101, 32, 65, 100, 111, 98, 101, 32, 70, 108, 97, 115, 104, 32,
		77, 101, 100, 105, 97, 32, 83, 101, 114, 118, 101, 114, 32, 48, 48, 49}, KEY_TAIL);
	private static final int PLAYER_KEY_PART = 30;
	private static final int SERVER_KEY_PART = 36;

	// Diffie-Hellman group: the 1024-bit MODP prime, generator 2
	private static final BigInteger DH_PRIME = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

	private static final SecureRandom random = new SecureRandom();

	/**
	 * These run at class load, so every use shares one fixed set of random bytes and digest. They
	 * must stay below random and the keys, since static fields initialise in textual order.
	 */
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(false, new byte[]{(byte)0x80, 0, 7, 2}, PLAYER_KEY, PLAYER_KEY_PART);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(true, new byte[]{(byte)0x80, 0, 7, 2}, PLAYER_KEY, PLAYER_KEY_PART);
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(false, new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_PART);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(true, new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_PART);

	// the transport that offers encrypted handshakes; while none is set they are refused
	public static Object rtmpTransportSecureHandshakeProvider = null;

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * Never throws: any failure is logged and 32 zero bytes are returned, so callers always get
	 * DIGEST_SIZE bytes.
	 */
	private static byte[] hmacSHA256(byte[] data, int offset, int len, byte[] key, int keyLen)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(e.toString());
		}
		return new byte[DIGEST_SIZE];
	}

	/**
	 * Bytes are read unsigned, so the sum is 0..1020.
	 */
	private static int sum4(byte[] b, int pos)
	{
		return (b[pos] & 0xff) + (b[pos + 1] & 0xff) + (b[pos + 2] & 0xff) + (b[pos + 3] & 0xff);
	}

	// position of the digest inside a 1536-byte handshake starting at offset
	private static int getDigestOffset(byte[] b, int offset, int scheme)
	{
		// Scheme 1 gives 776..1503, so the digest ends by byte 1535. Scheme 0 gives 12..739 and
		// ends before 772. For example, a sum of 1000 gives 1000 % 728 + 12 = 284. The result is
		// relative to offset.
		if (scheme == 1)
			return (sum4(b, offset + 772) % 728) + 776;
		return (sum4(b, offset + 8) % 728) + 12;
	}

	// position of the Diffie-Hellman public key inside a 1536-byte handshake starting at offset
	private static int getKeyOffset(byte[] b, int offset, int scheme)
	{
		// Scheme 1 gives 8..639, so the 128-byte key ends by 767. Scheme 0 gives 772..1403 and
		// ends by 1531. The result is relative to offset.
		if (scheme == 1)
			return (sum4(b, offset + 768) % 632) + 8;
		return (sum4(b, offset + 1532) % 632) + 772;
	}

	// digest over the handshake without the 32 digest bytes
	private static byte[] calculateDigest(byte[] b, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// The message is 1504 bytes. The two copies need digestOffset + 32 <= 1536, which
		// getDigestOffset guarantees.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(b, offset, message, 0, digestOffset);
		System.arraycopy(b, offset + digestOffset + DIGEST_SIZE, message, digestOffset, HANDSHAKE_SIZE - digestOffset - DIGEST_SIZE);
		return hmacSHA256(message, 0, message.length, key, keyLen);
	}

	private static boolean verifyDigest(byte[] b, int offset, int scheme, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(b, offset, scheme);
		byte[] digest = calculateDigest(b, offset, digestOffset, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != b[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	/**
	 * Always works on the array from index 0. It must run after every other byte is final, because
	 * the digest covers them all.
	 */
	private static void writeDigest(byte[] b, int scheme, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(b, 0, scheme);
		byte[] digest = calculateDigest(b, 0, digestOffset, key, keyLen);
		System.arraycopy(digest, 0, b, digestOffset, DIGEST_SIZE);
	}

	// a C1/S1 with the digest at scheme 0; the WOWZ form carries the offer marker in the time field
	private static byte[] createHandshake(boolean wowz, byte[] version, byte[] key, int keyLen)
	{
		byte[] b = new byte[HANDSHAKE_SIZE];
		random.nextBytes(b);
		b[0] = 0;
		b[1] = 0;
		b[2] = 0;
		b[3] = 0;
		if (wowz)
		{
			b[0] = 'W';
			b[1] = 'Z';
			b[2] = 0;
			b[3] = 1;
		}
		System.arraycopy(version, 0, b, 4, 4);
		// Written last because the digest covers the time and version bytes set above.
		writeDigest(b, 0, key, keyLen);
		return b;
	}

	// answer to a peer's C1/S1: random bytes closed by a digest keyed by the peer's digest
	private static byte[] createResponse(byte[] b, int offset, int scheme, byte[] key)
	{
		// The response key is an HMAC of the peer's 32 digest bytes under the whole key
		// (key.length), not the partial length used for C1/S1.
		int digestOffset = getDigestOffset(b, offset, scheme);
		byte[] responseKey = hmacSHA256(b, offset + digestOffset, DIGEST_SIZE, key, key.length);
		byte[] response = new byte[HANDSHAKE_SIZE];
		random.nextBytes(response);
		byte[] digest = hmacSHA256(response, 0, HANDSHAKE_SIZE - DIGEST_SIZE, responseKey, responseKey.length);
		// The digest covers bytes 0..1503 and fills the last 32 bytes.
		System.arraycopy(digest, 0, response, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	/**
	 * Needs 1536 bytes available from offset.
	 */
	private static byte[] echo(byte[] b, int offset)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		System.arraycopy(b, offset, ret, 0, HANDSHAKE_SIZE);
		return ret;
	}

	// S0: the encrypted type is answered as such, anything else as plain RTMP
	public static byte getServerHandshakeType(byte clientType)
	{
		return clientType == 0x06 ? (byte)0x06 : (byte)0x03;
	}

	// the scheme whose digest validates the client's C1, -1 if none does
	public static int getClientHandshakeLocation(byte[] b, int offset)
	{
		// Scheme 0 is tried first, so if both validate, 0 is returned.
		if (verifyDigest(b, offset, 0, PLAYER_KEY, PLAYER_KEY_PART))
			return 0;
		if (verifyDigest(b, offset, 1, PLAYER_KEY, PLAYER_KEY_PART))
			return 1;
		return -1;
	}

	// S2 for the client's C1
	public static byte[] generateServerHandshake(byte[] b, int offset, int scheme, boolean isSecure)
	{
		// With no validating scheme (-1), the C1 is sent back unchanged.
		if (scheme < 0)
			return echo(b, offset);
		return createResponse(b, offset, scheme, SERVER_KEY);
	}

	// S1 of the encrypted handshake: the server's public key and digest; sets up the client's RC4 in and out
	public static byte[] generateServerHandshake(Client client, byte[] b, int offset, int scheme, boolean isSecure)
	{
		// -1 falls back to the scheme 0 positions.
		if (scheme < 0)
			scheme = 0;

		byte[] s1 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s1);
		s1[0] = 0;
		s1[1] = 0;
		s1[2] = 0;
		s1[3] = 0;
		// Same version bytes as clientHandshakeRTMPFMS3.
		s1[4] = 3;
		s1[5] = 5;
		s1[6] = 1;
		s1[7] = 1;

		BigInteger privateKey = new BigInteger(1024, random);
		byte[] serverPublic = toKeyBytes(DH_GENERATOR.modPow(privateKey, DH_PRIME));
		// The key goes in before writeDigest because the digest covers the key bytes.
		System.arraycopy(serverPublic, 0, s1, getKeyOffset(s1, 0, scheme), KEY_SIZE);
		writeDigest(s1, scheme, SERVER_KEY, SERVER_KEY_PART);

		if (isSecure)
		{
			byte[] clientPublic = new byte[KEY_SIZE];
			// The client's key is read at the same scheme position in its C1.
			System.arraycopy(b, offset + getKeyOffset(b, offset, scheme), clientPublic, 0, KEY_SIZE);
			byte[] secret = toKeyBytes(new BigInteger(1, clientPublic).modPow(privateKey, DH_PRIME));

			RC4 rc4In = new RC4();
			// Only the first 16 of the 32 HMAC bytes key each RC4. The in key is derived over the
			// server's public key and the out key over the client's.
			byte[] keyIn = hmacSHA256(serverPublic, 0, KEY_SIZE, secret, secret.length);
			rc4In.setKey(keyIn, 0, 16);
			RC4 rc4Out = new RC4();
			byte[] keyOut = hmacSHA256(clientPublic, 0, KEY_SIZE, secret, secret.length);
			rc4Out.setKey(keyOut, 0, 16);

			// both sides move their key streams past the handshake length
			byte[] skip = new byte[HANDSHAKE_SIZE];
			// Encrypting 1536 bytes discards that much key stream; the changed contents of skip
			// are never read.
			rc4In.encrypt(skip, 0, skip.length);
			rc4Out.encrypt(skip, 0, skip.length);

			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
		}
		return s1;
	}

	/**
	 * Fits the value into 128 big-endian bytes. For a 1024-bit value, toByteArray can return 129
	 * bytes with a leading sign byte, which is dropped. A 127-byte value gets one zero byte in
	 * front.
	 */
	private static byte[] toKeyBytes(BigInteger value)
	{
		byte[] raw = value.toByteArray();
		byte[] ret = new byte[KEY_SIZE];
		if (raw.length >= KEY_SIZE)
			System.arraycopy(raw, raw.length - KEY_SIZE, ret, 0, KEY_SIZE);
		else
			System.arraycopy(raw, 0, ret, KEY_SIZE - raw.length, raw.length);
		return ret;
	}

	// C2 for the server's S1 (serverHandshake holds S0 S1 S2 from offset-1)
	public static byte[] generateClientHandshake(byte[] serverHandshake, int offset)
	{
		// A zero first version byte means the plain handshake, answered by echoing S1.
		if (serverHandshake[offset + 4] == 0)
			return echo(serverHandshake, offset);
		for (int scheme = 0; scheme < 2; scheme++)
		{
			if (verifyDigest(serverHandshake, offset, scheme, SERVER_KEY, SERVER_KEY_PART))
				return createResponse(serverHandshake, offset, scheme, PLAYER_KEY);
		}
		// No scheme validated, so S1 is echoed.
		return echo(serverHandshake, offset);
	}

	// C2 when the server took the WOWZ offer: the S1 is echoed
	public static byte[] generateWOWZClientHandshake(byte[] serverHandshake, int offset)
	{
		return echo(serverHandshake, offset);
	}
}
