/*
 * Runs the "command" argument on the host given by "remote" and returns its standard output as a
 * binary stream read from a temp file. The response expires at once, so every request runs the
 * command again.
 */
package org.dorvitor.client.ssh.accessor;

import java.net.URI;

import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

public class sshExecAccessor extends BaseSCPAccessor
{
  public sshExecAccessor()
  {
    declareThreadSafe();
    declareSourceRepresentation(IReadableBinaryStreamRepresentation.class);
  }
  
  public void onSource(INKFRequestContext context) throws Exception
  {
    URI scpURI = getRemoteURI(context);
    SSHCredentials credentials = sourceCredentials(context, scpURI);
    String command = (String)context.source("arg:command", String.class);
    Object result = sshExec(command, scpURI, credentials);
    INKFResponse resp = context.createResponseFrom(result);
    resp.setExpiry(0);
  }
}
