package org.dorvitor.client.http.endpoint;

import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.dorvitor.client.http.representation.IHttpClientConfig;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * A new connection pool for the config given by value as key, sized by its connection settings.
 * The client built on it shuts it down when it closes.
 */
public class HttpAsyncClientDefaultConnectionManagerAccessor extends StandardAccessorImpl
{
  public HttpAsyncClientDefaultConnectionManagerAccessor()
  {
    declareThreadSafe();
    declareSourceRepresentation(PoolingNHttpClientConnectionManager.class);
  }
  
  public void onSource(INKFRequestContext aContext) throws Exception
  {
    IHttpClientConfig config = (IHttpClientConfig)aContext.source("arg:key", IHttpClientConfig.class);
    PoolingNHttpClientConnectionManager manager = new PoolingNHttpClientConnectionManager(new DefaultConnectingIOReactor());
    manager.setMaxTotal(config.getMaximumTotalConnections());
    manager.setDefaultMaxPerRoute(config.getMaximumConnectionsPerHost());
    aContext.createResponseFrom(manager);
  }
}
