/*
 * Bundles a byte array with offset and length integers as public mutable fields.
 */
package common;

public class DataWrapper {
	public byte[] data;
	public int offset;
	public int length;
}
