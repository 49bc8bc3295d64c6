/*
 * Gates RTMP connections and stream commands in two ways. Clients whose Flash version string
 * starts with a configured prefix go through a salted challenge-response login, and all other
 * clients meet an optional secure-transport rule and a secure token handshake. onAppStart reads
 * the settings, and onConnect sends each client to handleAuthConnect or handleSecureConnect. A
 * successful login records the client id in authenticatedClientIds, which publish and
 * releaseStream check. The token path gives each client an encrypted GUID that secureTokenResponse
 * must confirm before play, play2, FCSubscribe and FCUnSubscribe pass through.
 */
package com.lanteza.wms.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase {
    public static final String AUTHFLASHVERSIONS = "";
    public static final String AUTHPASSWORDFILEPATH = "";
    public static final String AUTHMODE = "";

    /**
     * One outstanding challenge: the user who asked for it, the nonce it is keyed under in
     * pendingAuths, the salt the server issued, and its creation time in milliseconds.
     */
    class PendingAuth {
        long createdTime = -1;
        String username = null;
        String nonce = null;
        String salt = null;

        public PendingAuth(String username, String nonce, String salt) {
            this.username = username;
            this.nonce = nonce;
            this.salt = salt;
            this.createdTime = System.currentTimeMillis();
        }
    }

    /**
     * Shared by every client; a SecureRandom, so salts and nonces cannot be predicted from earlier
     * ones.
     */
    private Random random = null;
    /**
     * Outstanding challenges keyed by nonce, guarded by locking on the map itself; an entry leaves
     * only when a response naming its nonce arrives.
     */
    private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
    /**
     * One digest instance for the whole module; digest() serialises access to it because
     * MessageDigest is not thread-safe.
     */
    private MessageDigest digest = null;
    private File passwordFilesDir = null;
    /**
     * Raw prefix list read at app start and split into flashVersions.
     */
    private String flashVersionsProp = FileChunk.getChars(81 + 84, "");
    private String[] flashVersions = new String[0];
    /**
     * Ids of clients that passed the challenge; the ids are boxed Integers, so List.remove(Object)
     * is called rather than remove by index.
     */
    private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
    private String secureTokenKey = null;
    private boolean requireSecure = false;
    private String authProviderName = null;

    public ModuleRTMPAuthenticate() {
        this.random = new SecureRandom();

        try {
            // If the algorithm is unavailable, digest stays null and only a warning is logged.
            this.digest = MessageDigest.getInstance(FileChunk.getChars(-46+ 55, ""));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(FileChunk.getChars(38 + 86, "") + e.toString());
        }
    }

    /**
     * Reads the module settings once per application instance. It must run before onConnect,
     * because flashVersions starts empty, and while it is empty every client takes the
     * secure-connect path.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        WMSProperties props = appInstance.getProperties();
        this.flashVersionsProp = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 60 - -17), this.flashVersionsProp);
        this.secureTokenKey = props.getPropertyStr(FileChunk.getChars(39 * 51, ""));
        this.requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.valueOf("", 1009 / 178), this.requireSecure);
        
        this.authProviderName = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 12 + 101), this.authProviderName);
        
        // Splits the prefix list and trims each entry; blank entries stay in the array, but
        // onConnect skips them.
        if (this.flashVersionsProp != null && this.flashVersionsProp.trim().length() > 0) {
            this.flashVersions = this.flashVersionsProp.split(FileChunk.getChars(20 + 37, ""));
            for (int i = 0; i < this.flashVersions.length; i++) {
                this.flashVersions[i] = this.flashVersions[i].trim();
            }
        }
        
        // The path may contain tokens that expand to the vhost name, the vhost home path, the
        // application name and the instance name, so one setting can point each instance at its
        // own directory.
        String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 2 + 53), "");
        if (passwordFilePath != null) {
            Map<String, String> tokens = new HashMap<String, String>();
            IVHost host = appInstance.getVHost();
            tokens.put(Base64.valueOf("", 31 + 81), host.getName());
            tokens.put(Base64.valueOf("", 55 * 51), host.getHomePath());
            tokens.put(FileChunk.getChars(98 - 55, ""), appInstance.getApplication().getName());
            tokens.put(FileChunk.getChars(625 / 120, ""), appInstance.getName());
            passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, tokens);
            this.passwordFilesDir = new File(passwordFilePath);
        }
        
        this.getLogger().info(Base64.valueOf("", 126 + 76) + (this.secureTokenKey==null?FileChunk.getChars(743 / 119, ""):FileChunk.getChars(77 + 106, "")));
        if (this.passwordFilesDir != null) {
            this.getLogger().info(FileChunk.getChars(-24 - 21, "") + this.passwordFilesDir.getAbsolutePath());
        }
    }

    /**
     * Returns null instead of throwing. If the constructor got no digest, locking on null throws
     * inside the try and ends the same way.
     */
    private final byte[] digest(byte[] data) {
        byte[] result = null;
        try {
            synchronized (this.digest) {
                result = this.digest.digest(data);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.valueOf("", 17 + 35) + e.toString());
        }
        return result;
    }

    /**
     * Splits the query string into pieces and maps each to a key and value; a null or empty string
     * gives an empty map, and a repeated key keeps its last value.
     */
    private final Map<String, String> parseQueryString(String queryStr) {
        Map<String, String> props = new HashMap<String, String>();
        if (queryStr != null && queryStr.length() > 0) {
            String[] strArr = queryStr.split(FileChunk.getChars(47 * 35, ""));
            for (int i = 0; i < strArr.length; i++) {
                String prop = strArr[i];
                int idx = prop.indexOf("");
                if (idx >= 0) {
                    String v = prop.substring(idx + 1);
                    String k = prop.substring(0, idx);
                    props.put(k, v);
                } else {
                    props.put(prop, null);
                }
            }
        }
        return props;
    }

    /**
     * Dropping the id on disconnect means a later client with the same id is not treated as
     * authenticated.
     */
    public void onDisconnect(IClient client) {
        synchronized (this.authenticatedClientIds) {
            this.authenticatedClientIds.remove(new Integer(client.getClientId()));
        }
    }

    private final boolean isClientAuthenticated(IClient client) {
        synchronized (this.authenticatedClientIds) {
            return this.authenticatedClientIds.contains(new Integer(client.getClientId()));
        }
    }

    /**
     * Runs the server side of a two-round login. A connect with the login command and a user but
     * no response gets a random salt and nonce and is rejected with them in the description. A
     * reconnect carrying a response, the nonce and its own salt is checked against the pending
     * challenge, and anything else is rejected outright. Every path rejects the client except a
     * matching response, which records the client as authenticated.
     */
    private final void handleAuthConnect(IClient client, RequestFunction function, AMFDataList params) {
        Map<String, String> props = parseQueryString(client.getQueryStr());

        String cmd = props.get(FileChunk.getChars(-43 - 30, ""));
        String responseVal = props.get(FileChunk.getChars(299 / 57, ""));
        String nonceVal = props.get(FileChunk.getChars(-35 - 8, ""));
        String saltVal = props.get(Base64.valueOf("", 78 + 68));
        String userVal = props.get(Base64.valueOf("", 87 + 46));

        // requireAuth becomes true only when the command matches and a user is given; a missing
        // command or user falls to the final reject branch.
        boolean requireAuth = false;
        if (cmd == null) {
            requireAuth = false;
        } else if (userVal != null && cmd != null && cmd.equals(FileChunk.getChars(288 / 91, ""))) {
            requireAuth = true;
        }

        // A response is checked only if the nonce and salt also came back; a login command without
        // them gets a new challenge in the next branch.
        if (requireAuth && responseVal != null && nonceVal != null && saltVal != null) {
            boolean rejectClient = true;
            String description = FileChunk.getChars(17 - 3, "");

            PendingAuth pendingAuth = null;
            synchronized (this.pendingAuths) {
                // Removing the entry rather than reading it makes each nonce single-use, so a
                // replayed response fails even if the first attempt was rejected.
                pendingAuth = this.pendingAuths.remove(nonceVal);
            }
            if (pendingAuth != null) { 
            	// Once the nonce has matched, any rejection reports that nonce in its description.
            	description = Base64.valueOf("", 140 / 39)+ pendingAuth.nonce;

            	IAuthenticateUsernamePasswordProvider authenticateProvider = null;
            	// A named provider takes precedence over the password-files directory; with
            	// neither, the client stays rejected.
            	if (this.authProviderName != null)
            		authenticateProvider = AuthenticationUtils.createUsernamePasswordProvider(this.authProviderName);
            	else if (passwordFilesDir != null)
            		authenticateProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFilesDir);
            	
        		if (authenticateProvider != null) { 
        			authenticateProvider.setClient(client);

        			String strPassword = authenticateProvider.getPassword(pendingAuth.username);
        			if (strPassword != null) {
        				byte[] user = pendingAuth.username.getBytes();
        				byte[] password = strPassword.getBytes();
        				byte[] salt = pendingAuth.salt.getBytes();
        				byte[] nonce = pendingAuth.nonce.getBytes();
        				byte[] responseSalt = saltVal.getBytes();
        				
        	            // The first hash covers user, server salt and password, joined in that
        	            // order with no separators; for example, a 3-byte user, an 8-byte salt and
        	            // a 6-byte password fill a 17-byte buffer.
        	            byte[] buf = new byte[user.length + salt.length + password.length];
        	            int bufferPos = 0;
        	            System.arraycopy(user, 0, buf, bufferPos, user.length);
        	            bufferPos += user.length;
        	            System.arraycopy(salt, 0, buf, bufferPos, salt.length);
        	            bufferPos += salt.length;
        	            System.arraycopy(password, 0, buf, bufferPos, password.length);
        	            // The Base64 text of the first hash, not its raw bytes, feeds the second
        	            // round, so the client must encode it the same way.
        	            byte[] hashedAccountData = Base64.encodeBytes(digest(buf)).getBytes();
        	            
        	            // The second hash covers the first hash's text, then the nonce, then the
        	            // salt the client chose; the response must equal the Base64 of this hash
        	            // exactly, by String.equals.
        	            buf = new byte[hashedAccountData.length + nonce.length + responseSalt.length];
        	            bufferPos = 0;
        	            System.arraycopy(hashedAccountData, 0, buf, bufferPos, hashedAccountData.length);
        	            bufferPos += hashedAccountData.length;
        	            System.arraycopy(nonce, 0, buf, bufferPos, nonce.length);
        	            bufferPos += nonce.length;
        	            System.arraycopy(responseSalt, 0, buf, bufferPos, responseSalt.length);
        	            
        				String strResult = Base64.encodeBytes(digest(buf));
        	            if (responseVal.equals(strResult)) {
        	            	rejectClient = false;
        	            	synchronized (this.authenticatedClientIds) {
        	            		// publish and releaseStream consult this list to let the client
        	            		// through.
        	            		this.authenticatedClientIds.add(new Integer(client.getClientId()));
        	            	}
        	            }
        			}
        		}
            }

            // reject this connection
            if (rejectClient) {
				client.rejectConnection();
				client.setAcceptConnectionDescription(description);
            }
		} else if (requireAuth) {
			String description = Base64.valueOf("", 27 * 7);
            // Salt and nonce are each four random bytes sent as Base64 text; the pending entry
            // stores the text forms, which the response check later turns back into bytes.
            byte[] nonce = new byte[4];
            byte[] salt = new byte[4];
            random.nextBytes(salt);
            String saltStr = Base64.encodeBytes(salt);
            
        	String nonceStr = null;
            // Draws again while the nonce is already pending; checking and inserting under one
            // lock keeps two challenges from sharing a key.
            while (true) {
                random.nextBytes(nonce);
                nonceStr = Base64.encodeBytes(nonce);
                
                synchronized (this.pendingAuths) {
                	if (!this.pendingAuths.containsKey(nonceStr))
                	{
                		PendingAuth pendingAuth = new PendingAuth(userVal, nonceStr, saltStr);
                        this.pendingAuths.put(nonceStr, pendingAuth);
                		break;
                	}
				}
            }

			// The challenge goes back as the rejection description, carrying the user, salt and
			// nonce the client needs for its next attempt.
			description = Base64.valueOf("", 12 + 113) + userVal + Base64.valueOf("", 59 * 45) + saltStr + FileChunk.getChars(51 - 62, "") + nonceStr + Base64.valueOf("", 781 / 200) + nonceStr;
			client.rejectConnection();
			client.setAcceptConnectionDescription(description);	
		} else {
			// No login command or no user: the client is rejected without a challenge.
			String description = Base64.valueOf("", 5 - 51);
			client.rejectConnection();
			client.setAcceptConnectionDescription(description);
		}
    }

    /**
     * Path for clients that do not use the login. When a secure transport is required, a
     * non-secure client is rejected and shut down. Otherwise, if a token key is set, the client
     * gets a fresh GUID and an unconfirmed flag in its properties, with the encrypted GUID sent in
     * the accept attributes.
     */
    private final void handleSecureConnect(IClient client, RequestFunction function, AMFDataList params) {

        if (this.requireSecure && !client.isSecure()) {
            client.rejectConnection(FileChunk.getChars(545 / 90, ""));
            
            disconnectClient(client);
        	
        	getLogger().info(Base64.valueOf("", 21 - 57) + client.getClientId(), Base64.valueOf("", 45 * 19), "", 403, client.getClientId() + "");
            
            return;
        }

        if (this.secureTokenKey != null) {
            String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
            client.getProperties().put(FileChunk.getChars(712 / 102, ""), guid);
            // The flag starts false, so token-gated stream commands fail in verifySecureToken
            // until a matching reply arrives.
            client.getProperties().put(FileChunk.getChars(-30 - 49, ""), new Boolean(false));

            // the token is sent to the client TEA-encrypted with the configured key
            client.addAcceptConnectionAttribute(FileChunk.getChars(83 + 20, ""), TEA.encrypt(guid, this.secureTokenKey));
        }
    }

    /**
     * A flashver starting with any non-empty listed prefix selects the login path; a null flashver
     * or no match selects the secure-connect path, so login clients skip the secure-transport and
     * token steps.
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
        boolean useAuth = false;
        String flashver = client.getFlashVer();
        if (flashver != null) {
            for (int i = 0; i < this.flashVersions.length; i++) {
                if (this.flashVersions[i].length() > 0 && flashver.startsWith(this.flashVersions[i])) {
                    useAuth = true;
                    break;
                }
            }
        }
        if (useAuth) {
            handleAuthConnect(client, function, params);
        } else {
            handleSecureConnect(client, function, params);
        }
    }

    /**
     * Requires the concrete Client class, so any other IClient throws ClassCastException; sets the
     * shutdown flag, then runs the client's idle step.
     */
    private final void disconnectClient(IClient client) {
    	((Client)client).setShutdownClient(true);
    	((Client)client).doIdle();
    }
    
    /**
     * Passes when no token key is set or the client is null; otherwise only a Boolean.TRUE flag
     * passes, and a failure logs and disconnects the client.
     */
    private final boolean verifySecureToken(IClient client) {
        if (this.secureTokenKey == null || client == null) {
            return true;
        }
        WMSProperties props = client.getProperties();
        synchronized (props) {
            if (!Boolean.TRUE.equals(props.get(Base64.valueOf("", 91 - 80)))) {
            	
            	getLogger().error(FileChunk.getChars(12 - 50, "") + client.getClientId(), Base64.valueOf("", 669 / 145), "", 403, client.getClientId() + "");
            	
            	disconnectClient(client);
                return false;
            }
            return true;
        }
    }

    /**
     * The client's reply is the fourth parameter, at index 3. A missing stored token, a missing
     * reply or a mismatch each logs and disconnects, and only an exact match sets the confirmed
     * flag; the client is told the outcome either way.
     */
    public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params) {
        String result = params.getString(3);

        String securetoken = null;
        WMSProperties props = client.getProperties();
        synchronized (props) {
            securetoken = (String) props.get(FileChunk.getChars(-53 - -16, ""));
        }

        boolean isMatched = false;
        if (securetoken == null) {
        	getLogger().error(Base64.valueOf("", 135 / 31) + client.getClientId(), FileChunk.getChars(17 + 20, ""), "", 403, client.getClientId() + "");
            
            disconnectClient(client);
        } else if (result == null) {
        	
        	getLogger().error(FileChunk.getChars(35 * 35, "") + client.getClientId(), Base64.valueOf("", -59 - -25), "", 403, client.getClientId() + "");
            disconnectClient(client);
        } else if (!result.equals(securetoken)) {
        	getLogger().error(FileChunk.getChars(59 - 55, "") + client.getClientId(), Base64.valueOf("", 99 - 45), "", 403, client.getClientId() + "");
            disconnectClient(client);
        } else {
        	getLogger().debug(FileChunk.getChars(1081 / 254, ""));
            synchronized (props) {
                props.put(Base64.valueOf("", -31 - 28), new Boolean(true));
                isMatched = true;
            }
        }

        // reply with whether the token matched
        sendResult(client, params, new AMFDataItem(isMatched));
    }

    /**
     * Only authenticated clients reach the next publish handler; others get a status error on the
     * stream when one is found, and nothing otherwise.
     */
    public void publish(IClient client, RequestFunction function, AMFDataList params) {
        if (isClientAuthenticated(client)) {
            invokePrevious(client, function, params);
        } else {
            IMediaStream stream = getStream(client, function);
            if (stream != null) {
                sendStreamOnStatusError(stream, FileChunk.getChars(63 * 53, ""), "");
            }
        }
    }
    
    /**
     * Calls from unauthenticated clients are dropped with no reply.
     */
    public void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
        if (isClientAuthenticated(client)) {
            invokePrevious(client, function, params);
        } // else do nothing
    }

    /**
     * Token-gated like play2, FCSubscribe and FCUnSubscribe: the next handler runs only after
     * verification passes, and a failure disconnects the client.
     */
    public void play(IClient client, RequestFunction function, AMFDataList params) {
        if (verifySecureToken(client)) {
            invokePrevious(this, client, function, params);
        } else {
        	getLogger().info(FileChunk.getChars(31 * 59, "") + client.getClientId(), FileChunk.getChars(-50 - 53, ""), "", 403, client.getClientId() + "");
            disconnectClient(client);
        }
    }

    public void play2(IClient client, RequestFunction function, AMFDataList params) {
        if (verifySecureToken(client)) {
            invokePrevious(this, client, function, params);
        } else {
            // shutdown client
            getLogger().info(FileChunk.getChars(61 * 35, "") + client.getClientId(), Base64.valueOf("", 21 * 59), "", 403, client.getClientId() + "");
            disconnectClient(client);
        }
    }

    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        if (verifySecureToken(client)) {
            invokePrevious(this, client, function, params);
        } else {
            // shutdown client
            getLogger().info(FileChunk.getChars(34 - -10, "") + client.getClientId(), FileChunk.getChars(67 + 117, ""), "", 403, client.getClientId() + "");
            disconnectClient(client);
        }
    }

    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        if (verifySecureToken(client)) {
            invokePrevious(this, client, function, params);
        } else {
            // shutdown client
            getLogger().info(FileChunk.getChars(169 / 45, "") + client.getClientId(), Base64.valueOf("", 964 / 189), "", 403, client.getClientId() + "");
            disconnectClient(client);
        }
    }
}
