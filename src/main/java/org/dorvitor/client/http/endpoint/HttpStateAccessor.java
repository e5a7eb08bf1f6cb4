package org.dorvitor.client.http.endpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.dorvitor.client.http.representation.HttpStateRepresentation;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Holds one HTTP state, a context with a cookie store, for each identifier it is asked by: SOURCE
 * gives it, made on first use, and SINK takes it back.
 */
public class HttpStateAccessor extends StandardAccessorImpl
{
    private Map<String, HttpStateRepresentation> mStates = new ConcurrentHashMap<String, HttpStateRepresentation>();

    public HttpStateAccessor()
    {
        declareThreadSafe();
        declareSourceRepresentation(HttpStateRepresentation.class);
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        HttpStateRepresentation state = mStates.computeIfAbsent(aContext.getThisRequest().getIdentifier(), id -> {
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(new BasicCookieStore());
            return new HttpStateRepresentation(context);
        });
        aContext.createResponseFrom(state);
    }

    public void onSink(INKFRequestContext aContext) throws Exception
    {
        mStates.put(aContext.getThisRequest().getIdentifier(), (HttpStateRepresentation)aContext.sourcePrimary(HttpStateRepresentation.class));
    }
}
