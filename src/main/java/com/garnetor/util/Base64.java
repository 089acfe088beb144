package com.garnetor.util;

/**
 * Base64 of the MIME alphabet, for HTTP basic credentials and method signatures.
 */
public class Base64
{
	/**
	 * Encodes the bytes; with lineBreaks the result is split into lines of 76 characters.
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks)
	{
		return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
	}

	/**
	 * Decodes the bytes; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(byte[] data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
