/*
 * Holds terminal registration fields and joins them into a form-style body of name=value pairs
 * separated by '&'. The CU field goes out under the name TerminalType, and values are inserted as
 * they are, without escaping.
 */
package common;

public class POST {
	public String CU = "CU";
	public String UserID = "";
	public String EPID = "";
	public String ClientType = "";
	public String AreaCode = "";
	public String CryptAuthKey = "";
	public String Random = "";
	public String SoftwareVer = "unkown";
	public String HardwareVer = "unkown";

	public String PostContent() {
		return "TerminalType=" + CU + "&UserID=" + UserID + "&EPID=" + EPID + "&ClientType=" + ClientType
				+ "&AreaCode=" + AreaCode + "&CryptAuthKey=" + CryptAuthKey + "&Random=" + Random + "&SoftwareVer="
				+ SoftwareVer + "&HardwareVer=" + HardwareVer;
	}
}
