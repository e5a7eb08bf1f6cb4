package org.dorvitor.client.http.representation;

import org.apache.http.HttpResponse;

/**
 * The whole HTTP response, for a requester that asks for it, beside the representation the
 * accessor made of its body.
 */
public class HttpClientResponseRepresentation
{
    private HttpResponse mResponse;
    private Object mRepresentation;

    public HttpClientResponseRepresentation(HttpResponse aResponse, Object aRepresentation)
    {
        mResponse = aResponse;
        mRepresentation = aRepresentation;
    }

    public HttpResponse getHttpResponse()
    {
        return mResponse;
    }

    public Object getRepresentation()
    {
        return mRepresentation;
    }
}
