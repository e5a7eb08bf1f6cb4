package org.dorvitor.layer0.nkf;

/**
 * Stand-in for the DorviTor kernel: a request an endpoint builds and issues.
 */
public interface INKFRequest extends INKFRequestReadOnly
{
	void addArgument(String aName, String aIdentifier);

	void addArgumentByValue(String aName, Object aValue);

	void addPrimaryArgument(Object aValue);

	void setRepresentationClass(Class<?> aClass);

	void setHeader(String aName, Object aValue);

	void setVerb(int aVerb);
}
