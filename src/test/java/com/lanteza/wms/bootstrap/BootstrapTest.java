/*
 * Runs the server's Bootstrap main class in a separate JVM against a temporary home holding a copy
 * of the repository's conf files, collects its merged output and checks the start-up log lines,
 * the exit code and the GUID file left behind. The child uses the test's own java binary and class
 * path, so it loads the same classes. Its output is read to the end before waiting on it.
 */
package com.lanteza.wms.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The whole start in a child JVM on a copy of conf/: configuration read, no virtual host, licence refused, exit 1. */
	@Test
	public void startRunsToTheLicenceRefusal() throws Exception
	{
		File home = temp.newFolder("home");
		File conf = new File(home, "conf");
		conf.mkdirs();
		// Resolved against user.dir, so the test expects the repository root as its working
		// directory; listFiles returns null when conf is absent, which the next assertion reports.
		File[] files = new File(System.getProperty("user.dir"), "conf").listFiles();
		Assert.assertNotNull("conf/ of the repository", files);
		for (File file : files)
		{
			// Server.guid is not copied, so the last assertion only passes if the child writes a
			// new one into the temporary home.
			if (file.isFile() && !file.getName().equals("Server.guid"))
				Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		}

		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Opens a JDK-internal XPath package to code on the class path; without it, the child's
		// run-time access to that package is refused.
		command.add("--add-exports");
		command.add("java.xml/com.sun.org.apache.xpath.internal.jaxp=ALL-UNNAMED");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// wms.home points the child at the temporary home, so the files it reads and writes stay
		// in the test folder.
		command.add("-Dwms.home=" + home.getAbsolutePath());
		command.add("-Dlog4j.configuration=" + new File(conf, "log4j.properties").toURI());
		command.add(Bootstrap.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(home);
		// Merges stderr into stdout so the one loop below drains both streams and neither pipe can
		// fill and block the child.
		builder.redirectErrorStream(true);
		Process process = builder.start();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[4096];
		int len;
		// Reads until end of stream, which comes once the child closes its output, normally at
		// exit.
		while ((len = in.read(buf)) >= 0)
			output.write(buf, 0, len);
		// Waits at most 60 seconds more; a child still running is killed and the next assertion
		// fails.
		boolean finished = process.waitFor(60, TimeUnit.SECONDS);
		if (!finished)
			process.destroyForcibly();
		String text = output.toString("UTF-8");

		Assert.assertTrue("the start ends by itself", finished);
		Assert.assertTrue(text, text.contains("Server home: " + home.getAbsolutePath()));
		// Server.xml and VHosts.xml are opened; their readers stop at the first hidden XPath
		Assert.assertTrue(text, text.contains(new File(conf, "Server.xml").getAbsolutePath()));
		Assert.assertTrue(text, text.contains(new File(conf, "VHosts.xml").getAbsolutePath()));
		Assert.assertTrue(text, text.contains("Empty expression"));
		Assert.assertTrue(text, text.contains("Virtual hosts configured: 0"));
		Assert.assertTrue(text, text.contains("Command interface: no host port configured"));
		Assert.assertTrue(text, text.contains("Licence refused"));
		Assert.assertTrue(text, text.contains("Server stopped"));
		Assert.assertEquals(text, 1, process.exitValue());
		Assert.assertTrue("the server GUIDs are written into the given home", new File(conf, "Server.guid").isFile());
	}
}
