/*
 * Treats the request identifier itself as the remote URI, so a single endpoint handles download
 * (source), upload (sink), exists and delete for remote files. Every verb uses the default context
 * credentials resource and ignores any credentials argument. A user in the identifier replaces the
 * sourced user. All responses expire at once.
 */
package org.dorvitor.client.ssh.accessor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.client.ssh.util.SSHEnv;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

public class sshSchemeAccessor extends BaseSCPAccessor
{
  public sshSchemeAccessor()
  {
    declareThreadSafe();
    declareSourceRepresentation(IReadableBinaryStreamRepresentation.class);
  }
  
  public void onSource(INKFRequestContext context) throws Exception
  {
    URI scpURI = URI.create(context.getThisRequest().getIdentifier());
    SSHCredentials credentials = sourceCredentialsFromContext(context, SSHEnv.DEFAULT_CONTEXT_CREDENTIALS_RESOURCE, scpURI);
    Object result = scpGet(scpURI, credentials);
    INKFResponse resp = context.createResponseFrom(result);
    resp.setExpiry(0);
  }  

  public void onSink(INKFRequestContext context) throws Exception
  {
    URI scpURI = URI.create(context.getThisRequest().getIdentifier());
    SSHCredentials credentials = sourceCredentialsFromContext(context, SSHEnv.DEFAULT_CONTEXT_CREDENTIALS_RESOURCE, scpURI);

    File f = File.createTempFile("nk-ssh", null);
    try
    {
      FileOutputStream fos = new FileOutputStream(f);
      // The sink's primary representation is the data to upload. It is copied into a temp file
      // because scpPut takes a local file.
      IBinaryStreamRepresentation bsr = (IBinaryStreamRepresentation)context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
      bsr.write(fos);
      fos.close();
      scpPut(scpURI, f, credentials);
      INKFResponse resp = context.createResponseFrom(null);
      resp.setExpiry(0);
    }
    finally
    {
      // The temp file is removed whether or not the upload succeeded.
      f.delete();
    }
  }  

  public void onExists(INKFRequestContext context) throws Exception
  {
    URI scpURI = URI.create(context.getThisRequest().getIdentifier());
    SSHCredentials credentials = sourceCredentialsFromContext(context, SSHEnv.DEFAULT_CONTEXT_CREDENTIALS_RESOURCE, scpURI);
    // Returns false both when the path is absent and when SFTP lstat fails for any other reason.
    Object result = scpExists(scpURI, credentials);
    INKFResponse resp = context.createResponseFrom(result);
    resp.setExpiry(0);
  }  
  
  public void onDelete(INKFRequestContext context) throws Exception
  {
    URI scpURI = URI.create(context.getThisRequest().getIdentifier());
    SSHCredentials credentials = sourceCredentialsFromContext(context, SSHEnv.DEFAULT_CONTEXT_CREDENTIALS_RESOURCE, scpURI);
    // Only regular files are deleted; a directory or symlink raises an exception instead of
    // returning FALSE.
    Object result = scpDelete(scpURI, credentials);
    INKFResponse resp = context.createResponseFrom(result);
    resp.setExpiry(0);
  }
  
}
