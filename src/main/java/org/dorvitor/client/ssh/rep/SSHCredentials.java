package org.dorvitor.client.ssh.rep;

/**
 * The login for an SSH connection: a user with a password, or with a PEM private key (held as
 * the "public key" chars) and the password that unlocks it, if any.
 */
public class SSHCredentials
{

	String mUser;
	String mPassword;
	char[] mPublicKey;

	public String getUser()
	{
		return mUser;
	}

	public void setUser(String aUser)
	{
		mUser = aUser;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String aPassword)
	{
		mPassword = aPassword;
	}

	public char[] getPublicKey()
	{
		return mPublicKey;
	}

	public void setPublicKey(char[] aKey)
	{
		mPublicKey = aKey;
	}
}
