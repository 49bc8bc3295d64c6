package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	/** Name */
	String 		name;
	/** Data */
	AMFData		data;
	/** Slot version */
	int			slotVersion;
	/** Shared object version */
	int			soVersion;
	/** Last operation that changed the data of this slot */
	int			lastOperation=0;
	/** Id of the last client to change the data of this slot */
	int			lastClientId=0;

	/**
	* Constructor for SharedObjectSlot
	* @param name Name of the slot
	* @see #SharedObjectSlot(String, AMFData)
	**/
	public SharedObjectSlot(String name)
	{
		init(name, null,0);
	}

	/**
	* Constructor for SharedObjectSlot
	* @param name Name of the slot
	* @param data Data for the slot
	* @see #SharedObjectSlot(String)
	**/
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Init for SharedObjectSlot
	 * @param name Name of the slot
	 * @param data Data for the slot
	 * @param slotVersion initial version of the slot
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;		
	}
	
	/**
	* Return the data for the slot.
	* @return datum for slot
	**/
	public AMFData getData()
	{
		return data;
	}

	/**
	* Set the data from an array of bytes.
	* @param byteData Serialized data for the slot
	**/
	public void setData(byte[] byteData)
	{
		setData(byteData,null);
	}

	public void setData(byte[] byteData, AMFDataContextDeserialize amfCtx)
	{
		if (byteData == null) {
			data = new AMFDataItem();
		} else {
			if (byteData.length == 0)
			{
				data = new AMFDataItem();
			}			
			else
			{
				ByteBuffer bb = ByteBuffer.wrap(byteData);
				data=null;
				try
				{
					if (amfCtx == null) amfCtx = AMFData.createContextDeserialize();
					data = AMFData.deserializeInnerObject(bb, amfCtx);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 41 * 61) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	* Sets the data for the slot.
	* @param inData datum for slot
	**/
	public void setData(AMFData inData)
	{
		if (inData == null)
			data = new AMFDataItem();		
		else
			data = inData;
	}

	/**
	* Return the name of the slot
	* @return Name of the slot
	* @see #setName
	**/
	public String getName()
	{
		return name;
	}

	/**
	* Sets the name for the slot
	* @param name new name
	* @see #getName
	**/
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	* Returns the slot version
	* @return slot version
	* @see #setSlotVersion
	**/
	public int getSlotVersion()
	{
		return slotVersion;
	}

	/**
	* Sets the slot version
	* @param slotVersion new version number
	* @see #getSlotVersion
	**/
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	* Increase the slot version
	**/
	public void incSlotVersion()
	{
		slotVersion++;
	}
	/**
	 * Returns the shared object version
	 * @return shared object version
	 * @see #setSoVersion
	 */
	public int getSoVersion()
	{
		return soVersion;
	}
	
	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}
	
	/**
	 * Returns the last operation that changed the state of the slot.
	 * @return last operation
	 */
	public int getLastOperation()
	{
		return lastOperation;
	}
	/**
	 * Sets the last change operation
	 * @param operation - last operation
	 */
	public void setLastOperation(int operation)
	{
		this.lastOperation = operation;
	}
	/**
	 * Returns the last clientId that changed the data of this slot
	 * @return client ID
	 */
	public int getLastClientId()
	{
		return lastClientId;
	}
	/**
	 * Sets the last client ID
	 * @param id - client ID
	 */
	public void setLastClientId(int id)
	{
		this.lastClientId = id;
	}
	
	public void flush(PrintWriter dw, String indent)
	{
		
		try
		{
			dw.println(indent + FileChunk.getChars(-57 - -40, "") + name + Base64.valueOf("", 57 * 53));
			dw.println(indent + Base64.valueOf("", 61 * 31) + slotVersion + Base64.valueOf("", 47 - -33));
			dw.println(indent + Base64.valueOf("", 69 + 119) + soVersion + Base64.valueOf("", 90 + 98));
			dw.println(indent + Base64.valueOf("", 41 * 59) + lastOperation + FileChunk.getChars(31 * 49, ""));
			dw.println(indent + Base64.valueOf("", 785 / 202) + lastClientId + Base64.valueOf("", 116 + 55));

			if (data == null)
			{
				dw.println(indent + FileChunk.getChars(17 + 121, ""));
			}
			else
			{
				AMFDataContextSerialize amfCtx = AMFData.createContextSerialize(3);
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				DataOutputStream oo = new DataOutputStream(o);
				oo.write(17);
				data.serialize(oo,amfCtx);
				byte[] temp = o.toByteArray();
				String b64=FileChunk.getChars(459 / 68, "");
				try
				{
					if (temp != null)
						b64 = Base64.encodeBytes(temp);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.valueOf("", 25 * 59) + e.toString());
				}
				dw.println(indent + FileChunk.getChars(-29 - -10, "") + b64 + FileChunk.getChars(5 - 59, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(9 - -43, "") + e.toString());
		}
	}
	
	public static SharedObjectSlot load(Element node)
	{
		SharedObjectSlot newSlot = null;
		
		try
		{
			Node name = XMLUtils.getNodeByTagName(node, Base64.valueOf("", 7 * 45));
			Node slotVersion = XMLUtils.getNodeByTagName(node, Base64.valueOf("", 817 / 184));
			Node soVersion = XMLUtils.getNodeByTagName(node, FileChunk.getChars(67 - 64, ""));
			Node op = XMLUtils.getNodeByTagName(node, FileChunk.getChars(21 * 17, ""));
			Node clientId = XMLUtils.getNodeByTagName(node, Base64.valueOf("", 1192 / 238));
			Node data = XMLUtils.getNodeByTagName(node, FileChunk.getChars(40 + 11, ""));
			
			if (name != null &&
					slotVersion != null &&
					soVersion != null &&
					op != null &&
					clientId != null &&
					data != null)
			{
				String nameStr = XMLUtils.getNodeValue(name);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersion);
				String soVersionStr = XMLUtils.getNodeValue(soVersion);
				String opStr = XMLUtils.getNodeValue(op);
				String clientIdStr = XMLUtils.getNodeValue(clientId);
				String dataStr = XMLUtils.getNodeValue(data);
				
				int slotVersionInt = Integer.parseInt(slotVersionStr);
				int soVersionInt = Integer.parseInt(soVersionStr);
				int opInt = Integer.parseInt(opStr);
				// parsed only to validate the stored value
				Integer.parseInt(clientIdStr);
				
				AMFData savedData = null;
				
				if (!dataStr.equals(Base64.valueOf("", 95 - 54)))
				{
					byte[] b = null;
					try
					{
						b = Base64.decode(dataStr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.valueOf("", 37 * 17) + e.toString());
					}
					
					if(b!=null){
						if (b == null) {
							savedData = new AMFDataItem();
						} else {
							if (b.length == 0)
							{
								savedData = new AMFDataItem();
							}			
							else
							{
								ByteBuffer bb = ByteBuffer.wrap(b);
								
								try
								{
									savedData = AMFData.deserializeInnerObject(bb, AMFData.createContextDeserialize());
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 70 + 83) + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
				newSlot = new SharedObjectSlot(nameStr, savedData);
				newSlot.setSlotVersion(slotVersionInt);
				newSlot.setSoVersion(soVersionInt);
				newSlot.setLastOperation(opInt);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(33 + 125, "") + e.toString());
		}
		
		
		return newSlot;
	}
}
