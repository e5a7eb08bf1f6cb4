package org.dorvitor.layer0.nkf.impl;

import java.util.concurrent.CompletableFuture;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IResponse;

/**
 * Stand-in for the DorviTor kernel: the context of one request to an endpoint. arg:NAME sources
 * the request's argument NAME: the object given by value, or what its identifier gives.
 */
public class NKFContextImpl implements INKFRequestContext
{
	private final Kernel mKernel;
	private final NKFRequestImpl mRequest;
	private NKFResponseImpl mResponse;
	private boolean mNoResponse;
	private final CompletableFuture<IResponse> mAsyncResponse = new CompletableFuture<IResponse>();

	public NKFContextImpl(Kernel aKernel, NKFRequestImpl aRequest)
	{
		mKernel = aKernel;
		mRequest = aRequest;
	}

	public INKFRequestReadOnly getThisRequest()
	{
		return mRequest;
	}

	public Object source(String aIdentifier, Class<?> aClass) throws NKFException
	{
		return sourceForResponse(aIdentifier, aClass).getRepresentation();
	}

	public Object sourcePrimary(Class<?> aClass) throws NKFException
	{
		return source("arg:primary", aClass);
	}

	@SuppressWarnings("unchecked")
	public <T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws NKFException
	{
		if (aIdentifier.startsWith("arg:"))
		{
			String name = aIdentifier.substring("arg:".length());
			if (mRequest.isByValue(name))
			{
				return mKernel.convert(new NKFResponseImpl(mRequest.getValue(name)), aClass);
			}
			aIdentifier = mRequest.getArgumentValue(name);
			if (aIdentifier == null)
			{
				throw new NKFException("Argument not found", name);
			}
		}
		NKFRequestImpl request = new NKFRequestImpl(aIdentifier);
		request.setRepresentationClass(aClass);
		return mKernel.issue(request);
	}

	public INKFResponse createResponseFrom(Object aRepresentation)
	{
		mResponse = new NKFResponseImpl(aRepresentation);
		return mResponse;
	}

	public INKFRequest createRequest(String aIdentifier)
	{
		return new NKFRequestImpl(aIdentifier);
	}

	public Object issueRequest(INKFRequest aRequest) throws NKFException
	{
		return mKernel.issue((NKFRequestImpl)aRequest).getRepresentation();
	}

	public void sink(String aIdentifier, Object aRepresentation) throws NKFException
	{
		NKFRequestImpl request = new NKFRequestImpl(aIdentifier);
		request.setVerb(INKFRequestReadOnly.VERB_SINK);
		request.addPrimaryArgument(aRepresentation);
		mKernel.issue(request);
	}

	public void setNoResponse()
	{
		mNoResponse = true;
	}

	public void logRaw(int aLevel, String aMessage)
	{
		System.err.println(aMessage);
	}

	public Kernel getKernelContext()
	{
		return mKernel;
	}

	/** Delivers the response of a request whose endpoint called setNoResponse. */
	public void handleAsyncResponse(IResponse aResponse)
	{
		mAsyncResponse.complete(aResponse);
	}

	/** The endpoint's response, waiting for it after setNoResponse; an empty one if it made none. */
	NKFResponseImpl getResponse() throws Exception
	{
		NKFResponseImpl response = mNoResponse ? (NKFResponseImpl)mAsyncResponse.get() : mResponse;
		return response == null ? new NKFResponseImpl(null) : response;
	}
}
