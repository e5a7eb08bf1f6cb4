/*
 * Holds the four strings that sign a request with OAuth 1.0a. The consumer key and the token are
 * sent in the Authorization header, while the two secrets, joined by "&", form the HMAC-SHA1 key.
 */
package org.dorvitor.client.http.representation;

/**
 * The consumer and the access token that sign a request with OAuth 1.0a.
 */
public class OAuthCredentials
{
    private String mConsumerKey;
    private String mConsumerSecret;
    private String mToken;
    private String mTokenSecret;

    /**
     * The values are set only here, because the class has no setters.
     */
    public OAuthCredentials(String aConsumerKey, String aConsumerSecret, String aToken, String aTokenSecret)
    {
        mConsumerKey = aConsumerKey;
        mConsumerSecret = aConsumerSecret;
        mToken = aToken;
        mTokenSecret = aTokenSecret;
    }

    public String getConsumerKey()
    {
        return mConsumerKey;
    }

    public String getConsumerSecret()
    {
        return mConsumerSecret;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getTokenSecret()
    {
        return mTokenSecret;
    }
}
