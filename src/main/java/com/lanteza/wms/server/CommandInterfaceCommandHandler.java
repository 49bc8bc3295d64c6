/*
 * Keeps a registry of command objects under names, allowing several candidates per name in a
 * chosen order. A command is registered either as an object or by class name, in which case it is
 * built through its no-argument constructor. Lookup by name walks the candidates in list order and
 * returns the first whose canHandle accepts the request. One lock guards the map and its lists,
 * and the read methods return copies so callers can iterate without holding it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{

	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String commandName, String commandClassName)
	{
		addCommand(commandName, commandClassName, -1);

	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand command)
	{
		addCommand(commandName, command, -1);
	}
	
	/**
	 * Builds the command by reflection. A missing class, one without an accessible no-argument
	 * constructor, or one that is not an ICommandInterfaceCommand is logged, and nothing is
	 * registered.
	 */
	public void addCommand(String commandName, String commandClassName, int pos)
	{
		ICommandInterfaceCommand command = null;
		Class<?> cls = null;
		try
		{
			cls = Class.forName(commandClassName);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.getChars(100-87,"")+commandClassName);
				return;
			}
		
			command = (ICommandInterfaceCommand)cls.newInstance();
			if (command == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.getChars(638/103,"")+commandClassName);
				return;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.valueOf("",90+51)+e.toString());
		}
		
		if (command != null)
			addCommand(commandName, command, pos);
		
	}
		
	public void addCommand(String commandName, ICommandInterfaceCommand command, int pos)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commands.get(commandName);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commands.put(commandName, commandList);
			}
			
			// pos is an insertion index, and a negative or past-the-end value appends: with [A,
			// B], pos 0 gives [C, A, B] and pos 5 gives [A, B, C]. Adding the same object twice
			// keeps both entries.
			if (pos < 0 || pos >= commandList.size())
				commandList.add(command);
			else
				commandList.add(pos, command);
		}		
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized(lock)
		{
			commandNames.addAll(commands.keySet());
		}
		return commandNames;
	}

	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		// Returns a copy of the list, which is empty for an unknown name.
		List<ICommandInterfaceCommand> commandList = new ArrayList<ICommandInterfaceCommand>();

		synchronized(lock)
		{
			List<ICommandInterfaceCommand> cmdList = commands.get(commandName);
			if (cmdList != null)
				commandList.addAll(cmdList);
		}
		return commandList;
	}
	
	/**
	 * canHandle runs with the lock held, so registrations from other threads wait until the scan
	 * ends. A canHandle that throws counts as false and the next candidate is tried. Returns null
	 * for an unknown name or when no candidate accepts.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage commandRequest)
	{
		ICommandInterfaceCommand command = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> cmdList = commands.get(commandName);
			if (cmdList != null)
			{
				for(ICommandInterfaceCommand cmd:cmdList)
				{
					boolean canHandle = false;
					try
					{
						canHandle = cmd.canHandle(commandRequest);
					}
					catch(Exception e)
					{}				
					if (canHandle)
					{
						command = cmd;
						break;
					}
				}					
			}				
		}		
		return command;
	}
	
}
