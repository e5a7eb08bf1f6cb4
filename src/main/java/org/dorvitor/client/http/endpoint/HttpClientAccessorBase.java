package org.dorvitor.client.http.endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;
import org.dorvitor.client.http.representation.IHttpClientConfig;
import org.dorvitor.client.http.representation.OAuthCredentials;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.HDSNode;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * What the HTTP client accessors share: the method each active type selects, and the translation
 * between DorviTor representations and HttpClient requests and responses.
 */
public class HttpClientAccessorBase extends StandardAccessorImpl
{
  /** activeType to method: 1 GET, 2 PUT, 3 POST, 4 HEAD, 5 DELETE, 6 PATCH, 7 OPTIONS. */
  protected Map<String,Integer> mModes = new HashMap<String,Integer>();
  
  public HttpClientAccessorBase()
  {
    declareThreadSafe();
    mModes.put("httpGet", 1);
    mModes.put("httpPut", 2);
    mModes.put("httpPost", 3);
    mModes.put("httpHead", 4);
    mModes.put("httpDelete", 5);
    mModes.put("httpPatch", 6);
    mModes.put("httpOptions", 7);
  }
  
  /**
   * Percent-encodes, as UTF-8, each character that may not stand in a URL (space, control and
   * non-ASCII characters, and "<>\^`{|}). '%' is kept, so an escaped URL passes unchanged.
   */
  protected String escapeURL(String aURL)
  {
    StringBuilder sb = new StringBuilder();
    for(byte b : aURL.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if(c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0)
      {
        sb.append((char)c);
      }
      else
      {
        sb.append(String.format("%%%02X", c));
      }
    }
    return sb.toString();
  }
  
  /** Each child of the node is sent as a header, its name and value as the header's. */
  protected void setRequestHeaders(HttpUriRequest aRequest, IHDSNode aHeaders)
  {
    for(IHDSNode header : aHeaders.getChildren())
    {
      aRequest.addHeader(header.getName(), String.valueOf(header.getValue()));
    }
  }
  
  /** Adds an OAuth 1.0a Authorization header, signed HMAC-SHA1 with the consumer and token secrets. */
  protected void oauthSignRequest(HttpUriRequest aRequest, OAuthCredentials aCredentials) throws Exception
  {
    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(aCredentials.getConsumerKey(), aCredentials.getConsumerSecret());
    consumer.setTokenWithSecret(aCredentials.getToken(), aCredentials.getTokenSecret());
    consumer.sign(aRequest);
  }
  
  /** The headers as children of a node named headers, in the order received. */
  protected IHDSNode getResponseHeaders(Header[] aHeaders)
  {
    HDSNode node = new HDSNode("headers", null);
    for(Header header : aHeaders)
    {
      node.addChild(new HDSNode(header.getName(), header.getValue()));
    }
    return node;
  }
  
  /** The header's value, or null when the response has no Content-Type. */
  protected String getContentType(Header aHeader)
  {
    return aHeader == null ? null : aHeader.getValue();
  }
  
  /**
   * The time, in ms since the epoch, until which the response may be reused: now plus the
   * Cache-Control max-age, else the Expires date; 0 when the response gives neither.
   */
  protected long getExpires(HttpResponse aResponse)
  {
    for(Header header : aResponse.getHeaders("Cache-Control"))
    {
      for(HeaderElement element : header.getElements())
      {
        if(element.getName().equalsIgnoreCase("max-age") && element.getValue() != null && element.getValue().matches("\\d+"))
        {
          return System.currentTimeMillis() + Long.parseLong(element.getValue()) * 1000;
        }
      }
    }
    Header expires = aResponse.getFirstHeader("Expires");
    Date date = expires == null ? null : DateUtils.parseDate(expires.getValue());
    return date == null ? 0 : date.getTime();
  }
  
  /** The response body, or null when the response has none. */
  protected ByteArrayRepresentation getRepresentationFromHttpResponse(HttpResponse aResponse) throws IOException
  {
    HttpEntity entity = aResponse.getEntity();
    return entity == null ? null : new ByteArrayRepresentation(EntityUtils.toByteArray(entity));
  }
  
  /** Timeouts, redirects and expect-continue from the config. */
  protected RequestConfig.Builder getAndIntitiallyConfigureRequestConfigBuilder(IHttpClientConfig aConfig, HttpClientContext aState,
      boolean aEntityEnclosingMethod, INKFRequestContext aContext, String aURL)
  {
    return RequestConfig.custom()
    .setConnectTimeout(aConfig.getConnectTimeout())
    .setSocketTimeout(aConfig.getTimeout())
    .setRedirectsEnabled(aConfig.followRedirects())
    .setExpectContinueEnabled(aConfig.expectContinue());
  }
  
  /** A request body read from a representation, with the representation's mime type as its content type. */
  public static class ReadableBinaryRequestEntity extends AbstractHttpEntity
  {
    private IReadableBinaryStreamRepresentation mRepresentation;
    
    public ReadableBinaryRequestEntity(IReadableBinaryStreamRepresentation aRepresentation, String aMimeType)
    {
      mRepresentation = aRepresentation;
      setContentType(aMimeType);
    }
    
    /** Known for bytes in memory; -1, so sent chunked, for any other representation. */
    public long getContentLength()
    {
      return mRepresentation instanceof ByteArrayRepresentation ? ((ByteArrayRepresentation)mRepresentation).getBytes().length : -1;
    }
    
    /** Each read starts a new stream from the representation. */
    public boolean isRepeatable()
    {
      return true;
    }
    
    public boolean isStreaming()
    {
      return false;
    }
    
    public InputStream getContent() throws IOException
    {
      return mRepresentation.getInputStream();
    }
    
    public void writeTo(OutputStream aStream) throws IOException
    {
      mRepresentation.write(aStream);
    }
  }
}
