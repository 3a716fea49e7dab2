/*
 * Package-private holder for server address, port and login fields, with no behaviour of its own.
 */
package common;

public class ServerInfo {
	String strServerAddr;
	short usServerPort;
	boolean bPlatform;
	String strUserID;
	String strEPID;
	String strPassword;
	String strSystemName;
	String strSystemDescription;
	int uiUserIndex;
}
