/*
 * Answers whether the "remote" path exists, using SFTP lstat; any SFTP error counts as absent. The
 * Boolean response expires at once, so each request checks the server again.
 */
package org.dorvitor.client.ssh.accessor;

import java.net.URI;

import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;

public class sshExistsAccessor extends BaseSCPAccessor
{
  public sshExistsAccessor()
  {
    declareThreadSafe();
    declareSourceRepresentation(Boolean.class);
  }

  public void onSource(INKFRequestContext context) throws Exception
  {
    URI scpURI = getRemoteURI(context);
    SSHCredentials credentials = sourceCredentials(context, scpURI);
    Object result = scpExists(scpURI, credentials);
    INKFResponse resp = context.createResponseFrom(result);
    resp.setExpiry(0);
  }
}
