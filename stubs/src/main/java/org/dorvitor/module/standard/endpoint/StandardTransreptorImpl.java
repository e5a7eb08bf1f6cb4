package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * Stand-in for the DorviTor kernel: an endpoint that turns its primary argument into the
 * representation class it declares.
 */
public abstract class StandardTransreptorImpl extends StandardEndpointImpl
{
	private Class<?> mToRepresentation;

	protected void declareToRepresentation(Class<?> aClass)
	{
		mToRepresentation = aClass;
	}

	public Class<?> getToRepresentation()
	{
		return mToRepresentation;
	}

	public abstract void onTransrept(INKFRequestContext aContext) throws Exception;
}
