/*
 * Each test builds a fresh host in a temporary folder through vhost(), which registers one DVR
 * chunk streamer definition by hand in both the definition map and the order list. The tests then
 * reach that definition by three routes: the application instance creating a context, the XML
 * loaders reading an element, and the adapter judging a session.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerApplicationContextDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerSessionDvrChunk;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The HTTP streamer definitions of a virtual host (HTTPStreamerList, HTTPStreamerItem): an application makes a
 * streamer's application context from its definition by class name; the XML loaders stop at hidden tag names; an
 * HTTP session is refused on the licence check.
 */
public class HTTPStreamerListTest
{
	/**
	 * The key for both the definition map and the order list, and the name the application
	 * instance looks up.
	 */
	private static final String STREAMER = "dvrchunkstreaming";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost() throws Exception
	{
		// The home lies in the rule's temporary folder, so each test starts from its own host.
		VHost vhost = VHostTestSupport.homeVHost(tmp.getRoot());
		HTTPStreamerItem item = new HTTPStreamerItem(STREAMER, HTTPStreamerAdapterDvrChunkStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextDvrChunkStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, item);
		// The order list is filled with the map; the XML test checks that both still hold exactly
		// one entry after loading.
		vhost.getHTTPStreamerList().getOrder().add(STREAMER);
		return vhost;
	}

	@Test
	public void applicationContextMadeFromStreamerDefinition() throws Exception
	{
		VHost vhost = vhost();
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		// With false nothing is created, so null shows no context exists before the first create
		// request.
		assertNull(appInstance.getHTTPStreamerApplicationContext(STREAMER, false));
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext(STREAMER, true);
		assertTrue(context instanceof HTTPStreamerApplicationContextDvrChunkStreamer);
		assertSame(appInstance, context.getAppInstance());
		// A second create request returns the same object: the context is kept per streamer name,
		// not rebuilt.
		assertSame(context, appInstance.getHTTPStreamerApplicationContext(STREAMER, true));
		// An unknown streamer name gives null even when creation is asked for.
		assertNull(appInstance.getHTTPStreamerApplicationContext("nostreamer", true));

		// a definition whose context class is missing gives no context
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("broken", new HTTPStreamerItem("broken", "com.lanteza.wms.NoSuchAdapter"));
		// The context class name resolves to no class, so the create path returns null instead of
		// throwing.
		vhost.getHTTPStreamerList().getHTTPStreamerDef("broken").setApplicationContextClass("com.lanteza.wms.NoSuchContext");
		assertNull(appInstance.getHTTPStreamerApplicationContext("broken", true));

		// the application's streamer list is split at a hidden (empty) separator: a name never matches whole
		appInstance.setHTTPStreamerList(STREAMER);
		assertFalse(((ApplicationInstance)appInstance).containsHTTPStreamer(STREAMER));
	}

	@Test
	public void xmlLoadersStopAtHiddenTagNames() throws Exception
	{
		VHost vhost = vhost();
		String xml = "<Root><HTTPStreamer><Name>dvrchunk</Name><Type>" + STREAMER + "</Type><Description>d</Description>"
				+ "<BaseClass>" + HTTPStreamerAdapterDvrChunkStreamer.class.getName() + "</BaseClass></HTTPStreamer></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		// The XML string has no whitespace between elements, so the first child is the
		// HTTPStreamer element and not a text node.
		Element streamer = (Element)root.getFirstChild();

		// Both loaders for a single element return null for this element.
		assertNull(VHostUtils.loadHTTPStreamerAdapter(streamer, vhost));
		assertNull(HTTPStreamerUtils.loadHTTStreamerItem(streamer));
		// Loading the list leaves the one definition from vhost() in place: nothing from the XML
		// is added and nothing is removed.
		HTTPStreamerUtils.loadHTTPStreamerList(root, "HTTPStreamer", vhost);
		assertEquals(1, vhost.getHTTPStreamerList().getHTTPStreamerDefs().size());
		assertEquals(1, vhost.getHTTPStreamerList().getOrder().size());
	}

	@Test
	public void sessionRefusedOnLicenceCheck() throws Exception
	{
		VHost vhost = vhost();
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		adapter.setHTTPStreamerItem(vhost.getHTTPStreamerList().getHTTPStreamerDef(STREAMER));
		adapter.setVHost(vhost);
		// Only the definition and host are set before init; the adapter is not registered on the
		// host as initAdapter would do.
		adapter.init();

		// an inactive session is left as it is
		HTTPStreamerSessionDvrChunk session = new HTTPStreamerSessionDvrChunk();
		session.setActive(false);
		// The stream names are "cam", the time is now and both flags are false; for an inactive
		// session the result reports neither active nor validated.
		HTTPStreamerSessionValid valid = adapter.markSessionValid(appInstance, "", "cam", "cam", "", session, "", System.currentTimeMillis(), false, false);
		assertFalse(valid.isActive);
		assertFalse(valid.isValidated);

		// a new session is refused: deactivated, never validated (the refusal then fails on the missing licence data)
		session = new HTTPStreamerSessionDvrChunk();
		// A new session starts active, which the later assertions need to show that the call
		// deactivates it.
		assertTrue(session.isActive());
		try
		{
			// This call is expected to throw NullPointerException; catching it lets the session's
			// state be checked afterwards.
			adapter.markSessionValid(appInstance, "", "cam", "cam", "", session, "", System.currentTimeMillis(), false, false);
			fail("no licence data");
		}
		catch (NullPointerException e)
		{
		}
		// The session is already inactive although the call threw, so deactivation happens before
		// the point where it throws.
		assertFalse(session.isActive());
		assertFalse(session.isValidated());
	}
}
