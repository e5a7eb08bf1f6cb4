/*
 * Returns an open, authenticated SSH connection to the host in the "remote" argument, using
 * credentials from the request or from the context default. The response expires at once, and the
 * receiver owns the connection and must close it.
 */
package org.dorvitor.client.ssh.accessor;

import java.net.URI;

import org.dorvitor.client.ssh.rep.AuthenticatedSSHConnection;
import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;

public class sshAuthConnAccessor extends BaseSCPAccessor
{
  public sshAuthConnAccessor()
  {
    declareThreadSafe();
    declareSourceRepresentation(AuthenticatedSSHConnection.class);
  }
  
  public void onSource(INKFRequestContext context) throws Exception
  {
    URI scpURI = getRemoteURI(context);
    SSHCredentials credentials = sourceCredentials(context, scpURI);
    Object result = getAuthenticatedSSHConnection(scpURI, credentials);
    INKFResponse resp = context.createResponseFrom(result);
    resp.setExpiry(0);
  }  
}
