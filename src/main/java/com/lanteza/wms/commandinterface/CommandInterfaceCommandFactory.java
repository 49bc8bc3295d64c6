/*
 * Registers the command-interface commands with a handler by calling addCommand once per command
 * class, each under its own name. The commands are server stop, virtual-host start, status and
 * stop, and application start, status and stop. An exception during registration is logged as an
 * error and ends the sequence, so commands after the failing call are not registered.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{

	/**
	 * Every call creates fresh command instances, and what a repeated name does is up to
	 * addCommand.
	 */
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(FileChunk.getChars(89 + 55, ""), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(Base64.valueOf("", 709 / 152), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.valueOf("", 63 * 29), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.getChars(103 + 26, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(Base64.valueOf("", 3 * 47), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.valueOf("", 33 * 51), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(FileChunk.getChars(595 / 118, ""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.valueOf("", -50 - 28)+e.toString());
		}
	}

}
