/*
 * Performs outbound HTTP requests asynchronously for kernel requests and answers each one later
 * from a client callback. onSource reads the request's arguments (url, config, state, oauth,
 * headers, cache, body or nvp), builds a request of the method chosen by activeType, and gets an
 * async client from getHttpClient. It then executes the request with a method-specific callback
 * and declares that it gives no immediate response. When the exchange ends, the callback writes
 * any changed cookie state back and builds a response carrying the body, status code, response
 * headers and mime type. It hands that response, or an error, to the context's
 * handleAsyncResponse. Started clients are shared through mClientMap, keyed by config, and all of
 * them are closed when the endpoint is decommissioned.
 */
package org.dorvitor.client.http.endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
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
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.dorvitor.client.http.representation.HttpCacheRepresentation;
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

public class HttpClientAsyncAccessorImpl extends HttpClientAccessorBase
   {
   /**
    * Holds the most recently constructed instance. getInstance returns null until a constructor
    * has run, and a later construction replaces the earlier one.
    */
   private static HttpClientAsyncAccessorImpl sInstance;

   /**
    * Clients are reused by config key, so the config's equals and hashCode decide when two
    * requests share a client. The synchronized wrapper's own lock is the one
    * onDecommissionEndpoint holds while it empties the map.
    */
   private Map<IHttpClientConfig,CloseableHttpAsyncClient>mClientMap=Collections.synchronizedMap(new HashMap<IHttpClientConfig,CloseableHttpAsyncClient>());

   public HttpClientAsyncAccessorImpl()
      {
      sInstance=this;
      }

   public static HttpClientAsyncAccessorImpl getInstance()
      {
      return sInstance;
      }

   @Override
   public void onDecommissionEndpoint() throws Exception
      {
      // Every client is closed and removed from the map before the base decommission runs. A
      // failing close is only printed, so the remaining clients are still closed. The map's lock
      // is held while it is walked, so a request cannot add a client meanwhile.
      synchronized (mClientMap)
         {
         for (Iterator<IHttpClientConfig> iter=mClientMap.keySet().iterator(); iter.hasNext();)
            {
            // The client is read before iter.remove, because the entry is no longer in the map
            // afterwards. Removing through the iterator keeps the walk valid while entries are
            // deleted.
            CloseableHttpAsyncClient client=mClientMap.get(iter.next());
            iter.remove();
            try
               {
               client.close();
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            }
         }
      super.onDecommissionEndpoint();
      }
   
   @Override
   public void onSource(INKFRequestContext aContext) throws Exception
      {
      // Each call starts with a fresh context. When a state argument is given, this is replaced by
      // the shared state's context, so cookies and credentials carry across the requests that use
      // that state.
      HttpClientContext httpClientContext=HttpClientContext.create();
      String stateuri=null;
      Object stateref=null;
      List<Cookie>cookieref=null;
      // Only the argument's presence is tested here. Its value is the URI of the cache service
      // that the GET branch and its callback call.
      boolean cache=aContext.getThisRequest().argumentExists("cache");
      
      IHttpClientConfig httpConfig;
      // An explicit config argument wins; otherwise the default config resource is used.
      if (aContext.getThisRequest().argumentExists("config"))
         {
         httpConfig=(IHttpClientConfig)aContext.source("arg:config",IHttpClientConfig.class);
         }
      else
         {
         httpConfig=(IHttpClientConfig)aContext.source("res:/etc/DefaultHTTPClientConfig.xml",IHttpClientConfig.class);
         }
      
      String url=aContext.getThisRequest().getArgumentValue("url");
      // The escaped URL is the one used for the request, and also as the cache key passed to the
      // cache service.
      url=escapeURL(url);
      stateuri=aContext.getThisRequest().getArgumentValue("state");

      if (stateuri!=null)
         {
         // A state identifier beginning with active:httpState is used as given. Any other state
         // argument is sourced as a String, and that string is the URI of the state.
         if (stateuri.startsWith("active:httpState"))
            {
            // no need to dereference
            }
         else
            {
            stateuri=(String)aContext.source("arg:state",String.class);
            }
         HttpStateRepresentation sa=(HttpStateRepresentation)aContext.source(stateuri,HttpStateRepresentation.class);
         httpClientContext=sa.getState();
         }
      // The cookie list read here is what sinkCookieState later compares with the store. A freshly
      // created context has no cookie store, so without a state argument cookieref stays null and
      // the state is never written back.
      stateref=httpClientContext.getCookieStore();
      if (stateref!=null)
         {
         cookieref=((CookieStore)stateref).getCookies();
         }
      OAuthCredentials oauth=null;
      if (aContext.getThisRequest().argumentExists("oauth"))
         {
         oauth=(OAuthCredentials)aContext.source("arg:oauth",OAuthCredentials.class);
         }
      String headeruri=aContext.getThisRequest().getArgumentValue("headers");
      IHDSNode headers=null;
      // The headers argument is sourced only when its value is non-null, and is then applied to
      // whichever method is built below.
      if (headeruri!=null)
         {
         headers=(IHDSNode)aContext.source("arg:headers",IHDSNode.class);
         }
      // An activeType that has no entry in mModes yields null here, and intValue then throws
      // before any request is built or executed.
      Integer mode=(Integer)mModes.get(aContext.getThisRequest().getArgumentValue("activeType"));
      switch (mode.intValue())
         {
         case 1: // GET
            boolean remote=true;
            HttpCacheRepresentation cacheRep=null;
            // With caching on, the cache service is asked for its entry for this URL. A returned
            // entry supplies the tag sent as If-None-Match, so the server can reply 304 and the
            // callback can answer from the cached copy.
            if (cache)
               {
               INKFRequest req=aContext.createRequest(aContext.getThisRequest().getArgumentValue("cache"));
               req.addArgument("url",url);
               req.setRepresentationClass(HttpCacheRepresentation.class);
               cacheRep=(HttpCacheRepresentation)aContext.issueRequest(req);
               }
            if (remote) 
               {
               HttpGet get = new HttpGet(url);
               if (headers!=null)
                  {
                  setRequestHeaders(get,headers);
                  }
               
               if (cacheRep!=null)
                  {
                  get.setHeader("If-None-Match", cacheRep.getTag());
                  }
               
               // GET passes false as entityEnclosingMethod; PUT, POST and PATCH pass true.
               CloseableHttpAsyncClient client=getHttpClient(httpConfig,httpClientContext,false,aContext,url);
               if (oauth!=null)
                  {
                  oauthSignRequest(get,oauth);
                  }
               String cacheurl=null;
               // cacheurl stays null unless caching was requested, and the GET callback only
               // stores a 200 reply in the cache when it is non-null.
               if (cache)
                  {
                  cacheurl=url;
                  }
               
               // execute returns at once. The kernel request is completed later by the callback,
               // on the client's threads.
               client.execute(get,httpClientContext,new GetFutureCallbackImpl(aContext,get,client,httpClientContext,cookieref,stateuri,cacheurl,cacheRep));
               }
            break;
         case 2: // PUT
            //We are building a HttpPut method copying a stream representation from an internal resource
            HttpPut put = new HttpPut(url);
            // PUT, POST and PATCH, the three methods that carry a body, all set the same
            // expect-continue parameter.
            put.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
            if (headers!=null)
               {
               setRequestHeaders(put,headers);
               }
            // Unlike POST, PUT sources arg:body without first checking that the argument exists.
            // The body's mime type comes from the sourced response, not from the representation.
            INKFResponseReadOnly resp = (INKFResponseReadOnly) aContext.sourceForResponse("arg:body",IReadableBinaryStreamRepresentation.class);
            IReadableBinaryStreamRepresentation rep = (IReadableBinaryStreamRepresentation) resp.getRepresentation();
            put.setEntity(new ReadableBinaryRequestEntity(rep, resp.getMimeType()));
            CloseableHttpAsyncClient client=getHttpClient(httpConfig,httpClientContext,true,aContext,url);
            if (oauth!=null)
               {
               oauthSignRequest(put,oauth);
               }
            client.execute(put,httpClientContext,new PutFutureCallbackImpl(aContext,put,client,httpClientContext,cookieref,stateuri));
            break;
         // POST takes body before nvp: if both are given, nvp is ignored. If neither is given, the
         // POST is sent without an entity.
         case 3: // POST
            HttpPost post = new HttpPost(url);
            post.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
            if (headers!=null)
               {
               setRequestHeaders(post,headers);
               }
            //We are building a HttpPost method copying a stream representation from an internal resource
            if (aContext.getThisRequest().argumentExists("body"))
               {
               INKFResponseReadOnly<IReadableBinaryStreamRepresentation> respr = (INKFResponseReadOnly<IReadableBinaryStreamRepresentation>)aContext.sourceForResponse("arg:body",IReadableBinaryStreamRepresentation.class);
               IReadableBinaryStreamRepresentation r = (IReadableBinaryStreamRepresentation) respr.getRepresentation();
               post.setEntity(new ReadableBinaryRequestEntity(r, respr.getMimeType()));
               }
            else if (aContext.getThisRequest().argumentExists("nvp"))
               {
               // Each child node becomes one form field named after the node. A value that is not
               // a String makes the cast throw, and the request is then not sent.
               IHDSNode nvpa=(IHDSNode)aContext.source("arg:nvp",IHDSNode.class);
               List <NameValuePair> formparams = new ArrayList <NameValuePair>();
               for (IHDSNode n : nvpa.getChildren())
                  {
                  formparams.add(new BasicNameValuePair(n.getName(), (String)n.getValue()));
                  }
               // For example, children a=1 and b=x y are sent as a UTF-8 url-encoded form body
               // a=1&b=x+y.
               UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
               post.setEntity(entity);
               }
            // client, resp and rep are declared in the PUT case. Java gives the whole switch one
            // scope, so later cases may assign them but must do so before use.
            client=getHttpClient(httpConfig,httpClientContext,true,aContext,url);
            if (oauth!=null)
               {
               oauthSignRequest(post,oauth);
               }
            client.execute(post,httpClientContext,new PostFutureCallbackImpl(aContext,post,client,httpClientContext,cookieref,stateuri));
            break;
         case 4: // HEAD
            HttpHead head = new HttpHead(url);
            if (headers!=null)
               {
               setRequestHeaders(head,headers);
               }
            // HEAD and DELETE send no entity, so they ask for a client with entityEnclosingMethod
            // false.
            client=getHttpClient(httpConfig,httpClientContext,false,aContext,url);
            if (oauth!=null)
               {
               oauthSignRequest(head,oauth);
               }
            client.execute(head,httpClientContext,new HeadFutureCallbackImpl(aContext,head,client,httpClientContext,cookieref,stateuri));
            break;
         case 5: // DELETE
            HttpDelete delete = new HttpDelete(url);
            if (headers!=null)
               {
               setRequestHeaders(delete,headers);
               }
            client=getHttpClient(httpConfig,httpClientContext,false,aContext,url);
            if (oauth!=null)
               {
               oauthSignRequest(delete,oauth);
               }
            client.execute(delete,httpClientContext,new DeleteFutureCallbackImpl(aContext,delete,client,httpClientContext,cookieref,stateuri));
            break;
         case 6: // PATCH
            //We are building a HttpPatch method copying a stream representation from an internal resource
            HttpPatch patch = new HttpPatch(url);
            patch.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
            if (headers!=null)
               {
               setRequestHeaders(patch,headers);
               }
            // PATCH reads its body exactly as PUT does, reusing the variables declared there.
            resp = (INKFResponseReadOnly) aContext.sourceForResponse("arg:body",IReadableBinaryStreamRepresentation.class);
            rep = (IReadableBinaryStreamRepresentation) resp.getRepresentation();
            patch.setEntity(new ReadableBinaryRequestEntity(rep, resp.getMimeType()));
            client=getHttpClient(httpConfig,httpClientContext,true,aContext,url);
            if (oauth!=null)
               {
               oauthSignRequest(patch,oauth);
               }
            client.execute(patch,httpClientContext,new PatchFutureCallbackImpl(aContext,patch,client,httpClientContext,cookieref,stateuri));
            break;
         default:
            break;
         }
      
      // Reached even after execute has been called. The real answer arrives through
      // handleAsyncResponse, not through the return of onSource.
      aContext.setNoResponse();
      }
   
   /**
    * One client is cached per config and reused while it is running. The proxy, the proxy
    * credentials and the request config built here stay in force for every later request with an
    * equal config, whatever its URL or method; whether a request goes through the proxy is decided
    * by the host of its own URL. Synchronized so concurrent requests with one config build at most
    * one client.
    */
   protected synchronized CloseableHttpAsyncClient getHttpClient(IHttpClientConfig cfg, HttpClientContext state, boolean entityEnclosingMethod, INKFRequestContext aContext, String aURL) throws Exception
      {
      CloseableHttpAsyncClient client = null;
      
      // A cached client that is no longer running is not reused. A new one is built, and the put
      // at the end overwrites the stale entry.
      client = mClientMap.get(cfg);
      if ( client != null && client.isRunning())
         {
         return client;
         }   
      
      // Proxy authentication preferences and target authentication order are added to this builder
      // below, before it is built into the client's default request config.
      RequestConfig.Builder rqb=getAndIntitiallyConfigureRequestConfigBuilder(cfg,state,entityEnclosingMethod,aContext,aURL);

      NHttpClientConnectionManager cm=null;
      Object manager;
      
      // A connectionManager argument takes precedence. Otherwise a pooling manager is requested
      // from the default connection manager service, keyed by this config, and its expired
      // connections are closed before the new client takes it over.
      if (aContext.getThisRequest().argumentExists("connectionManager"))
         {
         manager = (NHttpClientConnectionManager)aContext.source("arg:connectionManager", NHttpClientConnectionManager.class);
         }
      else
         {
         INKFRequest req=aContext.createRequest("active:httpAsyncClientDefaultConnectionManager");
         req.addArgumentByValue("key", cfg);
         req.setRepresentationClass(PoolingNHttpClientConnectionManager.class);
         req.setHeader("exclude-dependencies", true);
         PoolingNHttpClientConnectionManager connMgr = (PoolingNHttpClientConnectionManager) aContext.issueRequest(req);
         connMgr.closeExpiredConnections();
         manager=connMgr;  
         }
      
      HttpAsyncClientBuilder cb = HttpAsyncClientBuilder.create()
            .setUserAgent(cfg.getUserAgent());

      // If no manager was obtained, the builder keeps its own default connection manager.
      if (manager != null )
         {
         cb.setConnectionManager((NHttpClientConnectionManager)manager);
         }
      
      // Setup proxy if relevant
      String proxyHost=cfg.getProxyHost();
      
      if (proxyHost!=null)
         {
         // The two-argument HttpHost constructor gives the proxy the plain http scheme.
         final HttpHost proxy=new HttpHost(proxyHost, cfg.getProxyPort());
         
         // Hosts excluded from proxying are connected directly, decided for each request's URL.
         cb.setRoutePlanner(new DefaultProxyRoutePlanner(proxy)
            {
            protected HttpHost determineProxy(HttpHost aTarget, HttpRequest aRequest, HttpContext aHttpContext) throws HttpException
               {
               // Returning null from determineProxy makes the planner route straight to the
               // target. For example, if cfg excludes a given host, requests to that host skip the
               // proxy while every other host goes through it.
               return cfg.isProxyingExcluded(aTarget.getHostName()) ? null : proxy;
               }
            });
         
         String user = cfg.getProxyUser();
         String password = cfg.getProxyPassword();
         Credentials creds=null;
         //the domain is populated only if NTLM credentials are supplied
         if (cfg.getProxyNTLMDomain()!=null)
            {
            creds = new NTCredentials(user, password, cfg.getProxyNTLMHost(),cfg.getProxyNTLMDomain());
            List<String> authpref = new ArrayList<String>();
            authpref.add("NTLM");
            rqb.setProxyPreferredAuthSchemes(authpref);
            aContext.logRaw(5, "Registered NTLM proxy route and set PROXY_AUTH_PREF to NTLM");
            }
         else if (user != null && password != null) 
            {
            creds=new UsernamePasswordCredentials(user, password);
            }

         if (creds!=null)
            {
            // Proxy credentials go into the context's own provider, creating one if absent.
            // With a state argument that provider lives in the shared state, so they persist
            // there. It is also the client's default for requests with another context.
            CredentialsProvider cp = state.getCredentialsProvider(); 
            if (cp==null)
               {
               cp=new BasicCredentialsProvider();
               state.setCredentialsProvider(cp);
               }
            cb.setDefaultCredentialsProvider(cp);
            
            // The scope is bound to the proxy's host and port, so these credentials are offered
            // only when that proxy asks for them.
            AuthScope scope=new AuthScope(proxyHost, cfg.getProxyPort());
            cp.setCredentials(scope, creds);
            }
         }
  
      rqb.setTargetPreferredAuthSchemes(cfg.getAuthPreferenceOrder());

      cb.setDefaultRequestConfig(rqb.build());
      
      // The client is started before it is cached, so the isRunning check lets later calls with an
      // equal config return it directly.
      client = cb.build();
      client.start();
      mClientMap.put(cfg, client);
      
      return client;
      }
   
   /**
    * Common completion plumbing for the method callbacks. failed and cancelled report errors,
    * while each subclass overrides completed to build its own result. The casts to NKFContextImpl
    * and NKFResponseImpl require the context and its responses to be those implementations.
    */
   class BaseFutureCallbackImpl implements FutureCallback<HttpResponse>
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
      
      /**
       * The exception from the client is wrapped as the kernel request's response, so the caller
       * receives it as an error.
       */
      public void failed(Exception e)
         {
         INKFResponse vResponse = mContext.createResponseFrom(e);
         IResponse vKernelResponse=((NKFResponseImpl)vResponse).getKernelResponse();
         ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
         }

      /**
       * Cancellation carries no exception of its own, so a fixed NKFException is reported in its
       * place.
       */
      public void cancelled()
         {
         NKFException e = new NKFException("HTTP Request Cancelled");
         INKFResponse vResponse = mContext.createResponseFrom(e);
         IResponse vKernelResponse=((NKFResponseImpl)vResponse).getKernelResponse();
         ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
         }
      
      @Override
      public void completed(HttpResponse response)
         {
         //handled by sub classes
         }
      
      /**
       * Writes the whole client context back to the state URI only when the store's current
       * cookies differ from the list taken before the request. For example, [a] before and [a, b]
       * after compare unequal, so the state is sunk; an unchanged list skips the write.
       */
      public void sinkCookieState() throws Exception
         {
         CookieStore cs = mState.getCookieStore();
         if (cs!=null && mCookieRef!=null && !(mCookieRef.equals(cs.getCookies())))
            {
            HttpStateRepresentation sa = new HttpStateRepresentation(mState);
            mContext.sink(mStateURI,sa);
            }
         }
      
      /**
       * EntityUtils.consume reads any unread content and closes the entity's stream, which lets
       * the connection go back to its pool for reuse.
       */
      public void gracefullyReleaseConnection(HttpResponse response) throws Exception
         {
         if (response!=null)
            {
            // Ensure entity is completely read and connection can be reused
            HttpEntity entity=response.getEntity(); 
            if (entity!=null)
               {
               EntityUtils.consume(entity);
               }
            }
         }
      
      /**
       * The status code and all response headers travel as response headers alongside the result.
       * The mime type is taken from the first Content-Type header.
       */
      public INKFResponse prepareDorviTorResponse(HttpResponse response, Object result) throws Exception
         {
         INKFResponse resp = mContext.createResponseFrom(result);
         resp.setHeader("HTTP_ACCESSOR_STATUS_CODE_METADATA",response.getStatusLine().getStatusCode());
         resp.setHeader("HTTP_ACCESSOR_RESPONSE_HEADERS_METADATA", HttpClientAsyncAccessorImpl.this.getResponseHeaders(response.getAllHeaders()));
         resp.setMimeType(getResponseMimeType(response));
         return resp;
         }

      public String getResponseMimeType(HttpResponse response)
         {
         String returnmimetype=HttpClientAsyncAccessorImpl.this.getContentType(response.getFirstHeader("Content-Type"));
         return returnmimetype;
         }
      
      /**
       * Hands the finished response to the context. This is the step that completes the kernel
       * request that onSource left without a response.
       */
      public void issueAsyncDorviTorResponse(INKFResponse resp)
         {
         IResponse vKernelResponse=((NKFResponseImpl)resp).getKernelResponse();
         ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);
         }
      
      /**
       * Reports exceptions thrown inside a completed method the same way failed reports client
       * errors.
       */
      public void handleAsyncException(Exception e)
         {
         INKFResponse vResponse = mContext.createResponseFrom(e);
         IResponse vKernelResponse=((NKFResponseImpl)vResponse).getKernelResponse();
         ((NKFContextImpl)mContext).handleAsyncResponse(vKernelResponse);  
         }
      
      }
   
   /**
    * Completes GET requests. It can answer from the cached copy on a 304 reply, and it can store a
    * fresh 200 reply in the cache.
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

      @Override
      public void completed(HttpResponse response)
         {
         try
            {
            // Cookie state is sunk first, whatever the status code, so cookies set by error
            // replies are kept as well.
            sinkCookieState();
            // The body is converted before the status check. On a 304 this converted result is
            // discarded in favour of the cached representation.
            Object result = getRepresentationFromHttpResponse(response);
            
            if (response.getStatusLine().getStatusCode() == 304)
               {
               result = mCacheRep;
               }
            else if (response.getStatusLine().getStatusCode() == 200 && mCacheURL!=null)
               {
               // A 200 reply is stored only when it carries an ETag, since that tag is what the
               // next request sends as If-None-Match. The cast of result to
               // ByteArrayRepresentation throws if the conversion produced another type, and the
               // error is then reported instead of the reply.
               String etag=(String)HttpClientAsyncAccessorImpl.this.getResponseHeaders(response.getAllHeaders()).getFirstValue("ETag");
               if (etag!=null)
                  {
                  INKFRequest req=mContext.createRequest(mContext.getThisRequest().getArgumentValue("cache"));
                  req.addArgument("url",mCacheURL);
                  req.addPrimaryArgument(new HttpCacheRepresentation(etag, getResponseMimeType(response),0L,(ByteArrayRepresentation)result));
                  req.setVerb(2); // sink
                  mContext.issueRequest(req);
                  }
               } 
            INKFResponse resp = prepareDorviTorResponse(response, result);
            // A positive value from getExpires gives the timed expiry form. Zero or a negative
            // value falls back to setExpiry(0).
            long expires=getExpires(response);
            
            if (expires > 0)
               {
               resp.setExpiry(1,expires);
               }
            else
               {
               resp.setExpiry(0);
               }
            issueAsyncDorviTorResponse(resp);
            }
         catch (Exception e)
            {
            handleAsyncException(e);
            }
         finally
            {
            // Runs on every path, after the response or the error has been handed on, and is
            // followed by consuming any remaining entity.
            mGet.abort();
            try
               {
               gracefullyReleaseConnection(response);
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            } 
         }
      }
   
   /**
    * Completes POST requests. The converted body is returned with setExpiry(0) on every reply,
    * whatever its status.
    */
   class PostFutureCallbackImpl extends BaseFutureCallbackImpl
      {
      HttpPost mPost;
      
      public PostFutureCallbackImpl(INKFRequestContext aContext, HttpPost aPost, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
         {
         super(aContext, aClient, aState, aCookieRef, aStateURI);
         mPost = aPost;
         }

      @Override
      public void completed(HttpResponse response)
         {
         try
            {
            sinkCookieState();
            INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response));
            resp.setExpiry(0);
            issueAsyncDorviTorResponse(resp);
            }
         catch (Exception e)
            {
            handleAsyncException(e);
            }
         finally
            {
            mPost.abort();
            try
               {
               gracefullyReleaseConnection(response);
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            } 
         }
      }
   
   /**
    * Completes PUT requests the same way as POST, with setExpiry(0) on every reply.
    */
   class PutFutureCallbackImpl extends BaseFutureCallbackImpl
      {
      HttpPut mPut;
      
      public PutFutureCallbackImpl(INKFRequestContext aContext, HttpPut aPut, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
         {
         super(aContext, aClient, aState, aCookieRef, aStateURI);
         mPut = aPut;
         }
      
      @Override
      public void completed(HttpResponse response)
         {
         try
            {
            sinkCookieState();
            INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response));
            resp.setExpiry(0);
            issueAsyncDorviTorResponse(resp);
            }
         catch (Exception e)
            {
            handleAsyncException(e);
            }
         finally
            {
            mPut.abort();
            try
               {
               gracefullyReleaseConnection(response);
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            } 
         }
      }
   
   /**
    * Completes HEAD requests. The result is the response's headers rather than a body, and expiry
    * follows getExpires as it does for GET.
    */
   class HeadFutureCallbackImpl extends BaseFutureCallbackImpl
      {
      HttpHead mHead;
      
      public HeadFutureCallbackImpl(INKFRequestContext aContext, HttpHead aHead, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
         {
         super(aContext, aClient, aState, aCookieRef, aStateURI);
         mHead = aHead;
         }

      @Override
      public void completed(HttpResponse response)
         {
         try
            {
            sinkCookieState();
            INKFResponse resp = prepareDorviTorResponse(response, getResponseHeaders(response.getAllHeaders()));
            long expires=getExpires(response);
            if (expires > 0)
               {
               resp.setExpiry(1,expires);
               }
            else
               {
               resp.setExpiry(0);
               }
            issueAsyncDorviTorResponse(resp);
            }
         catch (Exception e)
            {
            handleAsyncException(e);
            }
         finally
            {
            mHead.abort();
            try
               {
               gracefullyReleaseConnection(response);
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            } 
         }
      }
   
   /**
    * Completes DELETE requests the same way as POST, with setExpiry(0) on every reply.
    */
   class DeleteFutureCallbackImpl extends BaseFutureCallbackImpl
      {
      HttpDelete mDelete;
      
      public DeleteFutureCallbackImpl(INKFRequestContext aContext, HttpDelete aDelete, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
         {
         super(aContext, aClient, aState, aCookieRef, aStateURI);
         mDelete = aDelete;
         }
      
      @Override
      public void completed(HttpResponse response)
         {
         try
            {
            sinkCookieState();
            INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response));
            resp.setExpiry(0);
            issueAsyncDorviTorResponse(resp);
            }
         catch (Exception e)
            {
            handleAsyncException(e);
            }
         finally
            {
            mDelete.abort();
            try
               {
               gracefullyReleaseConnection(response);
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            }
         }
      }
   
   /**
    * Completes PATCH requests the same way as POST, with setExpiry(0) on every reply.
    */
   class PatchFutureCallbackImpl extends BaseFutureCallbackImpl
      {
      HttpPatch mPatch;
      
      public PatchFutureCallbackImpl(INKFRequestContext aContext, HttpPatch aPatch, CloseableHttpAsyncClient aClient, HttpClientContext aState, List<Cookie> aCookieRef, String aStateURI)
         {
         super(aContext, aClient, aState, aCookieRef, aStateURI);
         mPatch = aPatch;
         }
      
      @Override
      public void completed(HttpResponse response)
         {
         try
            {
            sinkCookieState();
            INKFResponse resp = prepareDorviTorResponse(response, getRepresentationFromHttpResponse(response));
            resp.setExpiry(0);
            issueAsyncDorviTorResponse(resp); 
            }
         catch (Exception e)
            {
            handleAsyncException(e);
            }
         finally
            {
            mPatch.abort();
            try
               {
               gracefullyReleaseConnection(response);
               }
            catch (Exception e)
               {
               e.printStackTrace();
               }
            } 
         }
      }
   
   }
