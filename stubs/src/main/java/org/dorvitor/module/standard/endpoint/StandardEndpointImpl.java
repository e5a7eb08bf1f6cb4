package org.dorvitor.module.standard.endpoint;

/**
 * Stand-in for the DorviTor kernel: what every endpoint the kernel loads has.
 */
public abstract class StandardEndpointImpl
{
	/** The stand-in never serialises requests to an endpoint, so this needs to record nothing. */
	protected void declareThreadSafe()
	{
	}

	/** Called once when the kernel shuts down. */
	public void onDecommissionEndpoint() throws Exception
	{
	}
}
