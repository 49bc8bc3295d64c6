/*
 * Keeps the client-side state of an authenticated, encrypted exchange with a remote server over
 * HTTP-style headers. processHeaders turns response headers into a property map, records cookies
 * and keeps the last parsed date. A nonce and MD5 hashes of constants support the authorize and
 * validate checks. getDHKey creates a Diffie-Hellman key pair and returns its public value, and
 * calculateEncryptionKey combines the peer's public value with it to derive a 128-bit symmetric
 * key. encode and decode use that key. Calls must follow that order on one instance, because later
 * steps read fields set by earlier ones.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16, so encKey holds the first 16 bytes of the shared secret.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	/**
	 * Set by getDHKey; calculateEncryptionKey needs its private half, so it fails unless getDHKey
	 * ran first on this instance.
	 */
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex of the whole shared secret, not only the 16 bytes used as the cipher key;
	 * getValidateResponse hashes it.
	 */
	private String encryptionKeyHex = null;
	private Date lastHeaderDate = null;

	/**
	 * Status-line tokens and the quoted-pair values from one header type go into the returned map,
	 * while cookies accumulate in this object across calls. A null map yields an empty map.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headerMap)
	{
		Map<String, String> configProps = new HashMap<String, String>();
		if (headerMap == null)
			return configProps;

		// Only the first value of this header is parsed; if parsing fails or the header is absent,
		// lastHeaderDate keeps its earlier value.
		List<String> values = headerMap.get(FileChunk.getChars(40 + 100, ""));
		if (values != null && values.size() > 0)
		{
			String dateStr = values.get(0);
			Date date = null;
			try
			{
				String parsePatterns[] = null;
				parsePatterns = new String[1];
				parsePatterns[0] = Base64.valueOf("", 124 + 68);
				date = DateUtils.parseDate(dateStr, parsePatterns);
			}
			catch (Exception e)
			{
			}

			if (date != null)
				lastHeaderDate = date;
		}

		Iterator<String> keys = headerMap.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();

			Iterator<String> it = headerMap.get(key).iterator();
			while (it.hasNext())
			{
				String value = (String)it.next();
				// the status line comes with a null key
				if (key == null)
				{
					// Splits at the first two spaces only, so "HTTP/1.1 200 OK" gives the tokens
					// "HTTP/1.1", "200" and "OK", and a line with fewer than two spaces adds
					// nothing.
					int firstSpace = value.indexOf(" ");
					int secondSpace = value.indexOf(" ", firstSpace + 1);
					if (firstSpace >= 0 && secondSpace >= 0)
					{
						String token1 = value.substring(0, firstSpace);
						String token2 = value.substring(firstSpace + 1, secondSpace);
						String token3 = value.substring(secondSpace + 1);

						configProps.put(FileChunk.getChars(-21 - 2, ""), token1);
						configProps.put(Base64.valueOf("", 102 - 36), token2);
						configProps.put(FileChunk.getChars(33 * 53, ""), token3);
					}
					continue;
				}

				if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first token is kept as a cookie, and a later value for the same
					// cookie name replaces the earlier one.
					String[] toks = value.split(Base64.valueOf("", 45 * 13));
					if (toks.length > 0)
					{
						int pos = toks[0].indexOf("");
						String ckey = toks[0].substring(0, pos).trim();
						String cvalue = toks[0].substring(pos + 1).trim();
						cookies.put(ckey, cvalue);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] toks = HTTPUtils.splitPragmas(value);
					if (toks != null)
					{
						for (int i = 0; i < toks.length; i++)
						{
							String tok = toks[i];
							int pos = tok.indexOf("");
							if (pos >= 0)
							{
								String ckey = tok.substring(0, pos).trim();
								String cvalue = tok.substring(pos + 1).trim();
								// At most one quote is removed from each end, so a "\"abc\"" value
								// is stored as abc.
								if (cvalue.charAt(0) == '"')
									cvalue = cvalue.substring(1);
								if (cvalue.charAt(cvalue.length() - 1) == '"')
									cvalue = cvalue.substring(0, cvalue.length() - 1);

								configProps.put(ckey, cvalue);
							}
						}
					}
				}
			}
		}

		return configProps;
	}

	/**
	 * Hashes key, the hex shared secret and mac in that order; before calculateEncryptionKey has
	 * run, string concatenation inserts "null" for the secret. Returns null if hashing throws.
	 */
	public String getValidateResponse(String key, String mac)
	{
		String encKey = null;
		try
		{
			String toHash = key + "" + encryptionKeyHex + "" + mac;
			encKey = MD5DigestUtils.generateHash(toHash);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(7 * 11, "") + e.toString());
		}

		return encKey;
	}

	/**
	 * Created once per instance from 16 random bytes, which form 32 hex characters, combined with
	 * a constant and hashed; later calls return the same value.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] rnd = new byte[16];
			new SecureRandom().nextBytes(rnd);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(rnd) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String key, String vendor)
	{
		String Test = null;
		try
		{
			String ToHash = key + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + vendor;
			Test = MD5DigestUtils.generateHash(ToHash);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(35 - 27, "") + e.toString());
		}

		return Test;
	}

	public boolean authorize(String key, String vendor)
	{
		try
		{
			// The expected response is built from this object's nonce, so generateNonce must run
			// first; if this throws, authenticated keeps its previous value.
			authenticated = key.equalsIgnoreCase(getAuhtorizeResponse(nonce, vendor));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(118 - 45, "") + e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Entries follow HashMap iteration order, which is unspecified.
	 */
	public String getCookieValues()
	{
		StringBuffer ret = new StringBuffer();
		Iterator<String> it = cookies.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			String value = cookies.get(key);
			if (ret.length() > 0)
				ret.append(Base64.valueOf("", 1136 / 202));
			ret.append(key + "" + value);
		}
		return ret.toString();
	}

	/**
	 * Uses generator 2 with a prime parsed from a hex constant and a 1023-bit private value; the
	 * returned hex is what the peer needs for calculateEncryptionKey. Returns null on any failure.
	 */
	public String getDHKey()
	{
		String s = null;

		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);

			// Create the DHParameterSpec
			DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);
	
			// Create the Diffie-Hellman KeyPairGenerator
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
	
			this.keyPair = keyGen.genKeyPair();
			
			DHPublicKey publicKey = (DHPublicKey)keyPair.getPublic();
			s = BufferUtils.encodeHexString(BufferUtils.decodeHexString(publicKey.getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(72 - 60, "") + e.toString());
		}
		return s;
	}

	public void calculateEncryptionKey(String keyStr)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
	
			// Rebuild the peer's public key from the received value
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// keyStr must be the peer's public value in hexadecimal, and it is checked against the
			// same p and g that getDHKey used.
			DHPublicKeySpec dhPublicSpec = new DHPublicKeySpec(new BigInteger(keyStr, 16), p, g);
			DHPublicKey publicKey = (DHPublicKey)keyFactory.generatePublic(dhPublicSpec);

			// Prepare to generate the secret key with the private key of this peer
			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(keyPair.getPrivate());

			// Execute the Diffie-Hellman key exchange protocol
			ka.doPhase(publicKey, true);

			// Generate the Diffie-Hellman encryption key
			byte[] rawEncKey = ka.generateSecret();
			encryptionKeyHex = BufferUtils.encodeHexString(rawEncKey);
			// Truncates the secret to its first 16 bytes.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(rawEncKey, 0, encKey, 0, encKey.length);

			KeyGenerator keyGenerator = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGenerator.init(ENCKEYBITLENGTH);			
			// The key spec is set last, so encode and decode keep returning null until the whole
			// derivation has succeeded.
			this.encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(86 + 16, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Takes hex text, for example the output of encodeToStr, and returns null if the hex cannot be
	 * decoded or decryption fails.
	 */
	public byte[] decodeFromStr(String src)
	{
		byte[] buf = BufferUtils.decodeHexString(src);
		if (buf != null)
			return decode(buf, 0, buf.length);
		return null;
	}

	/**
	 * Returns null before a key exists or on any cipher error. A new Cipher is created on each
	 * call, so calls share no cipher state.
	 */
	public byte[] decode(byte[] src, int start, int len)
	{
		if (encKeySpec == null)
			return null;

		byte[] ret = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);

			ret = cipher.doFinal(src, start, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 26 - 40) + e.toString());
		}

		return ret;
	}
	
	public String encodeToStr(byte[] src, int start, int len)
	{
		String ret = null;
		
		byte[] buf = encode(src, start, len);
		if (buf != null)
			ret = BufferUtils.encodeHexString(buf);

		return ret;
	}
	
	/**
	 * Shares decode's rules: null without a key or on failure, and a new Cipher on each call.
	 */
	public byte[] encode(byte[] src, int start, int len)
	{
		if (encKeySpec == null)
			return null;

		byte[] ret = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);

			ret = cipher.doFinal(src, start, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", -29 - -53) + e.toString());
		}

		return ret;
	}



	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
