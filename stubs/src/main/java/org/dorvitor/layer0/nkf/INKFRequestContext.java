package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.nkf.impl.Kernel;

/**
 * Stand-in for the DorviTor kernel: what an endpoint is handed for each request it answers.
 */
public interface INKFRequestContext
{
	INKFRequestReadOnly getThisRequest();

	Object source(String aIdentifier, Class<?> aClass) throws NKFException;

	Object sourcePrimary(Class<?> aClass) throws NKFException;

	<T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws NKFException;

	INKFResponse createResponseFrom(Object aRepresentation);

	INKFRequest createRequest(String aIdentifier);

	Object issueRequest(INKFRequest aRequest) throws NKFException;

	void sink(String aIdentifier, Object aRepresentation) throws NKFException;

	/** The response is delivered later, through NKFContextImpl.handleAsyncResponse. */
	void setNoResponse();

	void logRaw(int aLevel, String aMessage);

	Kernel getKernelContext();
}
