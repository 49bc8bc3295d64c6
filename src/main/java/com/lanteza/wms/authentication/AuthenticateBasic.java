/*
 * Authenticates RTSP and HTTP requests with Basic-style credentials. Both init methods read the
 * realm and a password-file path from the authentication item's properties; the application-level
 * init also reads a provider name and lets application-instance properties override the path. Each
 * authenticate call decodes the credentials header and looks the user up through a named
 * username/password provider or the shared password-file cache. On failure it answers 401 with a
 * challenge built from the realm. The RTSP path records success in a field, so later RTSP calls on
 * the same instance pass without checking; the HTTP path checks every request.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{

	/**
	 * Configuration item whose properties supply the realm, provider name and password-file path.
	 */
	private AuthenticationItem	authItem							= null;
	/**
	 * Set only by a successful RTSP check. Nothing in this class clears it, so every later RTSP
	 * call on this instance is accepted at once.
	 */
	private boolean				authenticated						= false;
	private String				realm								= null;
	/**
	 * Stays null unless a path was configured, and is consulted only when providerName is null.
	 */
	private File				passwordFile						= null;
	private String				providerName						= null;

	public AuthenticateBasic()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		// If the property is absent, the current value is kept (null on a new instance), and
		// buildChallenge then leaves out the realm part.
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(23 * 41, ""), realm);
		providerName = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(27 - 38, ""), providerName);

		String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(473 / 109, ""), null);
		// The application-instance property takes precedence; the item's value is only the
		// default.
		passwordFileStr = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 59 + 36), passwordFileStr);

		if (passwordFileStr != null)
		{
			// Values for variables that may appear in the configured path: vhost name, vhost home,
			// application name and instance name.
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(FileChunk.getChars(3 * 53, ""), vhost.getName());
			vars.put(FileChunk.getChars(32 + 26, ""), vhost.getHomePath());
			vars.put(Base64.valueOf("", 7 * 49), appInstance.getApplication().getName());
			vars.put(Base64.valueOf("", -18 - -52), appInstance.getName());
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, vars);
			passwordFile = new File(passwordFileStr);
		}
	}

	/**
	 * Vhost-level setup reads only the realm and the password file. providerName keeps its value
	 * (null on a new instance), so lookups then go through the password file.
	 */
	@Override
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(35 + 9, ""), realm);

		String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(37 * 61, ""), null);
		if (passwordFileStr != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.valueOf("", 93 - 16), vhost.getName());
			vars.put(FileChunk.getChars(-44 - 32, ""), vhost.getHomePath());
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, vars);
			passwordFile = new File(passwordFileStr);
		}
	}

	/**
	 * Builds the challenge header value sent with every 401: a fixed scheme prefix, plus a realm
	 * attribute only when a realm is configured.
	 */
	private final String buildChallenge()
	{
		String value = FileChunk.getChars(807 / 128, "");
		if (realm != null)
			value += Base64.valueOf("", 1024 / 170) + realm + "";
		return value;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages respMsgs)
	{
		if (authenticated)
		{
			return true;
		}

		String authheader = Base64.valueOf("", 74 + 109);

		boolean authOk = false;

		String credentialsLine = req.getHeader(authheader);
		if (credentialsLine != null)
		{
			credentialsLine = credentialsLine.trim();
			// When the lowercased header starts with the scheme prefix, its first six characters
			// are dropped; otherwise the whole trimmed header is decoded.
			if (credentialsLine.toLowerCase().startsWith(Base64.valueOf("", -31 - 16)))
			{
				credentialsLine = credentialsLine.substring(6);
			}

			// The decoded bytes are turned into a String with the platform default charset.
			byte credentialsBytes[] = Base64.decode(credentialsLine.trim());

			String credentialsStr = new String(credentialsBytes);

			Object plugin = null;
			String username = null;
			String password = null;

			int indexPass = credentialsStr.indexOf("");
			if (indexPass >= 0)
			{
				username = credentialsStr.substring(0, indexPass);
				password = credentialsStr.substring(indexPass + 1);
			}
			else
			{
				username = credentialsStr;
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			// A named provider takes priority over the password file. With neither, a warning is
			// logged and the request fails.
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
			{
				// Password files come from a shared cache keyed by the File.
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{
				provider.setRTPSession(rtpSession);
				// With a password, the stored password must match exactly (String.equals). Without
				// one, the user passes only if it exists and has no stored password.
				if (username != null && password != null)
				{
					String realPassword = provider.getPassword(username);
					if (realPassword == null)
					{

					}
					else if (realPassword.equals(password))
					{
						authOk = true;
						// Also recorded in the field, so this instance skips all further RTSP
						// checks.
						authenticated = true;
					}
				}
				else
				{
					if (provider.userExists(username))
					{
						String realPassword = provider.getPassword(username);
						if (realPassword == null)
						{
							authOk = true;
							authenticated = true;
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.valueOf("", 13 * 49) + passwordFile);
			}
		}

		if (!authOk)
		{
			// The 401 carries the request's CSeq and the session id so the client can match it to
			// its request, plus a fresh challenge.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rtspRespMsg = new RTSPResponseMessage();
			rtspRespMsg.setResponseCode(status.getResponseCode());
			rtspRespMsg.setResponseMessage(status.getResponseMessage());

			rtspRespMsg.setHeader(Base64.valueOf("", 547 / 157), buildChallenge());
			rtspRespMsg.setCSeq(req.getCSeq());
			rtspRespMsg.setSession(rtpSession.getSessionId());
			respMsgs.addMessage(rtspRespMsg);
		}

		return authOk;
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Unlike the RTSP path, nothing is cached between calls; each HTTP request is checked on
		// its own.
		boolean authOk = false;

		String authheader = Base64.valueOf("", 11 * 15);

		String credentialsLine = httpRequest.getHeader(authheader);
		if (credentialsLine != null)
		{
			credentialsLine = credentialsLine.trim();
			if (credentialsLine.toLowerCase().startsWith(Base64.valueOf("", 17 - -62)))
			{
				credentialsLine = credentialsLine.substring(6);
			}

			byte credentialsBytes[] = Base64.decode(credentialsLine.trim());

			String credentialsStr = new String(credentialsBytes);

			Object plugin = null;
			String username = null;
			String password = null;

			int indexPass = credentialsStr.indexOf("");
			if (indexPass >= 0)
			{
				username = credentialsStr.substring(0, indexPass);
				password = credentialsStr.substring(indexPass + 1);
			}
			else
			{
				username = credentialsStr;
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{
				// The provider gets the vhost as context here, where the RTSP path gives it the
				// RTP session.
				provider.setVHost(vhost);
				boolean userAuthenticated = false;
				if (username != null && password != null)
				{
					String realPassword = provider.getPassword(username);
					// The null check makes a user with no stored password fail when a password was
					// supplied.
					if (realPassword != null && realPassword.equals(password))
					{
						authOk = true;
					}
				}
				else
				{
					if (provider.userExists(username))
					{
						String realPassword = provider.getPassword(username);
						if (realPassword == null)
						{
							userAuthenticated = true;
						}
					}
				}
				// userAuthenticated is set only by the passwordless branch above.
				if (userAuthenticated)
					authOk = true;
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(47 * 41, "") + passwordFile);
			}
		}

		if (!authOk)
		{
			// A failed HTTP check gets status 401 and a challenge header so the client can retry
			// with credentials.
			httpResponse.setResponseCode(401);
			httpResponse.setHeader(Base64.valueOf("", -40 - 27), buildChallenge());
		}

		return authOk;
	}

}
