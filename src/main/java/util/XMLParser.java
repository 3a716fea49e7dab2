/*
 * Builds an XML document node by node and renders it as text, and parses received XML and walks it
 * by element name and attribute. An instance owns one empty DOM document. createTag makes elements
 * from a name followed by attribute name/value pairs, the add methods attach them under a parent
 * or as the root, and toString serializes the root. The static methods need no instance:
 * ParseBuffer or parseString yields the top-level nodes, which the lookup helpers then search by
 * name.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 构造与解析消息的XML：属性成对给出（名, 值），值为null的属性不写入。
 */
public class XMLParser {
	private final Document doc;
	private String encoder = "utf-8";

	public XMLParser() {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setEncoder(String encoder) {
		this.encoder = encoder;
	}

	/** 节点名及其属性对 */
	public Node createTag(String... nameAttrs) {
		// nameAttrs[0] is the element name, so at least one argument is required; the rest go to
		// appendAttrValues as pairs.
		Element e = doc.createElement(nameAttrs[0]);
		appendAttrValues(e, Arrays.copyOfRange(nameAttrs, 1, nameAttrs.length));
		return e;
	}

	public Node createTag4(String... nameAttrs) {
		return createTag(nameAttrs);
	}

	public void appendAttrValues(Node node, String... attrs) {
		// A pair with a null name or value is skipped, and an unpaired trailing name is ignored.
		// For ("a","1","b",null,"c") only a="1" is set.
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i] != null && attrs[i + 1] != null)
				((Element) node).setAttribute(attrs[i], attrs[i + 1]);
		}
	}

	/** 新建根节点 */
	public Node addTag(String... nameAttrs) {
		return add_tag_parent(null, nameAttrs);
	}

	public Node addTag1(String name, String attr, String value) {
		return addTag(name, attr, value);
	}

	public Node addTag2(String name, String attr1, String value1, String attr2, String value2) {
		return addTag(name, attr1, value1, attr2, value2);
	}

	/** 在parent下新建子节点，parent为null时为根节点 */
	public Node add_tag_parent(Node parent, String... nameAttrs) {
		Node node = createTag(nameAttrs);
		(parent == null ? doc : parent).appendChild(node);
		return node;
	}

	public Node add_tag_parent_val(Node parent, String name, String value) {
		Node node = add_tag_parent(parent, name);
		if (value != null)
			node.appendChild(doc.createTextNode(value));
		return node;
	}

	@Override
	public String toString() {
		// The declaration is written here, and nodeToStr omits its own, so the text carries
		// exactly one. A document with no root gives the declaration alone.
		return "<?xml version=\"1.0\" encoding=\"" + encoder + "\"?>"
				+ (doc.getDocumentElement() == null ? "" : nodeToStr(doc.getDocumentElement(), encoder));
	}

	public static String nodeToStr(Node node, String encoder) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, encoder);
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 解析文本，返回顶层节点；出错返回null */
	public static NodeList parseString(String xml) {
		return xml == null ? null : ParseBuffer(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0, -1);
	}

	public static NodeList ParseBuffer(byte[] buffer, int offset, int length) {
		if (length < 0)
			length = buffer.length - offset;
		// Trailing zero bytes are dropped before parsing. For example, a 6-byte buffer holding
		// "<a/>" and two zeros is parsed as its first 4 bytes.
		while (length > 0 && buffer[offset + length - 1] == 0)
			length--;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(null);
			// Every external entity or DTD reference resolves to empty text, so parsing reads
			// nothing beyond the given bytes.
			db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// Returns the document's own children, that is, the root element together with any
			// top-level comments or processing instructions, not the root itself. Any parse error
			// yields null.
			return db.parse(new ByteArrayInputStream(buffer, offset, length)).getChildNodes();
		} catch (Exception e) {
			return null;
		}
	}

	public static String GetAttrVal(Node node, String name) {
		return getAttrVal(node, name, null);
	}

	public static String getAttrVal(Node node, String name, String def) {
		// The hasAttribute check is needed because Element.getAttribute returns an empty string
		// for a missing attribute, which would otherwise hide def.
		if (node instanceof Element && ((Element) node).hasAttribute(name))
			return ((Element) node).getAttribute(name);
		return def;
	}

	/** 第一个带有该属性的子节点的属性值 */
	public static String GetAttrVal_Chid(Node node, String name) {
		for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling()) {
			String val = GetAttrVal(n, name);
			if (val != null)
				return val;
		}
		return null;
	}

	public static String getNodeVal(Node node) {
		return node == null ? null : node.getTextContent();
	}

	public static Node FindSubNode_1(Node node, String name) {
		return getFirstChild(node, name);
	}

	public static int FindSubNodes_1(Node node, String name, List<Node> out) {
		int count = 0;
		// Each direct child element with this name is appended to out, which is not cleared first.
		// The count returned is the number appended.
		for (Node n = getFirstChild(node, name); n != null; n = getNextSibling(n, name), count++)
			out.add(n);
		return count;
	}

	public static Node getFirstChild(Node node, String name) {
		return node == null ? null : next(node.getFirstChild(), name);
	}

	public static Node getNextSibling(Node node, String name) {
		return node == null ? null : next(node.getNextSibling(), name);
	}

	private static Node next(Node n, String name) {
		// Text, comments and elements with other names are skipped, and names are compared
		// exactly, including any prefix.
		while (n != null && !(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)))
			n = n.getNextSibling();
		return n;
	}
}
