/*
 * Keeps SSH local port forwards open across requests. onNew connects, authenticates, starts a
 * forwarder from a local port through the SSH server to a target host and port, and stores the
 * forwarder with its connection under a key built from the "remote" and "forward" arguments.
 * onExists looks that key up, and onDelete removes the entry and closes both parts.
 * onDecommissionEndpoint closes every forward still open, and the map is shared by all request
 * threads.
 */
package org.dorvitor.client.ssh.accessor;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.client.ssh.rep.SSHCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;

public class sshLocalPortForwardAccessor extends BaseSCPAccessor
{
  /**
   * Maps each port key to its live forwarder and connection. Entries leave the map only through
   * onDelete or decommissioning.
   */
  ConcurrentHashMap<String, ConnectionPair> mMap;

  public sshLocalPortForwardAccessor()
  {
    declareThreadSafe();
    mMap = new ConcurrentHashMap<String, ConnectionPair>(2);
  }
  
  @Override
  public void onDecommissionEndpoint() throws Exception
  {
    Set<String> s = mMap.keySet();
    for(String key : s)
    {
      // Each entry is removed before it is closed, and close errors are ignored so that one
      // failing pair cannot stop the rest from closing.
      ConnectionPair pair = mMap.remove(key);
      try
      {
        pair.close();
      }
      catch(Exception e)
      {
        //do nothing
      }
    }

    super.onDecommissionEndpoint();
  }
  
  public void onNew(INKFRequestContext context) throws Exception
  {
    URI rURI = getRemoteURI(context);
    Connection conn = getConnection(rURI);
    try
    {
      SSHCredentials credentials = sourceCredentials(context, rURI);
      authenticateConnection(conn, credentials);
      String forward =  context.getThisRequest().getArgumentValue("forward");
      // Expects "port1:host:port2". For example, "8080:localhost:5432" listens on local port 8080
      // and forwards to port 5432 on localhost as seen from the SSH server. A non-numeric port
      // throws NumberFormatException, and the catch closes the connection.
      String[] fs = forward.split(":");
      if(fs.length != 3)
      {
        throw new Exception("Incorrect format for forward argument.  Must be port1:host:port2 ");
      }
      int port1 = Integer.parseInt(fs[0]);
      int port2 = Integer.parseInt(fs[2]);
      // The response is this request's own identifier, which the caller can use later for exists
      // or delete.
      String result = context.getThisRequest().getIdentifier().toString();
      String key = getPortKey(context);
      
      // Rejects a second forward with the same remote and forward arguments before another
      // forwarder is created.
      if(mMap.get(key) != null)
      {
        throw new Exception("Port forwarding already established");
        
      }
      // From here on, the stored pair owns the connection and keeps it open until it is closed.
      LocalPortForwarder lpf1 = conn.createLocalPortForwarder(port1, fs[1], port2);
      
      mMap.put(key, new ConnectionPair(lpf1, conn));
      context.createResponseFrom(result);
    }
    catch(Exception e)
    {
      // The forward holds the connection open only once it is established.
      conn.close();
      throw e;
    }
  }
  
  public void onExists(INKFRequestContext context) throws Exception
  {
    String key = getPortKey(context);
    ConnectionPair pair = mMap.get(key);
    context.createResponseFrom(Boolean.valueOf(pair!=null));
  }

  public void onDelete(INKFRequestContext context) throws Exception
  {
    String key = getPortKey(context);
    ConnectionPair pair = mMap.remove(key);

    if(pair != null)
    {
      pair.close();
    }
    else
    {
      throw new Exception("Unknown local port forward - cannot close connection");
    }
    context.createResponseFrom(Boolean.TRUE);
  }
  
  public String getPortKey(INKFRequestContext context)
  {
    String part1 = context.getThisRequest().getArgumentValue("remote");
    String part2 = context.getThisRequest().getArgumentValue("forward");
    return part1+"::LPF::"+part2;
  }
  
  /**
   * Bundles a forwarder with the connection it runs on, so that both can be closed together.
   */
  class ConnectionPair
  {
    private LocalPortForwarder mLocalPortForward;
    private Connection mConnection;

    public ConnectionPair(LocalPortForwarder aLPF, Connection aConn)
    {
      mLocalPortForward = aLPF;
      mConnection = aConn;
    }
    
    public void close() throws Exception
    {
      // The forwarder is closed before its connection; if that close throws, the connection is
      // left open.
      mLocalPortForward.close();
      mConnection.close();
    }
  }


}
