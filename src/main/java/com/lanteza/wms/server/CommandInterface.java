/*
 * Handles MINA requests: each request may first be authorized, is then dispatched to a command
 * named by a query parameter, and is answered on the same session. Authorization hashes the
 * method, path, protocol, a request date header, the content length and the server's admin GUID to
 * hex, and compares that digest with the second token of another header. It also rejects dates
 * outside the tolerance and derives a 16-byte key from the GUID and the digest. That key decrypts
 * a non-empty request body in place before the command runs, and encrypts the response body before
 * it is written.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	
	public final static String DATEFORMAT="";
	public final static String QUERY_ACTION="";
	/**
	 * Default tolerance in milliseconds between the request date and the server clock: 60000
	 * allows one minute of skew either way.
	 */
	public final static int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean authRequired = true;
		
	/**
	 * FastDateFormat in GMT with the default locale; unlike SimpleDateFormat it can be shared
	 * across threads, so one instance serves every session.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.valueOf("",173/39),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		// The current field values are passed as defaults to the property lookups. A tolerance of
		// zero or less turns off the date check in authorize.
		messageDateTolerance = props.getPropertyInt(FileChunk.getChars(3*37,""), messageDateTolerance);
		authRequired = props.getPropertyBoolean(FileChunk.getChars(908/136,""), authRequired);
	}
	
	public void sessionCreated(IoSession session) 
	{
	}

	public void sessionOpened(IoSession session) 
	{
		// Raises idle events after 10 seconds with no read or write; sessionIdle does nothing with
		// them.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}
	
	public void sessionClosed(IoSession session) throws Exception 
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception 
	{
	}
	
	public String getHTTPDate()
	{
		return httpDateFormat.format(new Date())+Base64.valueOf("",821/126);
	}

	/**
	 * Hashes the GUID followed by the request digest and keeps the first 16 bytes as the cipher
	 * key. A digest shorter than 16 bytes makes arraycopy throw, which is logged and returns null.
	 */
	private static byte[] deriveKey(String inKey, String desc)
    {
		byte[] result = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.valueOf("",17*9));
			md.update((inKey+""+desc).getBytes(FileChunk.getChars(360/61,"")));
			byte[] newKey = md.digest();
			
			if (newKey != null)
			{
				result = new byte[16];
				System.arraycopy(newKey, 0, result, 0, result.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",15+56)+e.toString());
		}
    	return result;
    }
    		
    /**
     * Returns the hex-encoded digest of the text, or null when getting the algorithm or the
     * charset throws.
     */
    private static String digestHex(String data)
    {
    	String result = null;
    	byte[] digest = null;
    	
    	try
    	{
    		MessageDigest md = MessageDigest.getInstance(Base64.valueOf("",881/229));
    		digest = md.digest(data.getBytes(Base64.valueOf("",712/129)));
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(104-74,"")+e.toString());
    	}
		
		if (digest != null)
		{
			result = BufferUtils.encodeHexString(digest);
		}

    	return result;
    }
    
    public static String httpDate()
	{
		String httpDateFormat = FileChunk.getChars(975/152,"");
		String timeZone = FileChunk.getChars(54-58,"");
		
		// A new SimpleDateFormat is made on each call, because its instances are not thread-safe
		// and several sessions may call this at once.
		SimpleDateFormat sdf = new SimpleDateFormat(httpDateFormat, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(new Date())+Base64.valueOf("",-52 - -43);
	}
    
    /**
     * Returns null after logging when the text does not parse; authorize treats null as a
     * rejection.
     */
    public static Date parseHTTPDate(String dateStr)
	{
		String httpDateFormat = Base64.valueOf("",31*57);
		String timeZone = FileChunk.getChars(966/245,"");
		
		SimpleDateFormat sdf = new SimpleDateFormat(httpDateFormat, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		Date date = null;

		try
		{
			date = sdf.parse(dateStr);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",11*29)+dateStr+Base64.valueOf("",32+34)+e.toString()); 
		}
		
    	return date;
	}
    
    /**
     * Returns null when key setup or the cipher fails; authorize then treats the request as
     * unauthorized.
     */
    private static byte[] decryptData(byte[] keyBytes, byte[] data)
	{
    	byte[] result = null;
	    try 
	    {
	    	SecretKeySpec keySpec = new SecretKeySpec(keyBytes, Base64.valueOf("",283/88));
	        Cipher cipher = Cipher.getInstance(FileChunk.getChars(57*9,""));
	        cipher.init(Cipher.DECRYPT_MODE, keySpec);           
	        result = cipher.doFinal(data);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(838/153,"")+e.toString());
	    }
	    return result;
	}

	/**
	 * Returns null on any failure; the caller then keeps the body it already had.
	 */
	private static byte[] encryptData(byte[] keyBytes, byte[] data)
	{
		byte[] result = null;
		try 
		{
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, FileChunk.getChars(-7+40,""));
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(1472/228,""));
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);           
			result = cipher.doFinal(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",43+13)+e.toString());
		}
		return result;
	}
    
    /**
     * Returns true only when every required value is present, the date is within tolerance, the
     * signature token matches and, for a non-empty body, the body decrypts. Any exception also
     * gives false. As side effects it stores the derived key on the response and swaps the request
     * body for its plaintext.
     */
    private final boolean authorize(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage responseMessage)
    {
    	boolean result = false;

    	try
    	{
    		Server sv = (Server)this.server;
    		String adminGuid = sv.getAdminGUID();
    		if (adminGuid == null)
    			return result;
	    	
    		String method = message.getMethod();
	    	if (method == null)
	    		return result;
	    	
	    	String requestPath = message.getPath();
	    	if (requestPath == null)
	    		return result;
	    	
	    	String protocolStr = message.getProtocolStr();
	    	if (protocolStr == null)
	    		return result;
	    	
	    	String requestDate = message.getHeader(Base64.valueOf("",112+85));
	    	if (requestDate == null)
	    		return result;
	    	
	    	long contentLength = message.getContentLength();
	    	
	    	Date clientDate = parseHTTPDate(requestDate);
	    	if (clientDate == null)
	    		return result;
	    	
	    	Date currentDate = new Date();
	    	
	    	// The difference is absolute, so a client clock ahead or behind is treated the same:
	    	// with tolerance 60000, a request 90 s off gives 90000 > 60000 and is rejected.
	    	long millisDelta = Math.abs(currentDate.getTime() - clientDate.getTime());
	    	
	    	if (messageDateTolerance > 0)
	    	{
	    		if (millisDelta > messageDateTolerance)
	    			return result;
	    	}
	    		
	    	// The client must build this exact newline-joined text, with the content length in
	    	// decimal, to produce a matching digest; changing any field or its order changes the
	    	// digest.
	    	String chkString = method + "\n" +
		    							requestPath + "\n" +
		    							protocolStr + "\n" +
		    							requestDate + "\n" +
		    							contentLength + "\n" +
						    			adminGuid;
	    	
    		String digestStr = digestHex(chkString);
	    	byte[] encryptKey = deriveKey(adminGuid, digestStr);
	    	// The key is stored before the signature is checked, so any body the response later
	    	// carries gets encrypted with it once the date check has passed.
	    	if (responseMessage != null)
	    		responseMessage.setEncryptionKey(encryptKey);
	    	
    		String authInfo = message.getHeader(Base64.valueOf("",39*35));
	    	if (authInfo == null)
	    		return result;
	    	
    		// The header is split on single spaces and the second token must equal the digest: "X
    		// abc" compares "abc", and a header with only one token fails.
    		String parts[] = authInfo.trim().split(" ");
	    		
	    	if (parts.length < 2 || !parts[1].equals(digestStr))
	    		return result;
	    	
	    	// A positive content length requires a body that decrypts; with zero length the
	    	// signature alone is enough.
	    	if (contentLength > 0)
	    	{
	    		boolean decryptResult = false;
				if (encryptKey != null)
				{
					byte[] body = message.getBody();
					if (body != null)
					{
						byte[] decryptedBody = decryptData(encryptKey,body);
						if (decryptedBody != null)
						{
							message.setBody(decryptedBody);
							decryptResult=true;
						}
					}
				}
				if (decryptResult)
					result =  true;
	    	}
	    	else
	    	{
	    		result =  true;
	    	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(57*27,"")+e.toString());
    	}
    	
    	return result;
    }
	
	public void messageReceived(final IoSession session, final Object message)
    {
		// Messages of any other type are dropped without a reply.
		if (!(message instanceof CommandInterfaceRequestMessage))
    	{
    		return;
    	}
		CommandInterfaceRequestMessage commandRequest = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage responseMessage = null;
		commandRequest.setIoSession(session);
		
		responseMessage = new CommandInterfaceResponseMessage();
		
		// A failed authorization answers 404, the same code as a missing or unknown action, so the
		// reply does not show which one happened.
		if (authRequired && !authorize(commandRequest, responseMessage))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(-24-(-37),""));
			responseMessage.setResponseCode(404);
		}
		else 
		{
			String action = commandRequest.getQueryParam(Base64.valueOf("",934/148));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(43*37,""));
				responseMessage.setResponseCode(404);
			}
			else
			{
				// The action is lowercased before lookup, so commands must be registered under
				// lowercase names to be found.
				action=action.toLowerCase();
						
				ICommandInterfaceCommand commandInterfaceCommand = commandHandler.getCommand(action, commandRequest);
				
				if (commandInterfaceCommand == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.valueOf("",21*21)+action);
					responseMessage.setResponseCode(404);
				}
				else
				{
					try
					{
						commandInterfaceCommand.invoke(commandRequest,responseMessage);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.valueOf("",347/70)+e.toString());
						// A failing command becomes 500, and whatever it already put in the
						// response is still sent.
						responseMessage.setResponseCode(500);
					}
				}
			}
			
		}
		
		if (responseMessage != null)
		{
			byte[] bytes = responseMessage.getBody();
			byte[] encryptionKey = responseMessage.getEncryptionKey();
			// Only authorize sets a key here, so bodies are encrypted only when authorization ran
			// and reached key derivation.
			if (bytes != null && encryptionKey != null)
			{
				byte[] encryptedBody=encryptData(encryptionKey,bytes);
				if (encryptedBody != null)
					responseMessage.setBody(encryptedBody);
			}
			
			try
			{
				session.write(responseMessage);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(-6-14,"")+e.toString());
			}
		}
    	
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	// Any handler exception closes the session without sending a response.
    	session.close();    	
    }

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}

}
