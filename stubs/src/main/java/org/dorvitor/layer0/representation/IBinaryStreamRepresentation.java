package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the DorviTor kernel: a representation that writes itself as bytes.
 */
public interface IBinaryStreamRepresentation
{
	void write(OutputStream aStream) throws IOException;
}
