/*
 * Wraps an Apache HttpClient context so request state can be passed along as one value.
 */
package org.dorvitor.client.http.representation;

import org.apache.http.client.protocol.HttpClientContext;

public class HttpStateRepresentation
{
    private HttpClientContext mState;

    public HttpStateRepresentation(HttpClientContext aState)
    {
      mState = aState;
    }

    public HttpClientContext getState()
    {
        return mState;
    }
}
