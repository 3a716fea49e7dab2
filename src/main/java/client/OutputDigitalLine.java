/*
 * Represents a digital output line resource of type ODL whose level is cached in mStatus.
 * queryConnectionStatus reads the level through a config query and maps values 0, 1 and 2 to High,
 * Low and Pulse. setStatus sends that same mapping in a control request and updates the cache only
 * when the request succeeds.
 */
package client;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import util.XMLParser;

public class OutputDigitalLine extends ClientRes{
	
	private static final long serialVersionUID = 1L;
	public static final String CTL_ODL_SetStatus = "CTL_ODL_SetStatus";
	public static final String CFG_ODL_ConnectStatus = "CFG_ODL_ConnectStatus";
	
	public enum ODLStatus{
		High,
		Low,
		Pulse;
	}
	
	public ODLStatus mStatus;
	public OutputDigitalLine(){
		resType = "ODL";
		mStatus = null;	// not known until queryConnectionStatus
	}
	
	public int queryConnectionStatus() {
		List<ConfigInfo> cis = new ArrayList<ConfigInfo>();
		ConfigInfo ci = new ConfigInfo();
		ci.mPUID = puid();
		ci.mResType = "ODL";
		ci.mResIdx = this.resIdx;
		ci.mOptID = CFG_ODL_ConnectStatus;
		cis.add(ci);
		int ecode = CRClient.singleton().getConfigInfo(cis, (PeerUnit)parent);
		if (ecode == 0) {
			String value = XMLParser.GetAttrVal(ci.mConfigValue, "Value");
			// parseInt throws if the Value attribute is not a number. An unknown number leaves
			// mStatus as it was.
			int iVaule = Integer.parseInt(value);
			switch(iVaule) {
			case 0:
				mStatus = ODLStatus.High;
				break;
			case 1:
				mStatus = ODLStatus.Low;
				break;
			case 2:
				mStatus =ODLStatus.Pulse;
				break;
			 default:
				 break;
			}
		}
		return ecode;
	}
	public int setStatus(ODLStatus status) {
		// Pulse is always sent. High or Low is skipped and returns 0 when it already matches the
		// cached state, which on a fresh object is null until a query or set succeeds.
		if (status == ODLStatus.Pulse || status != mStatus){
			int stat = 0;
			switch(status)
			{
			case High :
				stat = 0;
				break;
			case Low :
				stat = 1;
				break;
			case Pulse :
				stat =2;
				break;
			default:
				break;
			}
			XMLParser xml = new XMLParser();
			Node params = CRClient.singleton().formatCommonCtlRequestHeader(xml, CTL_ODL_SetStatus, this);
			xml.add_tag_parent(params, "Param", "Status", String.valueOf(stat));
			Node [] response = new Node[1];
			int ecode = CRClient.singleton().commonRequestWithResponse(
					response, xml, (byte) -105, puid());
			// The cache changes only on success, so a failed request leaves the previous known
			// state in place.
			if(ecode == 0) mStatus = status;
			return ecode;
		}
		return 0;
	}

}
