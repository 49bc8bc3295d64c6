/*
 * Keeps a module's handlers in three registries and sends calls into them. Ordinary functions are
 * lists keyed by name: get and invoke use the newest entry, and invokePrevious steps back one
 * entry from a given target. Special functions are lists whose keys are fixed by the constructor
 * from SPECIALFUNCTIONS, and each public event method passes its arguments to every handler under
 * one of those keys. Components map a name to a class string, a function table and instances that
 * are built on first use. No lock guards any of these HashMaps.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions 
{
    /**
     * Names of the special events. The constructor reads this array once, so changing its elements
     * later does not change the keys of instances that already exist.
     */
    public static final String SPECIALFUNCTIONS[] = new String[] { FileChunk.getChars(61 * 33, ""), Base64.valueOf("", 1261 / 209), FileChunk.getChars(32 - 23, ""), Base64.valueOf("", 35 * 63), Base64.valueOf("", 13 - 28), Base64.valueOf("", 27 + 30), FileChunk.getChars(59 * 23, ""), FileChunk.getChars(-61 - 44, ""), FileChunk.getChars(1420 / 215, ""), FileChunk.getChars(59 + 109, ""), Base64.valueOf("", 383 / 101), Base64.valueOf("", 5 * 5), Base64.valueOf("", 1117 / 196), FileChunk.getChars(-45 - -47, ""), Base64.valueOf("", 53 - -14), FileChunk.getChars(61 + 121, ""), Base64.valueOf("", 27 * 3), FileChunk.getChars(942 / 228, ""), FileChunk.getChars(649 / 100, ""), FileChunk.getChars(5 * 17, ""), FileChunk.getChars(-36 - 51, ""), Base64.valueOf("", 22 - -8), FileChunk.getChars(-10 - 39, ""), FileChunk.getChars(2 + 96, ""), FileChunk.getChars(572 / 122, ""), FileChunk.getChars(729 / 197, ""), FileChunk.getChars(-31 + 44, ""), FileChunk.getChars(616 / 169, ""), FileChunk.getChars(585 / 149, ""), FileChunk.getChars(1382 / 228, "") };
    
    /**
     * Ordinary handlers by name. Each list keeps the order in which add was called, so index 0 is
     * the oldest entry and the last index is the newest.
     */
    private Map<String,List<ModuleFunction>> functions = new HashMap<String,List<ModuleFunction>>();
    /**
     * Special handlers by event name. Keys come only from the constructor, so addSpecial can fill
     * lists but can never add a key.
     */
    private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String,List<ModuleFunction>>();

    /**
     * Maps a component name to its ComponentItem. The map uses raw types, so every read needs a
     * cast.
     */
    private Map components = new HashMap();
    
    public ModuleFunctions()
    {
    	// Creates an empty list for each event name up front, so the dispatch helpers and isOnCall
    	// can read the list without a null check. A name that appears twice in the table ends up
    	// with one list.
    	for (int count=0; count<SPECIALFUNCTIONS.length ; count++)
    	{
    		specialFunctions.put(SPECIALFUNCTIONS[count], new ArrayList<ModuleFunction>());
    	}
    }
    
    public void add(String name, ModuleFunction method)
    {
    	// Registering the same name twice keeps both entries. get and invoke then use the second,
    	// while invokePrevious can still reach the first.
    	List<ModuleFunction> list = functions.get(name);
    	if (list == null)
    	{
    		list = new ArrayList<ModuleFunction>();
    		functions.put(name, list);
    	}
    	list.add(method);
    }
    
    public void addSpecial(String name, ModuleFunction method)
    {
    	List<ModuleFunction> list = specialFunctions.get(name);
    	// A name outside the special table has no list, so its handler is dropped without notice.
    	if(list!=null)
    	{
    	    list.add(method);
    	}
    }
    
    public int size()
    {
    	// Counts distinct names, not handlers. Two adds under one name give a size of 1.
    	return functions.size();
    }
    
    public ModuleFunction get(String name)
    {
    	List<ModuleFunction> list = functions.get(name);
    	// The newest registration wins. The list is never empty here, because add creates a list
    	// only together with its first element.
    	if (list != null)
    		return list.get(list.size()-1);
    	
    	return null;
    }

    public ModuleFunction get(String name, int ndx)
    {
    	List<ModuleFunction> list = functions.get(name);
    	// ndx counts from the oldest registration. A value outside 0..size-1 makes List.get throw
    	// IndexOutOfBoundsException.
    	if (list != null)
    		return list.get(ndx);
    	
    	return null;
    }
    
    public int getIndex(String name, Object target)
    {
    	List<ModuleFunction> list = functions.get(name);
    	int ndx = 0;
    	if (list != null)
    	{
    		for(ModuleFunction function : list)
    		{
    			// Compares by identity, so an equal but distinct target object is not found.
    			if (function.target == target)
    				return ndx;
    			ndx++;
    		}
    	}
    	
    	// -1 covers both an unknown name and a target that is not in the list.
    	return -1;
    }

    public boolean exists(String name)
    {
    	return functions.containsKey(name);
    }

    public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean checked = false;
    	int ndx = getIndex(name, target);
    	// Only an entry that follows another one has a predecessor. For ndx 0 (the oldest) or -1,
    	// nothing runs and false is returned. Example: with handlers A, B and C under one name,
    	// C's target gives ndx 2, so B runs.
    	if (ndx > 0)
    	{
    		ndx--;
    		ModuleFunction previousFunction = get(name, ndx);
    		if (previousFunction != null)
    		{
    			previousFunction.invoke(client, function, params);
    			checked = true;
    		}
    	}

    	return checked;
    }

    public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
    {
    	// Only the newest handler runs. Older ones can be reached only through invokePrevious.
    	ModuleFunction moduleFunction = get(name);
    	if (moduleFunction != null)
    	{
        	moduleFunction.invoke(client, function, params);
        	return true;
        }
    	return false;
    }

    public boolean invokeComponent(String fname, IClient client, RequestFunction function, AMFDataList params)
    {
    	// the name holds component, instance and function name
    	String functionChunks[] = fname.split(Base64.valueOf("", 46 - 61) );
    	// Exactly three chunks are required. Any other count, including a name that has no
    	// separator, returns false and changes nothing.
    	if (functionChunks.length == 3)
    	{
    		String componentName = functionChunks[0];
    		String itemName = functionChunks[1];
    		String functionName = functionChunks[2];
    		
            ComponentItem componentItem = (ComponentItem)components.get(componentName);
            if (componentItem != null)
            {
                ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(itemName);
                // Creates the instance on first use for each item name and caches it in the
                // component's instances map, so later calls on the same item reuse one object.
                if (componentInstance == null)
                {
                    try
                    {
                        Class<?> componentClass = Class.forName(componentItem.classStr);
                        if (componentClass != null)
                        {
                            // Class.newInstance needs an accessible no-argument constructor. Any
                            // failure here goes to the catch block.
                            Object obj = componentClass.newInstance();
                            componentInstance = new ComponentInstance(itemName, obj);
                            componentItem.instances.put(itemName, componentInstance);
                        }
                    }
                    catch (Exception e)
                    {
                        // After a failed creation componentInstance stays null. The check below
                        // then returns false, and the next call tries to create the instance
                        // again.
                        WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("", 7 * 39) + componentItem.classStr + FileChunk.getChars(335 / 52, "") + e.toString());
                    }
                }
                
            	ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
            	// Both the function and the instance must exist. The instance is passed as the
            	// object the handler runs on.
            	if (moduleFunction != null && componentInstance != null)
            	{
                	moduleFunction.invoke(client, function, params, componentInstance.instance);
                	// For one fixed function name, the cached instance is dropped after the call,
                	// so the next call on that item name builds a new object.
                	if (functionName.equals(FileChunk.getChars(42 - 54, "")))
                		componentItem.instances.remove(itemName);
                	return true;
                }
            }
    	}
    	// Also false when the component name was never registered through addComponentClass, or
    	// when it has no function under functionName.
    	return false;
    }
    
    /**
     * Works like invokeSpecial but also passes the called name, so one list of handlers can serve
     * calls to any name.
     */
    private final boolean invokeSpecialWithName(String fname, String name, IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean checked = false;
    	// Each non-null handler runs, in registration order. The result is true if at least one
    	// ran. The lookup expects fname to be one of the keys the constructor created.
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(name, client, function, params);
	        	checked = true;
	        }
    	}
    	return checked;
    }    
    
    private final boolean invokeSpecial(String fname, IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(client, function, params);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    /**
     * These typed helpers share the same loop. They differ only in which ModuleFunction.invoke
     * overload they call, which is chosen by the argument list.
     */
    private final boolean invokeCupertinoSpecial(String fname, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(httpSession, req, resp);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeCupertinoDataSpecial(String fname, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(httpSession, req, resp, data);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeSanJoseSpecial(String fname, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(httpSession, req, resp);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeCupertinoKeySpecial(String fname, HTTPStreamerSessionCupertino movieStreamer, byte[] encKey)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(movieStreamer, encKey);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeCupertinoChunkSpecial(String fname, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long chunkNumber, int segmentNumber)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(httpSession, chunkIndex, encInfo, chunkNumber, segmentNumber);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeSanJoseDataSpecial(String fname, HTTPStreamerSessionSanJose httpSession, byte[] data)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(httpSession, data);
	        	checked = true;
	        }
    	}
    	return checked;
    }
    
    private final boolean invokeAppDataSpecial(String fname, IApplicationInstance appInstance, String resourceName, byte[] data)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(appInstance, resourceName, data);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokePacketizerSpecial(String fname, ILiveStreamPacketizer liveStreamPacketizer, String indexRelativeUrl, CupertinoEncInfo encInfo, long chunkNumber, int width)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(liveStreamPacketizer, indexRelativeUrl, encInfo, chunkNumber, width);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeSmoothSpecial(String fname, HTTPStreamerSessionSmoothStreamer movieStreamer, PlayReadyKeyInfo drmKey)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(movieStreamer, drmKey);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    private final boolean invokeAppPlayReadySpecial(String fname, IApplicationInstance appInstance, String resourceName, PlayReadyKeyInfo drmKey)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(appInstance, resourceName, drmKey);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    /**
     * Used by most lifecycle events. The single event object (an application instance, client,
     * stream or session) is passed as the only argument.
     */
    private final boolean invokeObjectSpecial(String fname, Object data)
    {
    	boolean checked = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(fname) )
    	{
	    	if (moduleFunction != null)
	    	{
	        	moduleFunction.invoke(data);
	        	checked = true;
	        }
    	}
    	return checked;
    }

    /**
     * Each public event method maps to one fixed special name and discards the helper's result, so
     * an event with no handlers does nothing.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	invokeObjectSpecial(FileChunk.getChars(94 + 60, ""), appInstance);
    }
    
    public void onAppStop(IApplicationInstance appInstance)
    {
    	invokeObjectSpecial(Base64.valueOf("", 17 - -3), appInstance);
    }
    
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
    	// Unlike the other connection events, connect also passes the request function and its
    	// params through.
    	invokeSpecial(Base64.valueOf("", 2 + 1), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeObjectSpecial(Base64.valueOf("", 751 / 165), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeObjectSpecial(FileChunk.getChars(510 / 90, ""), client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeObjectSpecial(Base64.valueOf("", -39 - 57), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeObjectSpecial(FileChunk.getChars(114 - 84, ""), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeObjectSpecial(Base64.valueOf("", 3 * 35), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeObjectSpecial(FileChunk.getChars(-2 - -8, ""), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeObjectSpecial(FileChunk.getChars(7 * 35, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeObjectSpecial(Base64.valueOf("", -2 - 44), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeObjectSpecial(Base64.valueOf("", -56 - 58), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeObjectSpecial(Base64.valueOf("", 846 / 134), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeObjectSpecial(FileChunk.getChars(26 + 20, ""), httpSession);
	}


	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeObjectSpecial(Base64.valueOf("", 4 - 45), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeObjectSpecial(Base64.valueOf("", 39 + 112), httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeObjectSpecial(Base64.valueOf("", 41 * 37), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeObjectSpecial(FileChunk.getChars(25 + 20, ""), rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		// Key-request handlers receive the session together with the HTTP request and response
		// objects.
		invokeCupertinoSpecial(Base64.valueOf("", 1159 / 218), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeCupertinoDataSpecial(FileChunk.getChars(21 * 55, ""), httpSession, req, resp, data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSanJoseSpecial(FileChunk.getChars(21 - -24, ""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] encryptionKey)
	{
		// VOD key creation passes the session and the key bytes. The live variants further down
		// pass the application instance and stream path instead of a session.
		invokeCupertinoKeySpecial(Base64.valueOf("", 16 - -18), httpSession, encryptionKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long chunkNumber, int segmentNumber)
	{
		// Chunk-level hooks receive encInfo, the chunk number and a second int: the segment number
		// here, and the width in the live variant.
		invokeCupertinoChunkSpecial(Base64.valueOf("", 19 + 5), httpSession, chunkIndex, encInfo, chunkNumber, segmentNumber);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] encryptionKey)
	{
		invokeSanJoseDataSpecial(FileChunk.getChars(29 + 79, ""), httpSession, encryptionKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String fullStreamRelPath, byte[] encryptionKey)
	{
		invokeAppDataSpecial(Base64.valueOf("", 5 * 47), appInstance, fullStreamRelPath, encryptionKey);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String indexRelativeUrl, CupertinoEncInfo encInfo, long chunkNumber, int width)
	{
		invokePacketizerSpecial(Base64.valueOf("", 23 - 5), liveStreamPacketizer, indexRelativeUrl, encInfo, chunkNumber, width);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String fullStreamRelPath, byte[] encryptionKey)
	{
		invokeAppDataSpecial(FileChunk.getChars(23 * 35, ""), appInstance, fullStreamRelPath, encryptionKey);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo drmKey)
	{
		invokeSmoothSpecial(Base64.valueOf("", 50 - 13), httpSession, drmKey);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String fullStreamRelPath, PlayReadyKeyInfo drmKey)
	{
		invokeAppPlayReadySpecial(FileChunk.getChars(55 * 37, ""), appInstance, fullStreamRelPath, drmKey);
	}
	
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// The caller's method name travels as an extra argument, so the handlers see which call
		// triggered them.
		invokeSpecialWithName(Base64.valueOf("", 53 - 45), name, client, function, params);
	}
	
	public boolean isOnCall()
	{
		// True once at least one handler is registered under this fixed special name.
		return specialFunctions.get(Base64.valueOf("", 37 - 25)).size() > 0;
	}
	
	public boolean isSpecial(String name)
	{
		// True for every table name, even when its list is empty. It checks only the special
		// table, not ordinary functions.
		return specialFunctions.containsKey(name);
	}

    public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
    {
        // Ignored when the component has not been registered first. A second function under the
        // same name replaces the first.
        ComponentItem componentItem = (ComponentItem)components.get(componentName);
        if (componentItem != null)
        {
            componentItem.functions.put(functionName, moduleFunction);
        }
    }

    public void addComponentClass(String componentName, String classStr)
    {
        ComponentItem componentItem = (ComponentItem)components.get(componentName);
        // The first registration wins. A later call with the same component name but a different
        // class string changes nothing and keeps the existing functions and instances.
        if (componentItem == null) 
        {
            componentItem = new ComponentItem(componentName, classStr);
            components.put(componentName, componentItem);
        }
    }

    /**
     * Per-component state: functions maps a function name to its handler, and instances maps an
     * item name to a ComponentInstance built from classStr.
     */
    class ComponentItem 
    {
        public String name = null;
        public String classStr = null;
        public Map functions = new HashMap();
        public Map instances = new HashMap();
        
        ComponentItem(String name, String classStr)
        {
            this.name = name;
            this.classStr = classStr;
        }
    }
    
    /**
     * Pairs an item name with the object created for it from the component's class.
     */
    class ComponentInstance
    {
    	public String name = null;
    	public Object instance = null;
    	
    	ComponentInstance(String name, Object instance)
    	{
    		this.name = name;
    		this.instance = instance;
    	}
    }

}
