/*
 * Runs one SSH action per call against the host in a URI: run a command, fetch or upload a file
 * over SCP, or check for or delete a file over SFTP. Each call builds a new Connection from the
 * URI's host and port, then connects and authenticates it with the given credentials before any
 * session, SCP or SFTP client is made. Most actions close the connection in a finally block.
 * getAuthenticatedSSHConnection instead hands an open connection to its caller. Command output and
 * downloads are copied into temp files marked delete-on-exit, so the returned representation stays
 * readable after the connection has closed.
 */
package org.dorvitor.client.ssh.accessor;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SFTPException;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3FileAttributes;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.dorvitor.client.ssh.rep.AuthenticatedSSHConnection;
import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.client.ssh.util.SSHEnv;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ILongReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer1.representation.TransientFileRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class BaseSCPAccessor extends StandardAccessorImpl
{
  /**
   * Authenticates, runs the command in a new session, and copies all of its stdout into a temp
   * file before the finally block closes the connection.
   */
  protected ILongReadableBinaryStreamRepresentation sshExec(String command, URI scpURI, SSHCredentials credentials) throws Exception
  {
    AuthenticatedSSHConnection advconn = getAuthenticatedSSHConnection(scpURI, credentials);
    // The raw Connection is taken from the wrapper so that this method can close it itself; the
    // wrapper is never handed on.
    Connection conn = advconn.advancedGetConnection();
    try
    {
      Session sess = conn.openSession();
      sess.execCommand(command);
      InputStream stdout = new StreamGobbler(sess.getStdout());
      File f = File.createTempFile("nk-ssh", null);
      f.deleteOnExit();
      FileOutputStream fos = new FileOutputStream(f);
      // The copy must finish inside the try, because closing the connection ends the stdout
      // stream.
      Utils.pipe(stdout, fos);
      return new TransientFileRepresentation(f);
    }
    finally
    {
      conn.close();
    }
  }
  
  protected URI getRemoteURI(INKFRequestContext context)
  {
    // URI.create throws IllegalArgumentException if the "remote" argument is not valid URI syntax.
    return URI.create(context.getThisRequest().getArgumentValue("remote"));
  }
  
  protected SSHCredentials sourceCredentials(INKFRequestContext helper, URI scpURI) throws Exception
  {
    String creduri;
    // An explicit "credentials" argument wins; otherwise the shared default context resource is
    // used.
    if(helper.getThisRequest().argumentExists("credentials"))
    {
      creduri = "arg:credentials";
    }
    else
    {
      creduri = SSHEnv.DEFAULT_CONTEXT_CREDENTIALS_RESOURCE;
    }
    return sourceCredentialsFromContext(helper, creduri, scpURI);
  }
  
  protected SSHCredentials sourceCredentialsFromContext(INKFRequestContext helper, String aURI, URI scpURI) throws Exception
  {
    SSHCredentials credentials = (SSHCredentials)helper.source(aURI, SSHCredentials.class);

    if(scpURI.getUserInfo() != null)
    {
      // The sourced credentials may be shared with other requests, so the URL's user goes on a copy.
      SSHCredentials sourced = credentials;
      credentials = new SSHCredentials();
      credentials.setPassword(sourced.getPassword());
      credentials.setPublicKey(sourced.getPublicKey());
      credentials.setUser(scpURI.getUserInfo());
    }
    return credentials;
  }

  protected ILongReadableBinaryStreamRepresentation scpGet(URI aURI,
      SSHCredentials credentials) throws Exception
  {
    Connection conn = getConnection(aURI);
    try
    {
      SCPClient scp = getAuthenticatedClient(conn, credentials);
      File f = File.createTempFile("nk-ssh", null);
      f.deleteOnExit();
      FileOutputStream fos = new FileOutputStream(f);
      scp.get(aURI.getPath(), fos);
      fos.close();
      return new TransientFileRepresentation(f);
    }
    finally
    {
      conn.close();
    }
  }
  
  protected void scpPut(URI aURI, File f, SSHCredentials credentials) throws Exception
  {
    Connection conn = getConnection(aURI);
    try
    {
      SCPClient scp = getAuthenticatedClient(conn, credentials);
      // Splits at the last slash: "/tmp/out/a.txt" gives file "a.txt" and directory "/tmp/out",
      // and "/a.txt" gives directory "". If the path has no slash, fileSplit is -1 and
      // substring(0, -1) throws.
      int fileSplit = aURI.getPath().lastIndexOf("/");
      String remoteFile = aURI.getPath().substring(fileSplit+1);
      String remoteDirectory = aURI.getPath().substring(0, fileSplit);
      // The uploaded file gets mode 0600, which is read and write for the owner only.
      scp.put(f.toString(), remoteFile, remoteDirectory, "0600");
    }
    finally
    {
      conn.close();
    }
  }
  protected Boolean scpDelete(URI aURI, SSHCredentials credentials) throws Exception
  {
    Connection conn = getConnection(aURI);
    try
    {
      SFTPv3Client sftp = getAuthenticatedSFTPClient(conn, credentials);
      // lstat describes a symlink itself rather than its target, so a link to a regular file is
      // still refused. If the path does not exist, lstat's exception propagates.
      SFTPv3FileAttributes fa = sftp.lstat(aURI.getPath());
      if(fa.isRegularFile())
      {
        sftp.rm(aURI.getPath());
      }
      else
      {
        throw new NKFException("Delete not allowed", "Attempt to delete directory or symlink");
      }
      return Boolean.TRUE;
    }
    finally
    {
      conn.close();
    }
  }
  
  protected Boolean scpExists(URI aURI, SSHCredentials credentials) throws Exception
  {
    Connection conn = getConnection(aURI);
    try
    {
      SFTPv3Client sftp = getAuthenticatedSFTPClient(conn, credentials);
      SFTPv3FileAttributes fa = null;
      try
      {
        // Any SFTPException from lstat is taken to mean the path is absent, so the result is then
        // false. Because lstat does not follow links, a dangling symlink still counts as existing.
        fa = sftp.lstat(aURI.getPath());
      }
      catch (SFTPException ex)
      {
        
      }
      return new Boolean(fa !=null);
    }
    finally
    {
      conn.close();
    }
  }
  /**
   * The connection is closed only on failure. On success the returned wrapper owns the open
   * connection, and whoever receives it must close it.
   */
  protected AuthenticatedSSHConnection getAuthenticatedSSHConnection(URI aURI,
      SSHCredentials credentials) throws Exception
  {
    Connection conn = getConnection(aURI);
    try
    {
      authenticateConnection(conn, credentials);
      return new AuthenticatedSSHConnection(conn);
    }
    catch(Exception e)
    {
      conn.close();
      throw e;
    }
  }
  protected Connection getConnection(URI scpURI) throws Exception
  {
    String host = null;
    if(null != scpURI.getHost())
    {
      host = scpURI.getHost();
      int port = SSHEnv.DEFAULT_SSH_PORT;
      if(-1 != scpURI.getPort())
      {
        port = scpURI.getPort();
      }
      // Only builds the Connection object; no network traffic happens until authenticateConnection
      // calls connect.
      return new Connection(host, port);
    }
    else
    {
      throw new Exception("Remote host not specified for SCP file transfer");
    }
  }
  protected SCPClient getAuthenticatedClient(Connection conn, SSHCredentials credentials) throws Exception
  {
    // Connect and authenticate must happen before the SCP client is built on this connection.
    authenticateConnection(conn, credentials);
    return new SCPClient(conn);
  }
  protected SFTPv3Client getAuthenticatedSFTPClient(Connection conn, SSHCredentials credentials) throws Exception
  {
    authenticateConnection(conn, credentials);
    return new SFTPv3Client(conn);
  }
  
  protected void authenticateConnection(Connection conn, SSHCredentials credentials) throws Exception
  {
    // Allows 5000 ms for the TCP connect and 5000 ms for key exchange.
    conn.connect(null, 5000, 5000);
    // The user is checked only after connecting, so the caller's finally or catch must still close
    // the connection.
    if(credentials.getUser() == null)
    {
      throw new NKFException("Cannot authenticate SSH connection, username not specified");
    }
    // If a key is present, the password serves as that key's passphrase. Otherwise plain password
    // authentication is used. A failure in either case throws NKFException.
    if(credentials.getPublicKey() != null)
    {
      if(!conn.authenticateWithPublicKey(credentials.getUser(), credentials.getPublicKey(), credentials.getPassword()))
      {
        throw new NKFException("Could not authenticate SSH connection with public key");
      }
    }
    else
    {
      if(!conn.authenticateWithPassword(credentials.getUser(), credentials.getPassword()))
      {
        throw new NKFException("Could not authenticate SSH connection with password");
      }
    }
  }  
}
