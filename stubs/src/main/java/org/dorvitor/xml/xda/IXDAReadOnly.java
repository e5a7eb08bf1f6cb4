package org.dorvitor.xml.xda;

/**
 * Stand-in for the DorviTor kernel: an XML document read by XPath.
 */
public interface IXDAReadOnly
{
	boolean isTrue(String aXPath) throws Exception;

	String getText(String aXPath, boolean aTrim) throws Exception;
}
