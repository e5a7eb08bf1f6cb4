package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the DorviTor kernel: stream helpers.
 */
public class Utils
{
	/** Copies the input to its end into the output, then closes both. */
	public static void pipe(InputStream aIn, OutputStream aOut) throws IOException
	{
		try (aIn; aOut)
		{
			aIn.transferTo(aOut);
		}
	}
}
