/*
 * Mutable holder of one login's address, credentials, device and resource settings, filled field
 * by field after construction. epid defaults to "system" and isFixAddr to false.
 */
package c7;

@SuppressWarnings("unused")
public class LoginInfo {
	public String chID;
	public String chData;
	public IResType resType;

	public LoginInfo() {
	}

	public String epid = "system";

	public String addr;

	public int port;

	public String user;

	public String password;

	public String dvcId;

	public boolean isFixAddr = false;

	public PUParam param;
	
	public Object param1;
	
	public byte[] binPswHash;
	
	public String token;

	@Override
	public String toString() {
		return "LoginInfo [addr=" + addr + ", port=" + port + ", user=" + user + ", password=" + password + ", epid=" + epid + ", dvcId=" + dvcId + ", isFixAddr=" + isFixAddr + ", post=" + param + ", resType=" + resType + "]";
	}
}
