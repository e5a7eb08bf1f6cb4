package org.dorvitor.layer0.representation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DorviTor kernel: the node class that IHDSNode trees are built from.
 */
public class HDSNode implements IHDSNode
{
	private final String mName;
	private final Object mValue;
	private HDSNode mParent;
	private final List<HDSNode> mChildren = new ArrayList<HDSNode>();

	public HDSNode(String aName, Object aValue)
	{
		mName = aName;
		mValue = aValue;
	}

	public HDSNode addChild(HDSNode aChild)
	{
		aChild.mParent = this;
		mChildren.add(aChild);
		return this;
	}

	public String getName()
	{
		return mName;
	}

	public Object getValue()
	{
		return mValue;
	}

	public IHDSNode[] getChildren()
	{
		return mChildren.toArray(new IHDSNode[0]);
	}

	public IHDSNode getFirstNode(String aPath)
	{
		if (!aPath.startsWith("/"))
		{
			return find(mChildren, aPath.split("/"), 0);
		}
		HDSNode root = this;
		while (root.mParent != null)
		{
			root = root.mParent;
		}
		return find(List.of(root), aPath.substring(1).split("/"), 0);
	}

	public Object getFirstValue(String aPath)
	{
		IHDSNode node = getFirstNode(aPath);
		return node == null ? null : node.getValue();
	}

	private static HDSNode find(List<HDSNode> aNodes, String[] aSteps, int aStep)
	{
		for (HDSNode node : aNodes)
		{
			if (aSteps[aStep].equals("*") || aSteps[aStep].equals(node.mName))
			{
				HDSNode found = aStep + 1 == aSteps.length ? node : find(node.mChildren, aSteps, aStep + 1);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** The tree as XML, unescaped, for reading. */
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<" + mName + ">");
		if (mValue != null)
		{
			sb.append(mValue);
		}
		for (HDSNode child : mChildren)
		{
			sb.append(child);
		}
		return sb.append("</" + mName + ">").toString();
	}
}
