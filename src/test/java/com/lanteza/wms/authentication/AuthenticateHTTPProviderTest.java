package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTPTestSupport;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// HTTP providers authenticate through the method named in the virtual host's authentication list, created by
// AuthenticationFactory when the provider binds, with a password file as the user source
public class AuthenticateHTTPProviderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void basicAndDigestRefuseWithoutAKnownUser() throws Exception
	{
		File passwordFile = folder.newFile("users.password");
		FileWriter writer = new FileWriter(passwordFile);
		writer.write("bob secret\n");
		writer.close();

		Server server = Server.getInstance();
		// Each method gets its own virtual host name, so the two passes share no state.
		for (Class<?> method : new Class<?>[]{AuthenticateBasic.class, AuthenticateDigest.class})
		{
			String name = "authtest" + method.getSimpleName();
			HostPort hostPort = VHostTestSupport.serverVHostHostPort(server, name, folder.getRoot());
			VHost vhost = VHostTestSupport.singletonVHost(name);
			AuthenticationItem item = new AuthenticationItem("test", method.getName());
			// the property names are hidden strings (empty): the one property is both realm and password file
			item.getProperties().setProperty("", passwordFile.getPath());
			vhost.getAuthenticationList().put("test", item);

			HTTPServerVersion provider = new HTTPServerVersion();
			provider.setRequestFilters("serverversion*");
			provider.setAuthenticationMethod("test");
			provider.init();
			hostPort.addHttpProvider(provider);
			// binding the host port binds its providers, which create their authentication handlers
			server.startVHost(name);
			try
			{
				// One acceptor shows the host port actually bound.
				assertEquals(1, vhost.getAcceptors().size());
				RtmpResponseMessage response = HTTPTestSupport.service(vhost, hostPort,
					"GET /serverversion HTTP/1.1\r\nAuthorization: Basic Ym9iOnNlY3JldA==\r\n\r\n");
				// Refused with 401 and an empty body.
				assertEquals(401, response.getResponseCode());
				assertEquals(0, response.getContentLength());
				// the challenge names the realm (the digest's nonce needs a digest algorithm whose name is hidden)
				boolean challenge = false;
				for (String value : response.getHeaders().values())
					challenge |= value != null && value.startsWith(passwordFile.getPath());
				assertTrue(challenge);
			}
			finally
			{
				// Stopping and removing in finally keeps a failed assert from leaving this host
				// behind for the next pass.
				server.stopVHost(name);
				server.getVHostList().getVHostMap().remove(name);
			}
		}
		VHostSingleton.setServer(null);

		// the password file: one instance per path; the comment marker is a hidden string (empty), so every line
		// reads as a comment and no user is known
		AuthenticationPasswordFile users = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
		// A fresh File with the same path returns the same instance, so instances are kept per
		// path.
		assertSame(users, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(passwordFile.getPath())));
		assertFalse(users.userExists("bob"));
		assertNull(users.getPassword("bob"));
	}
}
