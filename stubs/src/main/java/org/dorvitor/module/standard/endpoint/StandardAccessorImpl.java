package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;

/**
 * Stand-in for the DorviTor kernel: an endpoint that answers requests by verb. A verb that the
 * accessor does not override is refused.
 */
public class StandardAccessorImpl extends StandardEndpointImpl
{
	/** The stand-in converts what an accessor gives to what the requester asks for, so this records nothing. */
	protected void declareSourceRepresentation(Class<?> aClass)
	{
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("Verb not supported", "SOURCE");
	}

	public void onSink(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("Verb not supported", "SINK");
	}

	public void onExists(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("Verb not supported", "EXISTS");
	}

	public void onDelete(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("Verb not supported", "DELETE");
	}

	public void onNew(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("Verb not supported", "NEW");
	}
}
