package org.dorvitor.layer0.nkf;

/**
 * Stand-in for the DorviTor kernel: the response an endpoint makes.
 */
public interface INKFResponse
{
	void setHeader(String aName, Object aValue);

	void setMimeType(String aMimeType);

	void setExpiry(int aMode);

	void setExpiry(int aMode, long aTime);

	void setNoCache();
}
