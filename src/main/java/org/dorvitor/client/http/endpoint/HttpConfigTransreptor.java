/*
 * Turns an HDS configuration tree into an IHttpClientConfig. It starts from built-in defaults and
 * reads the proxy settings from the root's first child, falling back to kernel settings named
 * "http." plus the key. It then moves to the config node and overrides each remaining default
 * whose element is present. Everything gathered is packed into one HttpClientConfig and returned
 * as the response.
 */
package org.dorvitor.client.http.endpoint;

import org.dorvitor.client.http.representation.HttpClientConfig;
import org.dorvitor.client.http.representation.IHttpClientConfig;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class HttpConfigTransreptor extends StandardTransreptorImpl {

	/**
	 * Declaring the endpoint thread-safe is consistent with onTransrept, which keeps all its
	 * working state in local variables and shares none between calls.
	 */
	public HttpConfigTransreptor() {
		declareThreadSafe();
		declareToRepresentation(IHttpClientConfig.class);
	}

	public void onTransrept(INKFRequestContext aContext) throws Exception {
	
		// Defaults
	    boolean followRedirects = true;
	    // Each default below holds unless its element is present. For example,
	    // acceptableContentLength stays -1 when no maxAcceptableContentLength is given.
	    long acceptableContentLength = -1;
	    int connectionsPerHost = 4;
	    int totalConnections = 10;
	    int stateExpirationTime = 600;
	    int retryAttempts = 3;
	    int connectTimeout = 2000;
	    int timeout = 5000;
	    int proxyPort = 80;
	    boolean expectContinue = true;
	    String userAgent = "DorviTor 4.x.x. active:httpXXXX";
	    // Stays null unless an authPreferenceOrder element exists, so consumers must accept a null
	    // value.
	    String authPreferenceOrder = null;
	    
	    IConfiguration kernelConfig = aContext.getKernelContext().getKernel().getConfiguration();
	    IHDSNode cfg = (IHDSNode) aContext.sourcePrimary(IHDSNode.class);
	    // Steps from the source document to the first child of its root, where the proxy keys are
	    // looked up as direct children.
	    cfg = cfg.getFirstNode("/*");
	    // Proxy settings come from the root of the config, falling back to the kernel configuration.
	    String proxyHost =  getProxyValue("proxyHost", kernelConfig, cfg);
	    String sproxyPort =  getProxyValue("proxyPort", kernelConfig, cfg);
	    // An unparsable port such as "abc" only prints a stack trace, and proxyPort keeps its
	    // default of 80.
	    if(sproxyPort != null) {
	       try {
	          proxyPort = Integer.parseInt(sproxyPort);
	       } catch (Exception e) {
	          e.printStackTrace();
	       }
	    }
       String proxyUser =  getProxyValue("proxyUsername", kernelConfig, cfg);
       String proxyPassword =  getProxyValue("proxyPassword", kernelConfig, cfg);
       String proxyNTLMHost =  getProxyValue("proxyNTWorkstation", kernelConfig, cfg);
       String proxyNTLMDomain =  getProxyValue("proxyDomain", kernelConfig, cfg);
       String proxyExclude =  getProxyValue("proxyExclude", kernelConfig, cfg);
       
       // The remaining settings come from the config element.
	    cfg = cfg.getFirstNode("/config");
	    if (cfg.getFirstNode("followRedirects")!=null)  {
	    	String temp = cfg.getFirstValue("followRedirects").toString();
	    	// The match is case-sensitive: "true", "t" and "1" give true, while "True", "yes" and
	    	// "0" give false.
	    	followRedirects = (temp.startsWith("t") || temp.equals("1"));
	    }
	    if (cfg.getFirstNode("retryAttempts")!=null)  {
	    	String temp = cfg.getFirstValue("retryAttempts").toString();
	    	// Unlike the proxy port, a bad number here throws NumberFormatException out of
	    	// onTransrept instead of falling back to the default.
	    	retryAttempts = Integer.parseInt(temp);
	    }
	    if (cfg.getFirstNode("maxConnectionsPerHost")!=null) {
	    	String temp = cfg.getFirstValue("maxConnectionsPerHost").toString();
	    	connectionsPerHost = Integer.parseInt(temp);
	    }
	    if (cfg.getFirstNode("maxTotalConnections")!=null) {
	    	String temp = cfg.getFirstValue("maxTotalConnections").toString();
	    	totalConnections = Integer.parseInt(temp);
	    }
	    if (cfg.getFirstNode("maxAcceptableContentLength")!=null) {
	    	String temp = cfg.getFirstValue("maxAcceptableContentLength").toString();
	    	acceptableContentLength = Long.parseLong(temp);
	    }
	    if (cfg.getFirstNode("stateExpirationTime")!=null) {
	    	String temp = cfg.getFirstValue("stateExpirationTime").toString();
	    	stateExpirationTime = Integer.parseInt(temp);
	    }
	    if (cfg.getFirstNode("connectTimeout")!=null) {
	    	String temp = cfg.getFirstValue("connectTimeout").toString();
	    	connectTimeout = Integer.parseInt(temp);
	    }
	    if (cfg.getFirstNode("timeout")!=null) {
	    	String temp = cfg.getFirstValue("timeout").toString();
	    	timeout = Integer.parseInt(temp);
	    }
	    if (cfg.getFirstNode("expectContinue")!=null) {
	    	String temp = cfg.getFirstValue("expectContinue").toString();
	    	expectContinue  = (temp.startsWith("t") || temp.equals("1"));
	    }
	    if (cfg.getFirstNode("userAgent")!=null) {
	    	userAgent = cfg.getFirstValue("userAgent").toString();
	    }
	    if (cfg.getFirstNode("authPreferenceOrder")!=null) {
	    	authPreferenceOrder = cfg.getFirstValue("authPreferenceOrder").toString();
	    }

	    // Both proxy-derived values and config-node values are passed positionally, so the
	    // argument order must match the constructor's parameter order exactly.
	    HttpClientConfig ca = new HttpClientConfig(followRedirects, acceptableContentLength, connectionsPerHost, totalConnections,
	                                            stateExpirationTime, retryAttempts, connectTimeout, timeout, proxyHost, proxyPort,
	                                            proxyUser, proxyPassword, proxyNTLMHost, proxyNTLMDomain,expectContinue, userAgent,
	                                            authPreferenceOrder, proxyExclude);
	    
		aContext.createResponseFrom(ca);
	}

	/**
	 * Looks up aName on the given node first, and asks the kernel for "http." plus aName only if
	 * that lookup returns null. A kernel value that is empty or starts with "%" counts as unset
	 * and gives null. A value found on the node is cast to String and returned without that
	 * filtering.
	 */
	private static String getProxyValue(String aName, IConfiguration aKernelConfig, IHDSNode aTransreptConfig) {
	   String result = (String) aTransreptConfig.getFirstValue(aName);
	   if(result == null) {
         result = aKernelConfig.getString("http."+aName, null);
         if(result != null) {
            if(result.equals("") || result.startsWith("%")) {
               result = null;
            }
         }
      }
	   return result;
   }
}
