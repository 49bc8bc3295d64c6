package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	// writes the pending messages in order; a message marked doBreak ends this round
	public int output(OutputStream out, int chunkSize)
	{
		int written = 0;
		while (true)
		{
			ResponseFunction function = null;
			// The lock covers only the removal, so add is not blocked while writing to out. A
			// doBreak message leaves the rest for the next call.
			synchronized (this)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			written += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return written;
	}
}
