/*
 * A plain holder for a platform message: a name, such as one of the three constants, and a Cmd
 * carrying its destination resource.
 */
package c7;

/** 平台消息：消息名及其Cmd（PU端用）。 */
public class C7Message {
	public static final String CUCommonMsgReq = "CUCommonMsgReq";
	public static final String CUCommonMsgRsp = "CUCommonMsgRsp";
	public static final String CUCommonMsgRpt = "CUCommonMsgRpt";

	public String name;
	public Cmd cmd;

	public static class Cmd {
		public DstRes dstRes;
	}
}
