/*
 * Holds the HTTP client settings passed in one constructor call and returns them through plain
 * getters. The constructor parses two comma-separated strings. The auth preference order becomes a
 * list, with Digest then Basic when none is given. Proxy excludes are split into exact host names
 * and reversed wildcard stems, which isProxyingExcluded checks in that order.
 */
package org.dorvitor.client.http.representation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpClientConfig  implements IHttpClientConfig
{
    private boolean mFollowRedirects;
    private long mMaximumAcceptableContentLength;
    private int mMaximumConnectionsPerHost;
    private int mTotalConnections;
    private int mStateExpirationTime;
    private int mRetryAttempts;
    private int mConnectTimeout;
    private int mTimeout;
    private String mProxyHost;
    private int mProxyPort;
    private String mProxyUser;
    private String mProxyPassword;
    private String mProxyNTLMHost;
    private String mProxyNTLMDomain;
    private boolean mExpectContinue;
    private String mUserAgent;
    /**
     * Filled in by the constructor; getAuthPreferenceOrder returns this list itself, so a caller's
     * changes show up here.
     */
    List<String> mAuthPreferenceOrder = new ArrayList<String>();
    /**
     * Exact hosts to bypass the proxy; only the keys matter, and every value is true.
     */
    HashMap<String, Boolean> mProxyExcludes;
    /**
     * Each held string is the reversed text after the leading asterisk, so a suffix test on a host
     * becomes a prefix test on its reverse.
     */
    ArrayList<String> mProxyExcludesWildcardStems;

    public HttpClientConfig( boolean aFollowRedirects,
                             long aAcceptableContentLength,
                             int aConnectionsPerHost,
                             int aTotalConnections,
                             int aStateExpirationTime,
                             int aRetryAttempts,
                             int aConnectTimeout,
                             int aTimeout,
                             String aProxyHost,
                             int aProxyPort,
                             String aProxyUser,
                             String aProxyPassword,
                             String aProxyNTLMHost,
                             String aProxyNTLMDomain,
                             boolean aExpectContinue,
                             String aUserAgent,
                             String aAuthPreferenceOrder,
                             String aProxyExclude
                             )
    {
        mFollowRedirects   = (aFollowRedirects);
        mMaximumAcceptableContentLength = aAcceptableContentLength;
        mMaximumConnectionsPerHost = aConnectionsPerHost;
        mTotalConnections = aTotalConnections;
        mStateExpirationTime = aStateExpirationTime;
        mRetryAttempts = aRetryAttempts;
        mConnectTimeout = aConnectTimeout;
        mTimeout = aTimeout;
        mProxyHost = aProxyHost;
        mProxyPort = aProxyPort;
        mProxyUser = aProxyUser;
        mProxyPassword = aProxyPassword;
        mProxyNTLMHost = aProxyNTLMHost;
        mProxyNTLMDomain = aProxyNTLMDomain;
        mExpectContinue = aExpectContinue;
        mUserAgent = aUserAgent;
        if (aAuthPreferenceOrder != null)
        {
            // Whitespace around each name is trimmed, so "Basic, Digest" gives Basic then Digest
            // in that order.
            String[] sa = aAuthPreferenceOrder.split(",");
            for (int i=0; i<sa.length; i++)
            {
                String s = sa[i].trim();
                mAuthPreferenceOrder.add(s);
            }
        }
        else
        {
            mAuthPreferenceOrder.add("Digest");
            mAuthPreferenceOrder.add("Basic");
        }   
        mProxyExcludes = new HashMap<String, Boolean>();
        mProxyExcludesWildcardStems = new ArrayList<String>();
        // A null exclude string leaves both the map and the stem list empty, so no host is
        // excluded.
        if (aProxyExclude != null)
        {
            String[] sa = aProxyExclude.split(",");
            for (int i=0; i<sa.length; i++)
            {
                String s = sa[i].trim();
                
                //wildcard *
                if (s.startsWith("*"))
                {
                    //then reverse and add to list of stems to match against.
                    mProxyExcludesWildcardStems.add(new StringBuilder(s.substring(1,s.length())).reverse().toString());
                }
                else
                {
                    mProxyExcludes.put(s, true);
                }               
            }
        }
    }
    
    public boolean followRedirects()
    {
        return mFollowRedirects;
    }
    public long getMaximumAccepatbleContentLength()
    {
        return mMaximumAcceptableContentLength;
    }
    public int getMaximumConnectionsPerHost()
    {
        return mMaximumConnectionsPerHost;
    }
    public int getMaximumTotalConnections()
    {
        return mTotalConnections;
    }
    public int getStateExpirationTime()
    {
        return mStateExpirationTime;
    }    
    public int getNumberOfRetryAttempts()
    {
        return mRetryAttempts;
    }
    public int getConnectTimeout()
    {
        return mConnectTimeout;
    }    
    public int getTimeout()
    {
        return mTimeout;
    }     
    public String getProxyHost()
    {
        return mProxyHost;
    }
    public int getProxyPort()
    {
        return mProxyPort;
    }
    public String getProxyUser()
    {
        return mProxyUser;
    }
    public String getProxyPassword()
    {
        return mProxyPassword;
    }
    public String getProxyNTLMHost()
    {
        return mProxyNTLMHost;
    }
    public String getProxyNTLMDomain()
    {
        return mProxyNTLMDomain;
    }
    public boolean expectContinue()
    {
        return mExpectContinue;
    }    
    public String getUserAgent()
    {
        return mUserAgent;
    }
    public List<String> getAuthPreferenceOrder()
    {
        return mAuthPreferenceOrder;
    }
    
    /** is this hostname to be excluded from proxy usage. The test is
     * always first for an exact match on hostname and then for a reverse 
     * wildcard match.
     * @param aHostname
     * @return if excluded
     */
    public boolean isProxyingExcluded(String aHostname)
    {
        // The host name must be non-null, since a miss here goes on to reverse it.
        boolean b = mProxyExcludes.containsKey(aHostname);
        
        if (!b)
        {
            //Do the reverse wildcard match for .domain.com excludes *.domain.com
            aHostname = new StringBuilder(aHostname).reverse().toString();
            
            for (String stem : mProxyExcludesWildcardStems)
            {
                if (aHostname.startsWith(stem))
                {
                    b = true;
                    break;
                }
            }
        }
        
        return b;
    }
}
