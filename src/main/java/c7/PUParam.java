/*
 * Holds the settings this unit reports about itself and turns them into one ampersand-separated
 * key=value string. It also maps the producer ID to a fixed byte array.
 */
package c7;

/**
 * PU 填充的参数
 * 
 */
public class PUParam {
	public String PUID;
	public String DevID;
	/** 视频采集 */
	public String mCamName;
	/** 音频播放 */
	public String mSpeakerName;
	/** 音频采集 */
	public String mMicName;
	/** gps定位 */
	public String mGPSName;
	private String DevType = "WENC";
	private String DevModel = "MPU";
	public String HardwareVer;
	public String SoftwareVer;
	public String ProducerID = "00002";
	private int KeyResNum = 1;// 资源数
	private String DialIP = "";// 拨号
	private String SubnetMask = "";// 掩码
	private String EPID = "system";// PUDomain
	private String ReportConfig = "Yes";
	private String IP = "";// IP
	private String LocalPort = "";// 端口

	public String puname;// pu名称
	public String pudesc;// pu描述
	public int mCurrentFrameRate = 20;

	/**
	 * Parses ProducerID as a decimal int, so the default "00002" becomes 2 and selects the first
	 * byte array. Bytes come from getBytes(), which uses the platform default charset.
	 */
	public byte[] getProducerPwd() {
		int id;
		byte[] pwd = null;
		try {
			id = Integer.parseInt(ProducerID);
			switch (id) {
			case 2:
				pwd = "PRODUCER_PWD_PLACEHOLDER_A"
						.getBytes();
				break;
			case 5:
			case 9:// 5 和 9 共用同一个密码
				pwd = "PRODUCER_PWD_PLACEHOLDER_B"
						.getBytes();
				break;
			// Any parsed number other than 2, 5 or 9 fails here rather than returning null.
			default:
				throw new RuntimeException("invalid producerID : " + id);
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException("invalid producerID : " + ProducerID);
		}
		return pwd;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Pairs are appended in a fixed order without escaping, so a null field prints as "null"
		// and an & or = inside a value breaks the pairs. ServicePort and Challenge are always
		// empty.
		sb.append("TerminalType=PU&").append("PUID=").append(PUID)
				.append("&EPID=").append(EPID).append("&IP=").append(IP)
				.append("&SubnetMask=").append(SubnetMask).append("&DialIP=")
				.append(DialIP).append("&LocalPort=").append(LocalPort)
				.append("&ProducerID=").append(ProducerID)
				.append("&ReportConfig=").append(ReportConfig)
				.append("&KeyResNum=").append(KeyResNum).append("&DevID=")
				.append(DevID).append("&DevType=").append(DevType)
				.append("&DevModel=").append(DevModel).append("&HardwareVer=")
				.append(HardwareVer).append("&SoftwareVer=")
				.append(SoftwareVer).append("&ServicePort=&Challenge=");
		return sb.toString();

	}
}
