package org.dorvitor.layer0.nkf.impl;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;

/**
 * Stand-in for the DorviTor kernel: a request. An identifier active:NAME+arg@value+... carries its
 * arguments, and the argument activeType holds NAME; arguments added later keep the identifier as
 * it was given.
 */
public class NKFRequestImpl implements INKFRequest
{
	private final String mIdentifier;
	private final Map<String, String> mArguments = new HashMap<String, String>();
	private final Map<String, Object> mValues = new HashMap<String, Object>();
	private Class<?> mRepresentationClass;
	private int mVerb = VERB_SOURCE;

	public NKFRequestImpl(String aIdentifier)
	{
		mIdentifier = aIdentifier;
		if (aIdentifier.startsWith("active:"))
		{
			String[] parts = aIdentifier.split("\\+");
			mArguments.put("activeType", parts[0].substring("active:".length()));
			for (int i = 1; i < parts.length; i++)
			{
				int at = parts[i].indexOf('@');
				mArguments.put(parts[i].substring(0, at), parts[i].substring(at + 1));
			}
		}
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getArgumentValue(String aName)
	{
		return mArguments.get(aName);
	}

	public boolean argumentExists(String aName)
	{
		return mArguments.containsKey(aName);
	}

	public Class<?> getRepresentationClass()
	{
		return mRepresentationClass;
	}

	public int getVerb()
	{
		return mVerb;
	}

	boolean isByValue(String aName)
	{
		return mValues.containsKey(aName);
	}

	Object getValue(String aName)
	{
		return mValues.get(aName);
	}

	public void addArgument(String aName, String aIdentifier)
	{
		mArguments.put(aName, aIdentifier);
	}

	public void addArgumentByValue(String aName, Object aValue)
	{
		mArguments.put(aName, "pbv:" + aName);
		mValues.put(aName, aValue);
	}

	public void addPrimaryArgument(Object aValue)
	{
		addArgumentByValue("primary", aValue);
	}

	public void setRepresentationClass(Class<?> aClass)
	{
		mRepresentationClass = aClass;
	}

	/** The stand-in acts on no request header. */
	public void setHeader(String aName, Object aValue)
	{
	}

	public void setVerb(int aVerb)
	{
		mVerb = aVerb;
	}
}
