package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the DorviTor kernel: bytes held in memory.
 */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
{
	private final byte[] mBytes;

	public ByteArrayRepresentation(byte[] aBytes)
	{
		mBytes = aBytes;
	}

	public byte[] getBytes()
	{
		return mBytes;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(mBytes);
	}

	public void write(OutputStream aStream) throws IOException
	{
		aStream.write(mBytes);
	}
}
