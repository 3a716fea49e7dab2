/*
 * Holds one user record with public fields and key-name constants, and counts online users through
 * static overloads that delegate to a CRClient.
 */
package client;

import java.util.List;

public class CRUser {
	public static final String CUID = "CUID";
	public static final String UserID = "UserID";
	public static final String Identity = "Identity";
	public static final String ClientType = "ClientType";
	public static final String ValidationType = "ValidationType";
	
	public String mCUID;
	public String mUserName;
	public String mIdentity;
	public String mOnlineDateTime;
	public String mSourceIP;
	public int mSourcePort; // 在线用户端口号
	public boolean mOnline; 
	public String mClientType;
	public String mValidationType;
	
	/**
	 * Shorter overloads chain downward, passing null for each omitted argument: no client-type
	 * filter and no explicit client.
	 */
	public static int getOnlineUser(List<CRUser> users) {
		return getOnlineUser(users, null);
	}

	public static int getOnlineUser(List<CRUser> users, String clientType) {
		return getOnlineUser(users, clientType, null);
	}
	
	/**
	 * A null client falls back to CRClient.singleton(); the list and type filter are passed
	 * unchanged, and the client's count is returned as is.
	 */
	public static int getOnlineUser(List<CRUser> users, String clientType, CRClient client) {
		if (client == null) {
			client = CRClient.singleton();
		}
		return client.getOnlineUser(users, clientType);
	}
}
