package org.dorvitor.client.ssh.util;

/**
 * Helper defaults for the ssh client
 *  
 */
public final class SSHEnv
{
	public static final String DEFAULT_CONTEXT_CREDENTIALS_RESOURCE = "res:/etc/SSHCredentials";
	/**
	 * Port 22 is the standard port assigned to SSH.
	 */
	public static final int DEFAULT_SSH_PORT = 22;
}
