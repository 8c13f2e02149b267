/*
 * Parse callbacks: startElement per opening tag, setValue with each tag's text.
 */
package com.galvelin.tools.Service.Treatment;

public interface GenericComplexType
{
	public void startElement(String tagName);
	public void setValue(String tagName, String value);
}
