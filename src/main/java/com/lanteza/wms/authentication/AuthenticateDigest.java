/*
 * Authenticates RTSP and HTTP requests with Digest-style credentials, configured like the Basic
 * variant from the realm, provider name and password-file properties. Each authenticate call
 * splits the credentials header into key=value tokens and fetches the stored password through a
 * named provider or the shared password-file cache. It then recomputes the expected response with
 * MD5DigestUtils and compares it to the client's. For RTSP the instance keeps a single nonce,
 * replaced by every new challenge, and a success flag that lets later calls pass unchecked. For
 * HTTP each challenge registers its nonce in sessionsByNonce, and a request is accepted only if it
 * presents a registered nonce. run, submitted through scheduleTrim, removes entries idle longer
 * than HTTPPROVIDERTIMEOUT.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * 1000 * 60 * 10 = 600,000 ms (10 minutes). An HTTP nonce untouched for longer than this is
	 * removed by the next trim.
	 */
	public static final int		HTTPPROVIDERTIMEOUT					= 1000 * 60 * 10;
	/**
	 * Minimum gap, 5000 ms, between two trim runs submitted by scheduleTrim.
	 */
	public static final int		TRIMTIME							= 5000;
	public static final String	NOUNCEKEY							= "";

	private AuthenticationItem	authItem							= null;
	private boolean				authenticated						= false;
	private String				realm								= null;
	private File				passwordFile						= null;
	/**
	 * Last nonce issued by buildChallenge for RTSP. An RTSP response is checked only against this
	 * value, so issuing a new challenge invalidates the previous nonce.
	 */
	private String				nonce								= null;
	/**
	 * Shared between request threads and run(); every read and write of the map is done while
	 * synchronized on it.
	 */
	private Map<String, HTTPProviderSessions> sessionsByNonce = new HashMap<String, AuthenticateDigest.HTTPProviderSessions>();
	/**
	 * -1 means no trim time has been recorded yet; the first scheduleTrim call only records one.
	 */
	private long lastTrimTime = -1;
	private String providerName = null;

	public AuthenticateDigest()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		realm = this.authItem.getProperties().getPropertyStr(Base64.valueOf("", 57 * 3), realm);

		providerName = this.authItem.getProperties().getPropertyStr(Base64.valueOf("", 77 + 59), providerName);

		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.valueOf("", 103 + 86), null);
		passwordFileStr = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 34 + 15), passwordFileStr);
		
		if (passwordFileStr != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(FileChunk.getChars(611 / 174, ""), vhost.getName());
			vars.put(FileChunk.getChars(-8 - -25, ""), vhost.getHomePath());
			vars.put(Base64.valueOf("", -42 - -39), appInstance.getApplication().getName());
			vars.put(FileChunk.getChars(43 * 29, ""), appInstance.getName());
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, vars);
			passwordFile = new File(passwordFileStr);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(63 * 63, ""), realm);

		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.valueOf("", 990 / 229), null);
		if (passwordFileStr != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.getChars(49 + 69, ""), vhost.getName());
			vars.put(Base64.valueOf("", 22 + 26), vhost.getHomePath());
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, vars);
			passwordFile = new File(passwordFileStr);
		}
	}

	/**
	 * Besides building the header value, this overwrites the nonce field with an MD5 hash of the
	 * client IP, the current time in ms and a constant suffix.
	 */
	private final String buildChallenge(String ipAddress)
	{
		String value = FileChunk.getChars(28 + 106, "");
		String detail = "";
		if (realm != null)
		{
			if (detail.length() > 0)
				detail += Base64.valueOf("", 22 - -34);
			detail += FileChunk.getChars(-16 - 61, "") + realm + "";
		}

		if (detail.length() > 0)
			detail += Base64.valueOf("", 31 * 37);

		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.valueOf("", 12 + 54));

		detail += Base64.valueOf("", 11 * 47) + nonce + "";

		value += detail;

		return value;
	}

	/**
	 * Strips the surrounding quotes only when the value starts with a double quote; other values
	 * are returned as is.
	 */
	private final String parseValue(String value)
	{
		return unquote(value, false);
	}

	/**
	 * Drops the first and last characters when the value starts with '"' or trim is true. Values
	 * of length two or less become empty. Example: "\"ab\"" (length 4) becomes substring(1, 3) =
	 * "ab", and with trim true, "ab" (length 2) becomes "".
	 */
	private final String unquote(String value, boolean trim)
	{
		if (value.length() > 0 && value.charAt(0) == '"' || trim)
		{
			// remove front and last quotes
			if (value.length() > 2)
				value = value.substring(1, value.length() - 1);
			else
				value = new String();
		}
		return value;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages respMsgs)
	{
		// After one successful RTSP check, this instance accepts every later RTSP call without
		// parsing headers.
		if (authenticated)
		{
			return true;
		}

		boolean authOk = false;

		String authheader = FileChunk.getChars(59 - 44, "");

		String challengeLine = req.getHeader(authheader);
		if (challengeLine != null)
		{
			challengeLine = challengeLine.trim();
			// When the lowercased header starts with the scheme prefix, its first seven characters
			// are dropped before splitting into tokens.
			if (challengeLine.toLowerCase().startsWith(FileChunk.getChars(513 / 94, "")))
			{
				challengeLine = challengeLine.substring(7);
			}

			String[] pragmas = HTTPUtils.splitPragmas(challengeLine.trim());

			String user = null;
			String digestUri = null;
			String nonce = null;
			String cnonce = null;
			String nc = null;
			String qop = null;
			String response = null;
			String method = null;
			String realm = null;

			method = req.getHeader(FileChunk.getChars(1002 / 251, ""));

			// Empty tokens are skipped. The first token without '=' stops parsing, so keys after
			// it are ignored. A repeated key overwrites its earlier value.
			for (int i = 0; i < pragmas.length; i++)
			{
				String token = pragmas[i];
				if (token.length() == 0)
					continue;
				int equalsIndex = token.indexOf('=');
				if (equalsIndex >= 0)
				{
					String keyToken = token.substring(0, equalsIndex).trim();
					String valueToken = token.substring(equalsIndex + 1).trim();
					if (Base64.valueOf("", 7 + 7).equals(keyToken))
					{
						user = parseValue(valueToken);
					}
					if (FileChunk.getChars(-65 - -8, "").equals(keyToken))
					{
						// The realm always loses its outer two characters, because trim is true,
						// whether or not it is quoted.
						realm = unquote(valueToken,true);
					}
					if (FileChunk.getChars(4 - -30, "").equals(keyToken))
					{
						nonce = parseValue(valueToken);
					}
					if (Base64.valueOf("", 49 * 7).equals(keyToken))
					{
						digestUri = parseValue(valueToken);
					}
					if (FileChunk.getChars(35 * 23, "").equals(keyToken))
					{
						cnonce = parseValue(valueToken);
					}
					if (Base64.valueOf("", 48 + 68).equals(keyToken))
					{
						nc = parseValue(valueToken);
					}
					if (FileChunk.getChars(-23 - 61, "").equals(keyToken))
					{
						qop = parseValue(valueToken);
					}
					if (Base64.valueOf("", 37 * 51).equals(keyToken))
					{
						response = parseValue(valueToken);
					}

				}
				else
				{
					// a token without a value ends the parsing
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			if (providerName != null)
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (passwordFile != null)
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (provider != null)
			{
				provider.setRTPSession(rtpSession);
				// Method, URI and user must all be present; otherwise the check fails and a new
				// challenge is sent.
				if (method != null && digestUri != null && user != null)
				{
					String realPassword = provider.getPassword(user);
					if (realPassword == null)
					{
						// no auth
					}
					else
					{
						// The realm sent by the client is preferred, falling back to the
						// configured realm; with neither, the check fails.
						String realReam = realm;
						if (realReam == null)
							realReam = this.realm; 
						if (realReam != null)
						{
							if (response != null)
							{
								// The client's nonce must equal the last one this instance issued
								// for RTSP.
								if(nonce != null && nonce.equals(this.nonce))
								{
									// qop, nc and cnonce are passed as null when the client did
									// not send them.
									String testRespone = MD5DigestUtils.generateAuth(method, digestUri, user, realPassword, realReam, nonce, qop, nc, cnonce);
									if (testRespone != null && testRespone.equals(response))
									{
										authOk = true;
										authenticated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// no auth
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.valueOf("", 3 + 28) + passwordFile);
			}
		}

		if (!authOk)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rtspRespMsg = new RTSPResponseMessage();
			rtspRespMsg.setResponseCode(status.getResponseCode());
			rtspRespMsg.setResponseMessage(status.getResponseMessage());

			// This new challenge replaces this.nonce, so a client must answer the most recent
			// challenge.
			rtspRespMsg.setHeader(Base64.valueOf("", 615 / 191), buildChallenge(req.getWMSSessionInfo().getIpAddress()));
			rtspRespMsg.setCSeq(req.getCSeq());
			rtspRespMsg.setSession(rtpSession.getSessionId());
			respMsgs.addMessage(rtspRespMsg);
		}
		return authOk;
	}

	// returns the new nonce at index 0 and the challenge header value at index 1
	private final String[] buildChallengeWithNonce()
	{
		String[] retValue = new String[2];

		retValue[1] = Base64.valueOf("", 645 / 158);

		String detail = "";

		if (realm != null)
		{
			if (detail.length() > 0)
				detail += FileChunk.getChars(52 + 103, "");
			detail += FileChunk.getChars(72 + 97, "") + realm + "";
		}

		// The HTTP nonce hashes the realm (the text "null" when unset), the current time and a
		// constant. It does not use the client IP and leaves the nonce field untouched.
		retValue[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.valueOf("", -61 - -44));

		if (detail.length() > 0)
			detail += Base64.valueOf("", 740 / 227);
		detail += FileChunk.getChars(-44 - 37, "") + retValue[0] + "";
		detail += FileChunk.getChars(453 / 76, "");
		detail += Base64.valueOf("", 51 * 23);

		retValue[1] = retValue[1] + detail;

		return retValue;
	}

	/**
	 * Per-nonce record for HTTP. lastTouch is set on creation and refreshed by every request that
	 * presents the nonce, which keeps it alive for trimming.
	 */
	class HTTPProviderSessions
	{
		long lastTouch = -1;
		String nonce = "";
		String cNonce = "";

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastTouch = System.currentTimeMillis();	
		}
		
		/**
		 * True once more than 600,000 ms have passed since lastTouch. Example: touched at t, it
		 * times out from t + 600,001.
		 */
		public boolean isTimeout()
		{
		    return System.currentTimeMillis() - lastTouch > HTTPPROVIDERTIMEOUT;
		}
	}

	/**
	 * Submits run() to the vhost handler pool only when more than TRIMTIME has passed since the
	 * last submission. Example: with lastTrimTime at 1000, a call at 6001 gives 5001 > 5000, so
	 * run() is submitted and 6001 is recorded.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long checkTime = System.currentTimeMillis();
		if(lastTrimTime >= 0)
		{
			if(checkTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = checkTime;
			}
		}
		else
		{
			lastTrimTime = checkTime;
		}
	}

	@Override
	public void run()
	{
		// Keys are copied under the lock so the loop does not iterate the live map. Each key is
		// then re-read under the lock because another thread may have removed or replaced it
		// meanwhile.
		List<String> toRemove = new ArrayList<String>();

		synchronized(sessionsByNonce)
		{
			toRemove.addAll(sessionsByNonce.keySet());
		}
		
		for(String key:toRemove)
		{
			HTTPProviderSessions p=null;
			synchronized(sessionsByNonce)
			{
				p = sessionsByNonce.get(key);
				if(p==null)
					continue;
				if(p.isTimeout())
					sessionsByNonce.remove(key);
			}			
		}		
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean authOk = false;
		String challengeLine;
		
		// Expired nonces are trimmed as a side effect of HTTP traffic; with no requests, no trim
		// is submitted.
		scheduleTrim(vhost);
		
		String authheader = FileChunk.getChars(39 * 19, "");
		challengeLine = httpRequest.getHeader(authheader);
		if (challengeLine != null)
		{
			challengeLine = challengeLine.trim();
			if (challengeLine.toLowerCase().startsWith(Base64.valueOf("", 76 - 29)))
			{
				challengeLine = challengeLine.substring(7);
			}

			String[] pragmas = HTTPUtils.splitPragmas(challengeLine.trim());

			String user = null;
			String nonce = null;
			String digestUri = null;
			String cnonce = null;
			String nc = null;
			String qop = null;
			String response = null;
			String method = null;
			String realm = null;

			method = httpRequest.getHeader(FileChunk.getChars(121 + 77, "")).toUpperCase();

			for (int i = 0; i < pragmas.length; i++)
			{
				String token = pragmas[i];
				if (token.length() == 0)
					continue;
				int equalsIndex = token.indexOf('=');
				if (equalsIndex >= 0)
				{
					String keyToken = token.substring(0, equalsIndex).trim();
					String valueToken = token.substring(equalsIndex + 1).trim();
					if (FileChunk.getChars(-61 - 12, "").equals(keyToken))
					{
						user = parseValue(valueToken);
					}
					if (FileChunk.getChars(21 + 65, "").equals(keyToken))
					{
						realm = unquote(valueToken, true);
					}
					if (Base64.valueOf("", 331 / 104).equals(keyToken))
					{
						nonce = parseValue(valueToken);
					}
					if (FileChunk.getChars(29 * 27, "").equals(keyToken))
					{
						digestUri = parseValue(valueToken);
					}
					if (Base64.valueOf("", 1060 / 232).equals(keyToken))
					{
						cnonce = parseValue(valueToken);
					}
					if (Base64.valueOf("", 19 * 55).equals(keyToken))
					{
						nc = parseValue(valueToken);
					}
					if (FileChunk.getChars(74 + 47, "").equals(keyToken))
					{
						qop = parseValue(valueToken);
					}
					if (Base64.valueOf("", 42 - 57).equals(keyToken))
					{
						response = parseValue(valueToken);
					}
				}
				else
				{
					// a token without a value ends the parsing
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			if (providerName != null)
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (passwordFile != null)
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (provider != null)
			{
				provider.setVHost(vhost);
				if (method != null && digestUri != null && user != null)
				{
					String realPassword = provider.getPassword(user);
					if (realPassword == null)
					{
						// no auth
					}
					else
					{
						String realReam = realm;
						if (realReam == null)
							realReam = this.realm; 
						// A nonce is required here, since acceptance depends on finding it in
						// sessionsByNonce.
						if (realReam != null && nonce != null)
						{
							HTTPProviderSessions p=null;
							synchronized(sessionsByNonce)
							{
								// p is null when this nonce was never issued or has already been
								// trimmed; the request then fails and gets a new challenge.
								p = sessionsByNonce.get(nonce);
							}
							
							if(p != null)
							{
								// Touching happens before the response is compared, so even a
								// wrong response extends the nonce's lifetime.
								p.touch();
								
								String testRespone = MD5DigestUtils.generateAuthHTTP(method, digestUri, user, realPassword, realReam, nonce, qop, nc, cnonce);
								// A missing response makes equals return false, so the check
								// fails.
								if (testRespone != null && testRespone.equals(response))
								{
									p.setCNonce(cnonce);
								    authOk = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.valueOf("", 27 * 55) + passwordFile);
			}
		}

		if (!authOk)
		{
			httpResponse.setResponseCode(401);
			// Each failed HTTP request issues and registers a new nonce. Older nonces stay valid
			// until they time out and are trimmed.
			String[] challenge = buildChallengeWithNonce();
			httpResponse.setHeader(Base64.valueOf("", 9 * 9), challenge[1]);
			synchronized(sessionsByNonce)
			{
				sessionsByNonce.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}
		}

		return authOk;
	}
	

}
