/*
 * Uploads the "local" argument to the "remote" URI over SCP. The data is first written to a temp
 * file because scpPut sends a local file, and the remote copy gets mode 0600. The temp file is
 * deleted in the finally block whether or not the upload succeeds, and the response carries no
 * value and expires at once.
 */
package org.dorvitor.client.ssh.accessor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;

public class sshPutAccessor extends BaseSCPAccessor
{

  public sshPutAccessor()
  {
    declareThreadSafe();
    declareSourceRepresentation(Void.class);
  }

  public void onSource(INKFRequestContext context) throws Exception
  {
    URI scpURI = getRemoteURI(context);
    SSHCredentials credentials = sourceCredentials(context, scpURI);

    File f = File.createTempFile("nk-scp", null);
    try
    {
      FileOutputStream fos = new FileOutputStream(f);
      // The local data is requested as a binary stream and written out in full before the upload
      // starts.
      IBinaryStreamRepresentation bsr = (IBinaryStreamRepresentation)context.source("arg:local",IBinaryStreamRepresentation.class);
      bsr.write(fos);
      fos.close();
      scpPut(scpURI, f, credentials);
      INKFResponse resp = context.createResponseFrom(null);
      resp.setExpiry(0);

    }
    finally
    {
      f.delete();
    }
  }  
}
