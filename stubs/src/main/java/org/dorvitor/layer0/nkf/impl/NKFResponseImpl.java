package org.dorvitor.layer0.nkf.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IResponse;

/**
 * Stand-in for the DorviTor kernel: a response, both as its endpoint makes it and as the kernel
 * carries it back to the requester.
 */
@SuppressWarnings("rawtypes")
public class NKFResponseImpl implements INKFResponse, INKFResponseReadOnly, IResponse
{
	private Object mRepresentation;
	private String mMimeType;
	private final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();

	public NKFResponseImpl(Object aRepresentation)
	{
		mRepresentation = aRepresentation;
	}

	public IResponse getKernelResponse()
	{
		return this;
	}

	public Object getRepresentation()
	{
		return mRepresentation;
	}

	void setRepresentation(Object aRepresentation)
	{
		mRepresentation = aRepresentation;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public void setMimeType(String aMimeType)
	{
		mMimeType = aMimeType;
	}

	public Map<String, Object> getHeaders()
	{
		return mHeaders;
	}

	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	/** The stand-in keeps no endpoint's response, so expiry is not recorded. */
	public void setExpiry(int aMode)
	{
	}

	public void setExpiry(int aMode, long aTime)
	{
	}

	public void setNoCache()
	{
	}
}
