package org.dorvitor.client.http.util;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * AuthScheme factory that creates
 * {@link org.apache.http.impl.auth.NTLMScheme} instances backed by
 * {@link NTLMEngineImpl}.
 */
public class NTLMSchemeFactory implements AuthSchemeFactory {

    public NTLMSchemeFactory() {
    }


    /**
     * Params are ignored; each call builds a new scheme and engine, so no two handshakes share an
     * instance.
     */
    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new NTLMEngineImpl());
    }

}
