package org.dorvitor.layer0.nkf;

/**
 * Stand-in for the DorviTor kernel: a response as its requester sees it.
 */
public interface INKFResponseReadOnly<T>
{
	T getRepresentation();

	String getMimeType();
}
