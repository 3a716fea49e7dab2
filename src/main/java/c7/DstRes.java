/*
 * Holds one DstRes element of the XML message. fromNode copies its Type, Idx and OptID attributes
 * and its Param child into fields. toNode writes them back as a DstRes tag with an added ErrorCode
 * attribute and, when param is not null, the Param child node.
 */
package c7;

import org.w3c.dom.Node;

import util.XMLParser;

/*
<xs:element name="DstRes">
<xs:complexType mixed="false">
<xs:complexContent mixed="false">
<xs:extension base="PTParam">
<xs:attribute name="Type" type="xs:int" use="required"/>
<xs:attribute name="Idx" type="xs:unsignedShort" use="required"/>
<xs:attribute name="OptID" type="xs:unsignedShort" use="required"/>
</xs:extension>
</xs:complexContent>
</xs:complexType>
</xs:element>
 */
public class DstRes {
	public String type;
	public String idx;
	public String errorCode;
	/**
	 * 操作对象
	 */
	public String optId;

	public Param param = new Param();

	public DstRes() {
		super();
	}

	@Override
	public String toString() {
		return "DstRes [type=" + type + ", idx=" + idx + ", optId=" + optId + ", param=" + param + "]";
	}

	private static final String ErrorCode = "ErrorCode";

	/**
	 * Returns null for a null node; errorCode is not read from the node, so it stays null unless a
	 * caller sets it before toNode.
	 */
	public static DstRes fromNode(Node node) {

		if (node == null) {
			return null;
		}
		DstRes dstRes = new DstRes();

		dstRes.type = XMLParser.GetAttrVal(node, "Type");
		dstRes.idx = XMLParser.GetAttrVal(node, "Idx");
		dstRes.optId = XMLParser.GetAttrVal(node, "OptID");
		dstRes.param = Param.fromNode(XMLParser.FindSubNode_1(node, "Param"));

		return dstRes;
	}

	public Node toNode(XMLParser xp) {

		Node dst = xp.createTag4("DstRes", "Type", type, "Idx", idx, "OptID", optId, ErrorCode, errorCode);

		if (param != null) {
			dst.appendChild(param.toNode(xp));
		}
		return dst;
	}

}
