package org.dorvitor.layer0.representation;

/**
 * Stand-in for the DorviTor kernel: a tree of named values. A path is a list of child names
 * separated by '/', '*' standing for any name; one that starts with '/' is taken from above the
 * root, so "/config" and "/*" both name a root called config.
 */
public interface IHDSNode
{
	String getName();

	Object getValue();

	IHDSNode[] getChildren();

	/** The first node the path names, or null. */
	IHDSNode getFirstNode(String aPath);

	/** The value of the first node the path names, or null. */
	Object getFirstValue(String aPath);
}
