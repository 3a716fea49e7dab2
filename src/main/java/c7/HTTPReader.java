/*
 * Parses a redirect reply. Parse cuts out the Redirect block, takes the ErrorCode attribute of its
 * Result element and the Addr attribute of its Server element, and fills mErrorCode, mAddr and
 * mPort; those fields are meaningful only once Parse returns 0.
 */
package c7;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XMLParser;

/**
 * 重定向HTTP reponse 解析类
 */
class HTTPReader {
	public String REDIRECT_HEAD = "<Redirect>";
	public String REDIRECT_TAIL = "</Redirect>";

	public String addr_port = null;
	public int mErrorCode = 0;
	public String mAddr = null;
	public int mPort = 0;

	/**
	 * 解析重定向应答中的 Result 与 Server 节点。
	 * @return 0 表示成功，负数表示解析失败
	 */
	public int Parse(String response) {
		String redirect;
		try {
			// When the opening tag is missing, indexOf gives -1 and substring throws, which is
			// reported as -1.
			redirect = response.substring(response.indexOf(REDIRECT_HEAD), response.indexOf(REDIRECT_TAIL) + REDIRECT_TAIL.length());
		} catch (IndexOutOfBoundsException e) {
			return -1;
		}

		NodeList nl = XMLParser.parseString(redirect);
		int count = nl == null ? 0 : nl.getLength();
		if (count <= 0) {
			return -2;
		}
		nl = nl.item(0).getChildNodes();
		int len = nl.getLength();

		String addrPort = null, errorCode = null;

		int i;
		try {
			// Only element children are read; if several Result or Server elements appear, the
			// last one wins.
			for (i = 0; i < len; ++i) {
				Node node = nl.item(i);
				if (node == null) {
					continue;
				}
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				String nodeName = node.getNodeName();

				if ("Result".equals(nodeName)) {
					NamedNodeMap nnm = node.getAttributes();

					if (nnm != null) {
						Node nd = nnm.getNamedItem("ErrorCode");

						if (nd != null) {
							errorCode = nd.getNodeValue();
						}
					}
				}

				else if ("Server".equals(nodeName)) {
					NamedNodeMap nnm = node.getAttributes();
					if (nnm != null) {
						Node nd = nnm.getNamedItem("Addr");
						if (nd != null) {
							addrPort = nd.getNodeValue();
						}
					}
				}

			}

		} catch (DOMException e) {
			return -3;
		}

		if (errorCode == null) {
			return -4;
		}

		try {
			// A non-numeric ErrorCode returns -6, as a non-numeric port does.
			mErrorCode = Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			return -6;
		}

		// 没有错误的情况下,才取地址和端口
		if (mErrorCode == 0) {
			int index;
			try {
				// Splits Addr at the first colon: "host:9000" gives mAddr "host" and mPort 9000;
				// no colon gives -5.
				index = addrPort.indexOf(":");
				mAddr = addrPort.substring(0, index);
				addrPort = addrPort.substring(index + 1);
			} catch (IndexOutOfBoundsException e) {
				return -5;
			}

			try {
				mPort = Integer.parseInt(addrPort);
			} catch (NumberFormatException e) {
				return -6;
			}

		}
		return 0;
	}
}
