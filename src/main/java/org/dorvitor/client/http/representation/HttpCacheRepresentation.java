package org.dorvitor.client.http.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * A response body kept by the cache with the ETag it was sent with. It reads as the body, so a
 * requester answered from the cache gets the body itself.
 */
public class HttpCacheRepresentation implements IReadableBinaryStreamRepresentation
{
    private String mTag;
    private ByteArrayRepresentation mRepresentation;

    /**
     * The mime type and expiry are not kept: a 304 is answered with the mime type and expiry of
     * that response.
     */
    public HttpCacheRepresentation(String aTag, String aMimeType, long aExpiry, ByteArrayRepresentation aRepresentation)
    {
        mTag = aTag;
        mRepresentation = aRepresentation;
    }

    public String getTag()
    {
        return mTag;
    }

    /** The length of the body in bytes, 0 for a response without one. */
    public long getContentLength()
    {
        return mRepresentation == null ? 0 : mRepresentation.getBytes().length;
    }

    public InputStream getInputStream()
    {
        return mRepresentation == null ? InputStream.nullInputStream() : mRepresentation.getInputStream();
    }

    public void write(OutputStream aStream) throws IOException
    {
        getInputStream().transferTo(aStream);
    }
}
