package org.dorvitor.layer1.representation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.dorvitor.layer0.representation.ILongReadableBinaryStreamRepresentation;

/**
 * Stand-in for the DorviTor kernel: the bytes of a temporary file.
 */
public class TransientFileRepresentation implements ILongReadableBinaryStreamRepresentation
{
	private final File mFile;

	public TransientFileRepresentation(File aFile)
	{
		mFile = aFile;
	}

	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(mFile);
	}

	public void write(OutputStream aStream) throws IOException
	{
		Files.copy(mFile.toPath(), aStream);
	}
}
