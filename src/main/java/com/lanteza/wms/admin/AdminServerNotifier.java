/*
 * Broadcasts JMX notifications about connection license limits through one lazily created
 * instance. sendConnectionLicenseLimit copies a client's vhost, application, instance, IP and
 * referrer into a ConnectionLicenseLimit and uses its string form as the notification payload. It
 * sends the notification with the given type and the next sequence number, while
 * getNotificationInfo advertises the notification types to JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean 
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
		
 	/**
 	 * Created on the first call to getInstance and reused for every later notification.
 	 */
 	public static AdminServerNotifier instance = null;
 	
    /**
     * The counter is post-incremented as each notification is built, so notifications sent through
     * this instance carry 0, 1, 2 and so on in send order.
     */
    private int sequenceNumber = 0;
    
    //The notifications broadcasted by this MBean
	@Override
	public MBeanNotificationInfo[] getNotificationInfo() 
	{
        // The four advertised types are built at call time and grouped under a single
        // MBeanNotificationInfo.
        String[] types = new String[]
       {Base64.valueOf("", 51 * 29), FileChunk.getChars(15 * 47, ""),Base64.valueOf("", 152 / 32),Base64.valueOf("", -44 - -47)};

        MBeanNotificationInfo[] retVal = new MBeanNotificationInfo[1];
        retVal[0] = new MBeanNotificationInfo(
           types,
           Base64.valueOf("", 5 * 47),
           "Streamforge License Limit Notifier"
        );
        return retVal;
	}
	
	public static AdminServerNotifier getInstance() 
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client,String notifyType)
	{
		ConnectionLicenseLimit ii = new ConnectionLicenseLimit();
		ii.setVhostName(client.getVHost().getName());
		// Application and instance names become null when the client has no app instance. getVHost
		// is dereferenced without a check, so the client must have a vhost.
		ii.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName():null);
		ii.setApplicationName(client.getAppInstance() != null ? client.getApplication().getName():null);
		ii.setIpAddress(client.getIp());
		ii.setReferrer(client.getReferrer());
		
		String msg = ii.toString();
		
		AdminServerNotifier n = AdminServerNotifier.getInstance();
		
		// This constructor takes type, source and sequence number, so the ConnectionLicenseLimit
		// text becomes the notification's source and no message text is given. Any string is
		// accepted as notifyType.
		Notification no = new Notification(notifyType, msg, n.sequenceNumber++);
		n.sendNotification(no);		
	}
}
