package org.dorvitor.layer0.nkf;

/**
 * Stand-in for the DorviTor kernel: a failed request, as its requester receives it.
 */
public class NKFException extends Exception
{
	private final String mId;

	public NKFException(String aId)
	{
		this(aId, null);
	}

	public NKFException(String aId, String aMessage)
	{
		super(aMessage == null ? aId : aId + ": " + aMessage);
		mId = aId;
	}

	/** The id of the innermost cause: an NKFException's own id, any other exception's class name. */
	public String getDeepestId()
	{
		String id = mId;
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause())
		{
			id = cause instanceof NKFException ? ((NKFException)cause).mId : cause.getClass().getName();
		}
		return id;
	}
}
