/*
 * Holds an SSH connection and closes it when the garbage collector finalizes this wrapper.
 */
package org.dorvitor.client.ssh.rep;

import ch.ethz.ssh2.Connection;

public class AuthenticatedSSHConnection
{

	Connection mConn;

	public AuthenticatedSSHConnection(Connection conn)
	{
		mConn = conn;
	}

	public Connection advancedGetConnection()
	{
		return mConn;
	}

	@Override
	protected void finalize()
	{
		mConn.close();
	}
}
