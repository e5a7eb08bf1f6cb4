package org.dorvitor.layer0.nkf;

/**
 * Stand-in for the DorviTor kernel: a request as the endpoint that answers it sees it.
 */
public interface INKFRequestReadOnly
{
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 3;
	int VERB_DELETE = 4;
	int VERB_NEW = 5;

	String getIdentifier();

	/** The identifier given for the argument, or null when the request has no such argument. */
	String getArgumentValue(String aName);

	boolean argumentExists(String aName);

	/** The class the requester asked for, or null for whatever the endpoint gives. */
	Class<?> getRepresentationClass();
}
