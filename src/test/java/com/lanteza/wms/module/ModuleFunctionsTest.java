package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import org.junit.Test;

public class ModuleFunctionsTest
{
	public void call(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	@Test
	public void componentWhoseClassCannotBeLoadedIsNotInvoked() throws Exception
	{
		ModuleFunctions functions = new ModuleFunctions();
		functions.addComponentClass("c", "com.lanteza.NoSuchComponent");
		functions.addComponentFunction("c", "f", new ModuleFunction(ModuleFunctionsTest.class,
			ModuleFunctionsTest.class.getMethod("call", IClient.class, RequestFunction.class, AMFDataList.class), "call", null));
		// the separator of component, item and function is a hidden string, empty at run time: one character each
		assertFalse(functions.invokeComponent("cif", null, new RequestFunction(), new AMFDataList()));
	}
}
