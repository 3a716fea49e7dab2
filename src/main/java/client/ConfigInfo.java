/*
 * Holds one resource configuration option with its XML node value, identified by combining the
 * resource's identifier with the option ID.
 */
package client;

import org.w3c.dom.Node;

public class ConfigInfo 
{
	public String mOptID;
	public String mResType;
	public String mResIdx;
	public String mPUID;
	public Node mConfigValue;
	public static String generateId(final String puid, final String resType, final String resIdx, final String optID) 
	{
		// Appends the option ID after a colon, so id() yields "<ClientRes id>:<optID>".
		return String.format("%s:%s", ClientRes.generateId(puid, resType, resIdx), optID);
	}
	public String id()
	{
		return generateId(mPUID,mResType,mResIdx,mOptID);
	}
}
