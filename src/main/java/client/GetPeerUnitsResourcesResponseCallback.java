/*
 * Handles the peer-unit resource query reply: a nonzero error code, or a failed
 * CTL_CUI_QueryPUIDRes header check, is stored in mErrorCode. Otherwise each PUID element is
 * matched against the domain node's children, its Res sub-nodes are inserted as resources, and the
 * unit is marked fetched. The domain node comes from the constructor and must be set before a
 * response arrives.
 */
package client;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

import util.XMLParser;

class GetPeerUnitsResourcesResponseCallback implements
		CRClient.ResponseCallback {
	public static int sErrorCode = 0;
	protected int mErrorCode;
	private DomainNode mDomainNode;

	@Override
	public void onResponseFetched(int errorCode, Node msg) {
		if (errorCode != 0) {
			this.mErrorCode = errorCode;
		} else {
			// The header parser takes a node array, so the message is wrapped in one; nodes[0]
			// then roots the PUID scan.
			Node[] nodes = { msg };
			int nRet = ClientAssist.parseCustomResponseHeader(nodes,
					"CTL_CUI_QueryPUIDRes");
			if (nRet != 0) {
				this.mErrorCode = nRet;
			} else {
				for (Node puNode = XMLParser.getFirstChild(nodes[0], "PUID"); puNode != null; puNode = XMLParser
						.getNextSibling(puNode, "PUID")) {
					String puid = XMLParser.GetAttrVal(puNode, "PUID");
					Iterator<ClientNode> it = this.mDomainNode.children()
							.iterator();
					while (it.hasNext()) {
						ClientNode clientNode = it.next();
						// Only children whose type is SELF are cast to PeerUnit and compared by
						// PUID.
						if (clientNode.type() == "SELF") {
							PeerUnit peerUnit = (PeerUnit) clientNode;
							if (peerUnit.puid().equals(puid)) {
								Vector<Node> reses = new Vector<Node>();
								XMLParser.FindSubNodes_1(puNode, "Res", reses);
								Iterator<Node> itRes = reses.iterator();
								while (itRes.hasNext()) {
									Node res = itRes.next();
									ClientAssist.insertResources(peerUnit, res);
								}
								peerUnit.setResourcesFetch(ClientNode.STT_FETCHED);
							}
						}
					}
				}
			}
		}
	}

	public GetPeerUnitsResourcesResponseCallback(DomainNode domainNode) {
		this.mDomainNode = domainNode;
	}

}
