/*
 * Attaches a JMX notification listener to garbage-collector MBeans on the platform MBean server
 * and prints progress to standard output. setup first reads a static boolean field through
 * reflection inside a privileged block. It then registers listeners only on the first call,
 * guarded by setupDone, and only when that flag is true. Each GCListener prints one line for every
 * notification it receives.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Registers a notification listener on the matching garbage collector MBeans.
 */
public class GCMonitorUtil
{

	/**
	 * Set before the flag is tested, so a first call that finds monitoring unsupported still
	 * counts as done. Later calls never register.
	 */
	static boolean setupDone = false;
	
	public static void setup()
	{
		System.out.println(FileChunk.getChars(-41 - 52, ""));

		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

        // read a static boolean flag via reflection
        Boolean monitoringSupported = AccessController.doPrivileged(new PrivilegedAction<Boolean>() 
        {
            @Override
            public Boolean run() 
            {
                try 
                {
                    Class<?> flagClass = Class.forName(FileChunk.getChars(49 * 29, ""));
                    Field f = flagClass.getDeclaredField(FileChunk.getChars(-51 - -35, ""));
                    f.setAccessible(true);
                    return f.getBoolean(null);
                } 
                catch (ClassNotFoundException e) 
                {
                    return Boolean.FALSE;
                } 
                catch (NoSuchFieldException e) 
                {
                    return Boolean.FALSE;
                } 
                catch (IllegalAccessException e) 
                {
                    return Boolean.FALSE;
                }
            }
        });

        // The reflection and MBean server lookup above run on every call, even after setup is
        // done.
        if (setupDone)
        	return;
        setupDone = true;

        // only register when the reflected flag is set
        if (!monitoringSupported)
        {
        	System.out.println(FileChunk.getChars(844 / 243, ""));
            return;
        }
            
        try
        {
            Set<ObjectName> name = mbeanServer.queryNames(new ObjectName(Base64.valueOf("", 1696 / 244)), null);
            // No matching MBeans is reported through the catch below. The closing message is still
            // printed afterwards.
            if (name.isEmpty())
            {
                throw new Exception(FileChunk.getChars(-4 - 17, ""));
            }
            
            for (ObjectName on : name)
            {
                // Only names that are instances of the given class get a listener, and each gets
                // its own GCListener. The null filter and handback mean every notification is
                // delivered.
                if (mbeanServer.isInstanceOf(on, FileChunk.getChars(-15 - 29, "")))
                { 
                    GCListener listener = new GCListener();
                    System.out.println(FileChunk.getChars(480 / 115, ""));
                    mbeanServer.addNotificationListener(on, listener, null, null);
                }
            }    
        }
        catch (Exception e)
        {
            System.out.println(Base64.valueOf("", 29 - -19)+e.toString());
            e.printStackTrace();
        }
        
        System.out.println(Base64.valueOf("", 3 * 27));
	}
	
    /**
     * Ignores the notification contents and the handback, and prints the same line each time.
     */
    static class GCListener implements NotificationListener
    {
        public void handleNotification(Notification notification, Object handback)
        {
        	System.out.println(FileChunk.getChars(1 + 34, ""));
        }    
    }
}
