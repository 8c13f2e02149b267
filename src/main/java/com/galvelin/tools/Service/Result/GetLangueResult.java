/*
 * Parse target that keeps the text of the GetLanguesResult tag; other tags and element starts are
 * ignored.
 */
package com.galvelin.tools.Service.Result;

import com.galvelin.tools.Service.Treatment.GenericComplexType;

public class GetLangueResult implements GenericComplexType {

	public String getLanguesResult;
	
	@Override
	public void setValue(String tagName, String value) {
		if (tagName.equals("GetLanguesResult"))
		{
			getLanguesResult = value;
		}
		
	}

	@Override
	public void startElement(String tagName) {
	}

}
