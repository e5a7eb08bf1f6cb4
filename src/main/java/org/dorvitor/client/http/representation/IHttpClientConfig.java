/*
 * Read-only contract for HTTP client settings: it declares only accessors, covering connection
 * limits, timeouts, retries, proxy credentials, the user agent and authentication ordering.
 */
package org.dorvitor.client.http.representation;

import java.util.List;

public interface IHttpClientConfig {
	
    public boolean followRedirects();
    public int getMaximumConnectionsPerHost(); 
    public int getMaximumTotalConnections(); 
    public long getMaximumAccepatbleContentLength(); 
    public int getStateExpirationTime();
    public int getNumberOfRetryAttempts(); 
    public int getConnectTimeout(); 
    public int getTimeout(); 
    public String getProxyHost(); 
    public int getProxyPort();
    public String getProxyUser(); 
    public String getProxyPassword(); 
    public String getProxyNTLMHost(); 
    public String getProxyNTLMDomain();
    public boolean expectContinue(); 
    public String getUserAgent();
    public List<String> getAuthPreferenceOrder();
    /**
     * Lets callers ask, host by host, whether the proxy should be skipped. How the answer is
     * decided is left to each implementation.
     */
    public boolean isProxyingExcluded(String aHostname);

}
