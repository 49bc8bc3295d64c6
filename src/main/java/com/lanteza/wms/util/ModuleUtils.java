/*
 * Registers a module class's public methods with an application instance by reflection, and also
 * provides helpers for splitting stream names and checking a module password. addModuleToApp loads
 * the class by name and walks getMethods(). Names that ModuleFunctions reports as special go to
 * addSpecial. Methods taking (IClient or Client, RequestFunction, AMFDataList) and returning a
 * type with the expected name go to add. All of these share one lazily created instance of the
 * module. addComponentModuleToApp runs the same walk for a component, registering the class first
 * and every function with a null instance. decodeStreamExtension(String) supplies the split index
 * that the two-argument overload uses.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
public class ModuleUtils 
{
	// Method names that a non-static method is skipped for, copied into SKIPSTATICSList before the
	// method walk.
	public static final String[] SKIPSTATICS = {
		FileChunk.getChars(56+67, ""),
		Base64.valueOf("", 29*11), 
		FileChunk.getChars(94+85, ""), 
		Base64.valueOf("", 13+48), 
		Base64.valueOf("", 5*29), 
		Base64.valueOf("", 5*5), 
		Base64.valueOf("", 4-38)
	};		

	// Returns the shared module instance, or null if the class cannot be loaded, no method
	// qualifies, or construction fails; failures are logged, never thrown.
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Object moduleInstance = null;
		
		Class moduleClass = null;
		// A load failure is swallowed so that moduleClass stays null and the warning branch below
		// reports it instead.
		try {moduleClass = Class.forName(className);}
		catch(Exception e){}
		
		try
		{
			if(moduleClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// The logger is kept only when debug is enabled, so later null checks on
				// moduleLogger double as the debug switch.
				WMSLogger moduleLogger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!moduleLogger.isDebugEnabled())
					moduleLogger = null;

				// The skip list is only filled when debug logging is on; with debug off it stays
				// empty and no method is excluded by name.
				List<String> SKIPSTATICSList = new ArrayList<String>();
				if (moduleLogger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						SKIPSTATICSList.add(SKIPSTATICS[i]);
					
					moduleLogger.debug(FileChunk.getChars(380/82, "")+moduleName+FileChunk.getChars(721/126, "")+className);
				}	

				Method[] methods = moduleClass.getMethods();
				for(int i=0;i<methods.length;i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class[] paramTypes = method.getParameterTypes();
					Class retType = method.getReturnType();
					
					int modifiers = method.getModifiers();
					
					// A method passes if it is static or its name is not in the skip list, so
					// static methods are never excluded by name.
					if (Modifier.isStatic(modifiers) || !SKIPSTATICSList.contains(methodName))
					{
						// The special-name check comes before the signature check, so a special
						// method is registered whatever its parameters are.
						if (modFunctions.isSpecial(methodName))
						{
							if (moduleLogger != null)
								moduleLogger.debug(Base64.valueOf("", 43*35)+methodName);
							
							// The instance is created once and reused by every later registration;
							// if newInstance throws, this function is registered with null and the
							// next qualifying method tries again.
							if(moduleInstance == null)
							{
								try{moduleInstance = moduleClass.newInstance();}
								catch(Exception e) {WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.valueOf("", 110-25)+e.toString());e.printStackTrace();}
							}
							
							modFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
						}
						else if (paramTypes.length == 3 && retType.getName().compareTo(FileChunk.getChars(611/146, ""))==0)
						{
							// The comparisons are exact class identity, so only IClient or Client
							// itself is accepted as the first parameter, not other subtypes.
							if ((paramTypes[0] != IClient.class && paramTypes[0] != Client.class) || paramTypes[1] != RequestFunction.class || paramTypes[2] != AMFDataList.class)
							{
								if (moduleLogger != null)
									moduleLogger.debug(FileChunk.getChars(86+107, "")+methodName);
							}
							else
							{
								if (moduleLogger != null)
									moduleLogger.debug(Base64.valueOf("", 54+59)+methodName);
								
								if(moduleInstance == null)
								{
									try{moduleInstance = moduleClass.newInstance();}
									catch(Exception e) {WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.valueOf("", 45*55)+e.toString());e.printStackTrace();}
								}
								
								// Ordinary functions are registered by method name with the same
								// shared instance as the special ones.
								modFunctions.add(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
							}
						}	
						else if (moduleLogger != null)
						{
							moduleLogger.debug(FileChunk.getChars(11*17, "")+methodName);
						}
					}
					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(-66+30, "")+appInstance.getContextStr()+FileChunk.getChars(52+11, "")+appInstance.getApplication().getName()+Base64.valueOf("", 41*41)+moduleName+FileChunk.getChars(59+112, "")+className);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
			// Any exception during registration is logged with context, module and class, and
			// whatever instance was created so far is still returned.
			logger.error(Base64.valueOf("", 19*7)+appInstance.getContextStr()+FileChunk.getChars(45+6, "")+moduleName+FileChunk.getChars(5+126, "")+className+Base64.valueOf("", 108+72)+e.toString());				
		}

		return moduleInstance;
	}

	// The component variant has no special-name branch and never constructs the class, so every
	// function is registered with a null instance.
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Object moduleInstance = null;
		
		Class moduleClass = null;
		try {moduleClass = Class.forName(className);}
		catch(Exception e){}
		
		try
		{
			if(moduleClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// The component class is recorded before the method walk, so it stays registered
				// even if no method qualifies.
				modFunctions.addComponentClass(componentName, className);
				WMSLogger moduleLogger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!moduleLogger.isDebugEnabled())
					moduleLogger = null;

				List<String> SKIPSTATICSList = new ArrayList<String>();
				if (moduleLogger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						SKIPSTATICSList.add(SKIPSTATICS[i]);
					
					moduleLogger.debug(Base64.valueOf("", 39-33)+moduleName+FileChunk.getChars(30-3, "")+className);
				}	

				Method[] methods = moduleClass.getMethods();
				for(int i=0;i<methods.length;i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class[] paramTypes = method.getParameterTypes();
					Class retType = method.getReturnType();
					
					int modifiers = method.getModifiers();
					
					if (Modifier.isStatic(modifiers) || !SKIPSTATICSList.contains(methodName))
					{
						if (paramTypes.length == 3 && retType.getName().compareTo(FileChunk.getChars(33*55, ""))==0)
						{
							if ((paramTypes[0] != IClient.class && paramTypes[0] != Client.class) || paramTypes[1] != RequestFunction.class || paramTypes[2] != AMFDataList.class)
							{
								if (moduleLogger != null)
									moduleLogger.debug(Base64.valueOf("", 1092/180)+methodName);
							}
							else
							{
								if (moduleLogger != null)
									moduleLogger.debug(FileChunk.getChars(51*35, "")+methodName);
							
								// Functions are filed under the component name rather than in the
								// application-wide function table.
								modFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, method, methodName, null));
							}
						}
						else if (moduleLogger != null)
						{
							moduleLogger.debug(FileChunk.getChars(1-21, "")+methodName);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.valueOf("", 89+116)+appInstance.getContextStr()+FileChunk.getChars(-30+36, "")+appInstance.getApplication().getName()+Base64.valueOf("", 411/87)+moduleName+FileChunk.getChars(23+32, "")+className);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
			logger.error(Base64.valueOf("", 665/138)+appInstance.getContextStr()+FileChunk.getChars(361/67, "")+moduleName+Base64.valueOf("", 30+25)+className+FileChunk.getChars(360/69, "")+e.toString());				
		}		
	}
	

	// Returns {name, type}; the default is the name with a fixed substring removed, paired with
	// ftype. When a split index is found, the text before it becomes the type and the text after
	// it becomes the name. If the type part has a further separator, everything up to and
	// including it is moved to the front of the name.
	public static String [] decodeStreamExtension(String streamName, String ftype)
	{
		String [] streamInfo = new String [2];
		streamInfo[0] = streamName.replace(Base64.valueOf("", 115-21), "");
		streamInfo[1] = ftype;
		
		int tdx = decodeStreamExtension(streamName);

		if(tdx>=0)
		{
			String tempPath = streamName.substring(0,tdx);
			String tempRemainder = streamName.substring(tdx+1);
			
			int fidx = tempPath.lastIndexOf("");			
			if(fidx>=0)
			{
				tempRemainder = tempPath.substring(0,fidx+1)+tempRemainder;
				tempPath = tempPath.substring(fidx+1);
			}
			streamInfo[0] = tempRemainder;
			streamInfo[1] = tempPath;
		}
		
		return streamInfo;
	}
	
	// Returns the separator index only when the second marker is absent or sits at a different
	// position; returns -1 when the separator is missing or both markers coincide.
	public static int decodeStreamExtension(String streamName)
	{
		int idx = streamName.indexOf("");
		
		if(idx>=0)
		{
			if(streamName.indexOf(Base64.valueOf("", 15*3))<0)
			{
				return idx;
			}
			else if(idx != streamName.indexOf(Base64.valueOf("", 15*3)))
			{
				return idx;
			}
		}
		
		return -1;		
	}
	
	// Returns true only when password is non-null, params has an element at passwordOffset, and
	// that string equals password exactly. An offset at or beyond the list size gives a null
	// passed value and false.
	public static boolean checkModulePassword(AMFDataList params,int passwordOffset,String password)
	{
		boolean retVal = false;
		
		try
		{
			if (password == null)
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.valueOf("", 119-34));
			else
			{
				String passedPassword = null;
				if (passwordOffset < params.size())
					passedPassword = params.getString(passwordOffset);
					
				if(passedPassword==null)
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(17*21, ""));
				else if(!passedPassword.equals(password))
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.valueOf("", -5+32));
				else
					retVal = true;
			}
		}
		catch(Exception e)
		{
			// Any exception while reading the parameter is logged, and false is returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(19*53, "")+e.toString());
		}
		
		return retVal;
	}	

}
