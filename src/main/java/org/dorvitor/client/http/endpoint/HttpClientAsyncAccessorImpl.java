/*
 * Turns an incoming request's arguments into an outbound HTTP request, with the method chosen by
 * activeType, and runs it on an asynchronous Apache HttpClient that is cached per config. The
 * caller is answered later from a callback. onSource reads the config, URL, optional state, OAuth,
 * headers and body, then calls getHttpClient for a running client. It executes the request with a
 * per-method callback and marks the request as having no immediate response. Each callback runs on
 * a client thread: it writes back changed cookie state, builds a response carrying the status and
 * headers, and hands it to the context, or hands over an error response on failure or
 * cancellation. One HttpClientContext, taken from the state argument when given, is shared by
 * onSource, the client and the callback, and onDecommissionEndpoint closes and forgets every
 * cached client.
 */
package org.dorvitor.client.http.endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.dorvitor.client.http.representation.HttpCacheRepresentation;
import org.dorvitor.client.http.representation.HttpClientResponseRepresentation;
import org.dorvitor.client.http.representation.HttpStateRepresentation;
import org.dorvitor.client.http.representation.IHttpClientConfig;
import org.dorvitor.client.http.representation.OAuthCredentials;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.request.IResponse;

/**
 * mModes and the helpers escapeURL, setRequestHeaders, oauthSignRequest, getExpires,
 * getContentType, getResponseHeaders and getRepresentationFromHttpResponse are inherited, since
 * none is declared or imported here.
 */
public class HttpClientAsyncAccessorImpl extends HttpClientAccessorBase
{
  /**
   * Holds the most recently constructed instance; getInstance returns null until a constructor has
   * run, and each later construction overwrites it.
   */
  private static HttpClientAsyncAccessorImpl sInstance;
  /**
   * One client holder per config. Weak keys let an entry vanish once its config is no longer
   * referenced elsewhere, after which the holder's finalizer closes the client. The synchronized
   * wrapper guards single calls, but walking its views still needs the map's own lock.
   */
  private Map<IHttpClientConfig,SelfCleaningRunningClient> mClientMap = Collections.synchronizedMap(new WeakHashMap<IHttpClientConfig,SelfCleaningRunningClient>());
  
  public HttpClientAsyncAccessorImpl()
  {
    sInstance = this;
  }
  
  public static HttpClientAsyncAccessorImpl getInstance()
  {
    return sInstance;
  }
  
  public void onDecommissionEndpoint()
  throws Exception
  {
    // The map's lock is held while it is walked, so a request cannot add a client meanwhile.
    synchronized(mClientMap)
    {
      Iterator<IHttpClientConfig> it = mClientMap.keySet().iterator();
      while(it.hasNext())
      {
        // Each value is fetched by its key, and the holder's client is closed whether or not it is
        // still running.
        SelfCleaningRunningClient cleanableClient = mClientMap.get(it.next());
        CloseableHttpAsyncClient client = cleanableClient.getRunningClient();
        try
        {
          client.close();
        }
        catch(Exception e)
        {
          // Swallow exception so the remaining clients are still closed.
          e.printStackTrace();
        }
      }
      
      // Cleared after the loop rather than removed inside it, so the iterator is not disturbed
      // while it is being walked.
      mClientMap.clear();
    }
    
    // The base class's decommission work runs only after every cached client has been closed.
    super.onDecommissionEndpoint();
  }
  
  /**
   * Builds and fires the request, then returns at once; the answer reaches the caller only through
   * the callback given to client.execute. Any exception raised before execute is thrown from here
   * as an ordinary error.
   */
  public void onSource(INKFRequestContext aContext) throws Exception
  {
    // A fresh context per call, replaced below by the shared one when a state argument is given.
    // Without one, the context has no cookie store, so cookieref stays null and cookie state is
    // never written back.
    HttpClientContext httpClientContext = HttpClientContext.create();
    CookieStore stateref = null;
    List<Cookie> cookieref = null;
    
    // The cache argument's value is the URI of a cache endpoint; only its presence is tested here,
    // and only the GET branch uses it.
    boolean cache = aContext.getThisRequest().argumentExists("cache");
    
    // Get HTTP Configuration
    IHttpClientConfig httpConfig;
    // A config argument wins over the default config resource. The config object is also the key
    // under which the client is cached, so configs that are equal by equals share one client.
    if(aContext.getThisRequest().argumentExists("config"))
    {
      httpConfig = (IHttpClientConfig)aContext.source("arg:config",IHttpClientConfig.class);
    }
    else
    {
      httpConfig = (IHttpClientConfig)aContext.source("res:/etc/DefaultHTTPClientConfig.xml",IHttpClientConfig.class);
    }
    
    // Get URL String and escape it
    String url = aContext.getThisRequest().getArgumentValue("url");
    // Escaped once; the same string is used for the request, the cache lookup and the cache store.
    url = escapeURL(url);
    
    // Message State
    String stateuri = aContext.getThisRequest().getArgumentValue("state");
    // With no state argument, stateuri stays null and the per-call context from above is kept.
    if(stateuri != null)
    {
      // optimization - if it is a state accessor don't issue a sub-request
      if(!stateuri.startsWith("active:httpState"))
      {
        // Any other state argument is resolved through arg:state to a String, which is then used
        // as the state's URI; an active:httpState URI is used as given.
        stateuri = (String)aContext.source("arg:state", String.class);
      }
        
      HttpStateRepresentation sa = (HttpStateRepresentation)aContext.source(stateuri, HttpStateRepresentation.class);
      // From here the request runs in the shared context, so cookies and credentials left by
      // earlier calls with that state apply, and changes made now are seen by later ones.
      httpClientContext = sa.getState();
    }
    
    stateref = httpClientContext.getCookieStore();
    
    if(stateref != null)
    {
      // The cookie list as it stands before the request; sinkCookieState compares against it to
      // decide whether the state must be written back.
      cookieref = stateref.getCookies();
    }
    
    // Source in OAuth Config
    OAuthCredentials oauth = null;
    if(aContext.getThisRequest().argumentExists("oauth"))
    {
      oauth = (OAuthCredentials)aContext.source("arg:oauth", OAuthCredentials.class);
    }
    
    // Setup header request propeties
    String headeruri = aContext.getThisRequest().getArgumentValue("headers");
    IHDSNode headers = null;
    if(headeruri != null)
    {
      // The headers argument's value only signals presence; the node itself is sourced through
      // arg:headers.
      headers = (IHDSNode)aContext.source("arg:headers", IHDSNode.class);
    }
    
    // Looked up from activeType; the cases build 1 GET, 2 PUT, 3 POST, 4 HEAD, 5 DELETE, 6 PATCH
    // and 7 OPTIONS.
    Integer mode = mModes.get(aContext.getThisRequest().getArgumentValue("activeType"));
    
    switch(mode.intValue()) 
    {
    case 1:
     {
      boolean remote = true;
      HttpCacheRepresentation cacheRep = null;
      if(cache)
      {
        // The cache endpoint is asked for its entry for this URL. The entry's tag becomes
        // If-None-Match, so the server can answer 304 and the callback can reply from the entry.
        INKFRequest req = aContext.createRequest(aContext.getThisRequest().getArgumentValue("cache"));
        req.addArgument("url", url);
        req.setRepresentationClass(HttpCacheRepresentation.class);
        cacheRep = (HttpCacheRepresentation)aContext.issueRequest(req);
      }
      
      if(remote)
      {
        HttpGet get = new HttpGet(url);
        if(headers != null)
        {
          setRequestHeaders(get,headers);
        }
        
        if(cacheRep != null)
        {
          get.setHeader("If-None-Match",cacheRep.getTag());
        }
             
        try
        {
          // false marks a method without a body. The client may come from mClientMap, built by an
          // earlier call with the same config.
          CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,false,aContext,url);
          
          if(oauth != null)
          {
            oauthSignRequest(get,oauth);
          }
          // A non-null cacheurl tells the callback to store a fresh 200 response in the cache
          // endpoint.
          String cacheurl = null;
          if(cache)
          {
            cacheurl = url;
          }
          
          // Returns without waiting; GetFutureCallbackImpl finishes the request on a client
          // thread.
          client.execute(get,httpClientContext,new GetFutureCallbackImpl(aContext,get,client,httpClientContext, cookieref, stateuri, cacheurl, cacheRep));
        }
        catch(Throwable ex)
        {
          throw ex;
        }
      }
     }
      break;
    case 2:
     {
      HttpPut put = new HttpPut(url);
      // Asks for Expect: 100-continue, so the server can refuse the request before the body is
      // sent.
      put.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.TRUE);
      if(headers != null)
      {
        setRequestHeaders(put,headers);
      }
      
      // PUT always sources arg:body, so a PUT without a body argument fails here before anything
      // is sent.
      INKFResponseReadOnly<IReadableBinaryStreamRepresentation> resp = aContext.sourceForResponse("arg:body", IReadableBinaryStreamRepresentation.class);
      IReadableBinaryStreamRepresentation rep = resp.getRepresentation();
      // The body is streamed from the representation and labelled with the MIME type of the
      // response it came from.
      put.setEntity(new ReadableBinaryRequestEntity(rep,resp.getMimeType()));
      
      try
      {
        // true marks a body-carrying method for the request config builder.
        CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,true,aContext,url);
        
        if(oauth != null)
        {
          // Signing is the last change made to the request before execute, after headers and
          // entity are set.
          oauthSignRequest(put,oauth);
        }
        
        client.execute(put,httpClientContext,new PutFutureCallbackImpl(aContext,put,client,httpClientContext, cookieref, stateuri));
      }
      catch(Throwable ex)
      {
        throw ex;
      }
     }
      break;
    case 3:
     {
      HttpPost post = new HttpPost(url);
      post.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.TRUE);
      if(headers != null)
      {
        setRequestHeaders(post,headers);
      }
      
      // body takes precedence over nvp; with neither, the POST is sent with no entity.
      if(aContext.getThisRequest().argumentExists("body"))
      {
        INKFResponseReadOnly<IReadableBinaryStreamRepresentation> resp = aContext.sourceForResponse("arg:body",IReadableBinaryStreamRepresentation.class);
        IReadableBinaryStreamRepresentation rep = resp.getRepresentation();
        post.setEntity(new ReadableBinaryRequestEntity(rep,resp.getMimeType()));
      }
      else if (aContext.getThisRequest().argumentExists("nvp"))
      {
        IHDSNode nvpa = (IHDSNode) aContext.source("arg:nvp", IHDSNode.class);
        List <NameValuePair> formparams = new ArrayList <NameValuePair>();
        // Each child's name and value become one form field, and each value must be a String or
        // the cast throws. For children a=1 and b="x y", the entity is a=1&b=x+y.
        for(IHDSNode n : nvpa.getChildren())
        {
          formparams.add(new BasicNameValuePair(n.getName(),(String)n.getValue()));
        }
        
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
        post.setEntity(entity);
      }
      
      try
      {
        CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,true,aContext,url);
        
        if(oauth != null)
        {
          oauthSignRequest(post,oauth);
        }
        
        client.execute(post,httpClientContext,new PostFutureCallbackImpl(aContext,post,client,httpClientContext, cookieref, stateuri));
      }
      catch(Throwable ex)
      {
        throw ex;
      }
     }
      break;
    case 4:
     {
      HttpHead head = new HttpHead(url);
      if(headers != null)
      {
        setRequestHeaders(head,headers);
      }
      
      try
      {
        CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,false,aContext,url);
        
        if(oauth != null)
        {
          oauthSignRequest(head,oauth);
        }
        
        // HeadFutureCallbackImpl answers with the response headers rather than a body.
        client.execute(head,httpClientContext,new HeadFutureCallbackImpl(aContext,head,client,httpClientContext, cookieref, stateuri));
      }
      catch(Throwable ex)
      {
        throw ex;
      }
     }
      break;
    case 5:
     {
      HttpDelete delete = new HttpDelete(url);
      if(headers != null)
      {
        setRequestHeaders(delete,headers);
      }
      
      try
      {
        CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,false,aContext,url);
        
        if(oauth != null)
        {
          oauthSignRequest(delete,oauth);
        }
        
        client.execute(delete,httpClientContext,new DeleteFutureCallbackImpl(aContext,delete,client,httpClientContext, cookieref, stateuri));
      }
      catch(Throwable ex)
      {
        throw ex;
      }
     }
      break;
    case 6:
     {
      HttpPatch patch = new HttpPatch(url);
      patch.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.TRUE);
      if(headers != null)
      {
        setRequestHeaders(patch,headers);
      }
      
      // Like PUT, PATCH requires a body argument and sources it before the client is fetched.
      INKFResponseReadOnly<IReadableBinaryStreamRepresentation> resp = aContext.sourceForResponse("arg:body", IReadableBinaryStreamRepresentation.class);
      IReadableBinaryStreamRepresentation rep = resp.getRepresentation();
      patch.setEntity(new ReadableBinaryRequestEntity(rep,resp.getMimeType()));
      
      try
      {
        CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,true,aContext,url);
        
        if(oauth != null)
        {
          oauthSignRequest(patch,oauth);
        }
        
        client.execute(patch,httpClientContext,new PatchFutureCallbackImpl(aContext,patch,client,httpClientContext, cookieref, stateuri));
      }
      catch(Throwable ex)
      {
        throw ex;
      }
     }
      break;
    case 7:
     {
      HttpOptions options = new HttpOptions(url);
      if(headers != null)
      {
        setRequestHeaders(options,headers);
      }
      
      try
      {
        CloseableHttpAsyncClient client = getHttpClient(httpConfig,httpClientContext,false,aContext,url);
        
        if(oauth != null)
        {
          oauthSignRequest(options,oauth);
        }
        
        client.execute(options,httpClientContext,new OptionsFutureCallbackImpl(aContext,options,client,httpClientContext, cookieref, stateuri));
      }
      catch(Throwable ex)
      {
        throw ex;
      }
     }
      break;
    } 
    
    // Tells the kernel that no response comes from this thread; the callback later delivers one
    // through handleAsyncResponse.
    aContext.setNoResponse();
  }

  /**
   * Only one client is kept per config, and this method is synchronized so two requests with the
   * same config cannot both build one. A cached client is reused only while it is still running; a
   * stopped one is dropped and rebuilt. Proxy, proxy credentials and request defaults are fixed
   * when the client is built and hold for every request with the same config; whether a request
   * goes through the proxy is decided by the host of its own URL.
   */
  protected synchronized CloseableHttpAsyncClient getHttpClient(IHttpClientConfig cfg, HttpClientContext state,
      boolean entityEnclosingMethod, INKFRequestContext aContext, String aURL) throws Exception
  {
    CloseableHttpAsyncClient client = null;
    SelfCleaningRunningClient cleanableClient = null;
    
    cleanableClient = mClientMap.get(cfg);
    if(cleanableClient != null)
    {
      client = cleanableClient.getRunningClient();
      // A closed client reports that it is not running, so it is dropped and rebuilt rather than
      // reused.
      if(client.isRunning())
      {
        return client;
      }
      mClientMap.remove(cfg);
      client = null;
    }
    
    // Built from this call's arguments, then extended below with the proxy auth preference and the
    // target auth order before it is frozen into the client.
    RequestConfig.Builder rqb = getAndIntitiallyConfigureRequestConfigBuilder(cfg, state, entityEnclosingMethod, aContext, aURL);
    
    NHttpClientConnectionManager manager = null;
    // A caller-supplied manager is used as given, with no pruning.
    if(aContext.getThisRequest().argumentExists("connectionManager"))
    {
      manager = (NHttpClientConnectionManager)aContext.source("arg:connectionManager", NHttpClientConnectionManager.class);
    }
    else
    {
        // Otherwise a pooled manager is requested from the default-manager endpoint, keyed by this
        // config.
        INKFRequest req = aContext.createRequest("active:httpAsyncClientDefaultConnectionManager");
        req.addArgumentByValue("key", cfg);
        req.setRepresentationClass(PoolingNHttpClientConnectionManager.class);
        req.setHeader("exclude-dependencies",true);
        PoolingNHttpClientConnectionManager connMgr = (PoolingNHttpClientConnectionManager)aContext.issueRequest(req);
        // Before the new client uses the pool, expired connections are closed, and so are
        // connections idle longer than the connect timeout, read as milliseconds. With a timeout
        // of 5000, a connection idle for 6 seconds is closed.
        connMgr.closeExpiredConnections();
        connMgr.closeIdleConnections(cfg.getConnectTimeout(), TimeUnit.MILLISECONDS);
        manager = connMgr;
    }
    
    HttpAsyncClientBuilder cb = HttpAsyncClientBuilder
    .create()
    .setUserAgent(cfg.getUserAgent());
    
    if (manager != null)
    {
      cb.setConnectionManager(manager);
    }

    String proxyHost = cfg.getProxyHost();
    if(proxyHost != null)
    {
      /**
       * Configure the proxy with its host and port,
       *   and support for NTLM
       */
      {
        final HttpHost proxy = new HttpHost(proxyHost, cfg.getProxyPort());
        // Proxy exclusion is decided for each request by the host of its URL.
        cb.setRoutePlanner(new DefaultProxyRoutePlanner(proxy)
        {
          // Returning null gives a direct route, so a host the config excludes bypasses the proxy
          // while every other host goes through it.
          protected HttpHost determineProxy(HttpHost aTarget, HttpRequest aRequest, HttpContext aHttpContext) throws HttpException
          {
            return cfg.isProxyingExcluded(aTarget.getHostName()) ? null : proxy;
          }
        });
        String user = cfg.getProxyUser();
        String password = cfg.getProxyPassword();

        Credentials proxyCredentials = null;
        // A domain selects NTLM credentials even without a username and limits proxy auth to NTLM.
        // Otherwise, plain username and password credentials are set only if both are present.
        if (cfg.getProxyNTLMDomain() != null)
        {
          proxyCredentials = new NTCredentials(user, password, cfg.getProxyNTLMHost(), cfg.getProxyNTLMDomain());

          List<String> authpref = new ArrayList<String>();
          authpref.add("NTLM");
          
          rqb.setProxyPreferredAuthSchemes(authpref);

          aContext.logRaw(5, "Registered NTLM proxy route and set PROXY_AUTH_PREF to NTLM");
        }
        else if ( user != null && password != null)
        {
          proxyCredentials = new UsernamePasswordCredentials(user, password);
        }
        
        if ( proxyCredentials != null)
        {
          // Credentials go into the request's HttpClientContext, so they persist in any shared
          // state passed in, and are the client's default for requests with another context.
          CredentialsProvider cp = state.getCredentialsProvider();

          if (cp == null)
          {
            cp = new BasicCredentialsProvider();
            state.setCredentialsProvider(cp);
          }
          cb.setDefaultCredentialsProvider(cp);

          // The credentials are registered for the proxy's host and port.
          AuthScope scope = new AuthScope(proxyHost, cfg.getProxyPort());
          cp.setCredentials(scope, proxyCredentials);
        }
      }
    }
    
    // The target auth order comes from the config and is fixed for the client's lifetime, like the
    // rest of the request defaults.
    rqb.setTargetPreferredAuthSchemes(cfg.getAuthPreferenceOrder());
    
    cb.setDefaultRequestConfig(rqb.build());
    
    client = cb.build();
    // An async client must be started before it accepts requests through execute.
    client.start();
    
    // Cached only after a successful start; if anything above throws, no entry is left, so the
    // next call tries again.
    mClientMap.put(cfg, new SelfCleaningRunningClient(client));
    return client;
  }
  
  /**
   * Finishes a GET. Beyond the common steps, it answers a 304 from the cached entry and stores a
   * fresh 200 body that carries an ETag.
   */
  class GetFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpGet mGet;
    String mCacheURL;
    HttpCacheRepresentation mCacheRep;
    
    public GetFutureCallbackImpl(INKFRequestContext aContext, HttpGet aGet, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI, String cacheurl, HttpCacheRepresentation cacheRep)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mGet = aGet;
      mCacheURL = cacheurl;
      mCacheRep = cacheRep;
    }
    
    public void completed(HttpResponse response)
    {
      try
      {
        // Cookie state is written back before the response is built, so it is saved even if
        // building the response then fails.
        sinkCookieState();

        // The body is read for every status; on a 304 it is then replaced by the cached entry.
        Object result = getRepresentationFromHttpResponse(response);
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
        {
          // Not modified: return the cached representation
          result = mCacheRep;
        }
        else if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK  && mCacheURL != null )
        {
          // Only a response with an ETag is stored. The stored body must be a
          // ByteArrayRepresentation, or the cast throws and the caller gets an error response
          // instead.
          String etag = (String)getResponseHeaders(response.getAllHeaders()).getFirstValue("ETag");
          if(etag != null)
          {
            INKFRequest req = mContext.createRequest(mContext.getThisRequest().getArgumentValue("cache"));
            req.addArgument("url",mCacheURL);

            req.addPrimaryArgument(new HttpCacheRepresentation(etag, getResponseMimeType(response), 0L, (ByteArrayRepresentation)result));
            // Sent as a SINK to the same cache endpoint and URL that were used for the lookup.
            req.setVerb(INKFRequest.VERB_SINK);
            mContext.issueRequest(req);
          }
        }

        INKFResponse resp = prepareDorviTorResponse(response, result, mContext);

        // A positive value from getExpires is passed on with expiry mode 1; zero or below sets
        // mode 0.
        long expires = getExpires(response);
        if ( expires > 0 )
        {
          resp.setExpiry(1, expires);
        }
        else
        {
          resp.setExpiry(0);
        }

        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          // Consuming what is left of the body lets the connection go back to the pool; a failure
          // here is only printed, so the request object is still released.
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        // Resets the request object once the response has been handled or has failed.
        mGet.releaseConnection();
        mGet.completed();
      }
    }
  }
  
  /**
   * POST, PUT, PATCH and DELETE callbacks share one shape: write back cookies, answer with the
   * body, and set expiry mode 0 whatever the response's caching headers say.
   */
  class PostFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpPost mPost;
    
    public PostFutureCallbackImpl(INKFRequestContext aContext, HttpPost aPost, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mPost = aPost;
    }
    
    public void completed(HttpResponse response)
    {
      try 
      {
        sinkCookieState();
        
        INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response), mContext);
        // Expiry is set to 0 regardless of any caching headers, unlike in the GET, HEAD and
        // OPTIONS callbacks.
        resp.setExpiry(0);
        
        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        mPost.releaseConnection();
        mPost.completed();
      }
    }
  }
  
  /**
   * Same steps as the POST callback, for PUT.
   */
  class PutFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpPut mPut;
    
    public PutFutureCallbackImpl(INKFRequestContext aContext, HttpPut aPut, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mPut = aPut;
    }
    
    public void completed(HttpResponse response)
    {
      try 
      {
        sinkCookieState();
        
        INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response), mContext);
        resp.setExpiry(0);
        
        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        mPut.releaseConnection();
        mPut.completed();
      }
    }
  }
  
  /**
   * Same steps as the POST callback, for PATCH.
   */
  class PatchFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpPatch mPatch;
    
    public PatchFutureCallbackImpl(INKFRequestContext aContext, HttpPatch aPatch, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mPatch = aPatch;
    }
    
    public void completed(HttpResponse response)
    {
      try 
      {
        sinkCookieState();
        
        INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response), mContext);
        resp.setExpiry(0);
        
        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        mPatch.releaseConnection();
        mPatch.completed();
      }
    }
  }
  
  /**
   * Finishes a HEAD, taking its expiry from the response like GET does.
   */
  class HeadFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpHead mHead;
    
    public HeadFutureCallbackImpl(INKFRequestContext aContext, HttpHead aHead, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mHead = aHead;
    }
    
    public void completed(HttpResponse response)
    {
      try 
      {
        sinkCookieState();
        
        // HEAD carries no body, so the map of response headers is itself the result.
        INKFResponse resp = prepareDorviTorResponse(response, getResponseHeaders(response.getAllHeaders()), mContext);
        long expires = getExpires(response);
        if ( expires > 0 )
        {
          resp.setExpiry(1, expires);
        }
        else
        {
          resp.setExpiry(0);
        }
        
        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        mHead.releaseConnection();
        mHead.completed();
      }
    }
  }
  
  /**
   * Finishes an OPTIONS request like GET, with expiry taken from the response but no cache
   * handling.
   */
  class OptionsFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpOptions mOptions;
    
    public OptionsFutureCallbackImpl(INKFRequestContext aContext, HttpOptions aOptions, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mOptions = aOptions;
    }
    
    public void completed(HttpResponse response)
    {
      try 
      {
        sinkCookieState();
        
        Object result = getRepresentationFromHttpResponse(response);

        INKFResponse resp = prepareDorviTorResponse(response, result, mContext);
        long expires = getExpires(response);
        if ( expires > 0 )
        {
          resp.setExpiry(1, expires);
        }
        else
        {
          resp.setExpiry(0);
        }
        
        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        mOptions.releaseConnection();
        mOptions.completed();
      }
    }
  }
  
  /**
   * Same steps as the POST callback, for DELETE.
   */
  class DeleteFutureCallbackImpl extends BaseFutureCallbackImpl
  {
    HttpDelete mDelete;
    
    public DeleteFutureCallbackImpl(INKFRequestContext aContext, HttpDelete aDelete, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      super(aContext, aClient, aState, aCookieRef, aStateURI);
      
      mDelete = aDelete;
    }
    
    public void completed(HttpResponse response)
    {
      try 
      {
        sinkCookieState();
        
        INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response), mContext);
        resp.setExpiry(0);
        
        issueAsyncDorviTorResponse(resp);
      }
      catch(Exception e)
      {
        handleAsyncException(e);
      }
      finally
      {
        try
        {
          gracefullyReleaseConnection(response);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        mDelete.releaseConnection();
        mDelete.completed();
      }
    }
  }
  
  /**
   * Holds what every callback needs: the waiting request context, the client, the shared HTTP
   * context, the cookie list seen before the request and the state URI to write back to.
   */
  class BaseFutureCallbackImpl implements FutureCallback <HttpResponse>
  {
    protected INKFRequestContext mContext;
    protected CloseableHttpAsyncClient mClient;
    protected HttpClientContext mState;
    protected List<Cookie> mCookieRef;
    protected String mStateURI;
    
    public BaseFutureCallbackImpl(INKFRequestContext aContext, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
    {
      mContext = aContext;
      mClient = aClient;
      mState = aState;
      mCookieRef = aCookieRef;
      mStateURI = aStateURI;
    }
    
    public void sinkCookieState() throws Exception
    {
      CookieStore cs = mState.getCookieStore();
      
      // Writes only when a state argument supplied a cookie store and the cookies now differ by
      // equals from those seen before. For example, one new cookie from Set-Cookie makes the lists
      // differ and triggers a sink.
      if(cs != null && mCookieRef != null && !mCookieRef.equals(cs.getCookies()))
      {
        HttpStateRepresentation sa = new HttpStateRepresentation(mState);
        // The whole context is wrapped and written to the state URI, not just its cookies.
        mContext.sink(mStateURI,sa);
      }
    }
    
    /**
     * Cancellation becomes an error response, so the waiting request is still answered.
     */
    public void cancelled()
    { 
      NKFException e = new NKFException("HTTP Request Cancelled");
      
      INKFResponse vResponse = mContext.createResponseFrom(e);
      IResponse vKernelResponse = ((NKFResponseImpl)vResponse).getKernelResponse();
      ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
    }
    
    /**
     * Empty here; each method's subclass overrides it with its own handling.
     */
    public void completed(HttpResponse response)
    {
    }
    
    /**
     * Transport failures reach the caller as an error response built from the exception.
     */
    public void failed(Exception e)
    {
      INKFResponse vResponse = mContext.createResponseFrom(e);
      IResponse vKernelResponse = ((NKFResponseImpl)vResponse).getKernelResponse();
      ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
    }
    
    public void gracefullyReleaseConnection(HttpResponse response) throws Exception
    {
        // A null response or one with no entity needs nothing consumed.
        if(response != null)
        {
          HttpEntity entity = response.getEntity();
          if(entity != null)
          {
            EntityUtils.consume(entity);
          }
        }
    }
    
    public INKFResponse prepareDorviTorResponse(HttpResponse response, Object result, INKFRequestContext aContext) throws Exception
    {
      //Possibly wrap result for client response res type
      if(aContext.getThisRequest().getRepresentationClass() == HttpClientResponseRepresentation.class)
      {
        result = new HttpClientResponseRepresentation(response, result);
      }
      
      INKFResponse resp = mContext.createResponseFrom(result);
      // Status code and response headers travel as response headers, so callers can read them even
      // when the result is only the body.
      resp.setHeader("HTTP_ACCESSOR_STATUS_CODE_METADATA", response.getStatusLine().getStatusCode());
      resp.setHeader("HTTP_ACCESSOR_RESPONSE_HEADERS_METADATA", getResponseHeaders(response.getAllHeaders()));
      resp.setMimeType(getResponseMimeType(response));
      
      return resp;
    }
    
    public String getResponseMimeType(HttpResponse response)
    {
      // When the response has no Content-Type header, getFirstHeader yields null and that null is
      // what getContentType receives.
      return getContentType(response.getFirstHeader("Content-Type"));
    }
    
    public void issueAsyncDorviTorResponse(INKFResponse resp)
    {
      // The casts rely on the context and response being the framework's own implementation
      // classes.
      IResponse vKernelResponse = ((NKFResponseImpl)resp).getKernelResponse();
      ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
    }
    
    public void handleAsyncException(Exception e)
    {
      // Same path as failed, used for exceptions thrown while handling a completed response.
      INKFResponse vResponse = mContext.createResponseFrom(e);
      IResponse vKernelResponse = ((NKFResponseImpl)vResponse).getKernelResponse();
      ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
    }
  }

  /** Holder that closes its client when it is garbage collected */
  private class SelfCleaningRunningClient
  {
    /**
     * The client this holder closes when the holder itself is collected.
     */
    private CloseableHttpAsyncClient mClient;
    
    public SelfCleaningRunningClient(CloseableHttpAsyncClient aClient)
    {
      mClient = aClient;
    }
    
    public CloseableHttpAsyncClient getRunningClient()
    {
      return mClient;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
      // Runs when the holder is collected, for example after its weak key has left mClientMap, so
      // the client's I/O threads are stopped even if the endpoint is never decommissioned.
      mClient.close();
    }
  }
}
