package org.dorvitor.xml.xda;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the DorviTor kernel: IXDAReadOnly over a parsed DOM document.
 */
public class DOMXDA implements IXDAReadOnly
{
	private final Document mDocument;
	private final XPath mXPath = XPathFactory.newInstance().newXPath();

	public DOMXDA(Document aDocument)
	{
		mDocument = aDocument;
	}

	/** True when the expression selects at least one node, or is otherwise true in XPath. */
	public boolean isTrue(String aXPath) throws Exception
	{
		return (Boolean)mXPath.evaluate(aXPath, mDocument, XPathConstants.BOOLEAN);
	}

	public String getText(String aXPath, boolean aTrim) throws Exception
	{
		String text = mXPath.evaluate(aXPath, mDocument);
		return aTrim ? text.trim() : text;
	}
}
