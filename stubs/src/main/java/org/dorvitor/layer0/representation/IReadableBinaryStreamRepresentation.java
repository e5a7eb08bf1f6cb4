package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the DorviTor kernel: a binary representation that can be read, each call giving a
 * new stream from the start.
 */
public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation
{
	InputStream getInputStream() throws IOException;
}
