/*
 * Models a serializable tree of nodes in which each node owns a list of children and holds a link
 * to its parent. addChild, addChild_0 and setChild keep those two links in step. compareTo orders
 * nodes by kind, puts domain nodes last and logic groups just before them, and ranks peer units by
 * online state and then the WENC flag. Where kind does not decide, strCompare compares names
 * case-insensitively with a Chinese-locale collator. prevStep and nextStep walk the tree in
 * depth-first pre-order using the parent links and the static prev/next sibling helpers.
 * Subclasses supply id, findById and cleanChildren.
 */
package client;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

public abstract class ClientNode implements Serializable, Comparable<ClientNode>{
	
	private static final long serialVersionUID = 1L;
	
	public transient static final String CSU 		= "CSU";
	public transient static final String ENC 		= "ENC";
	public transient static final String Enable 	= "Enable";
	public transient static final String GPS 		= "GPS";
	public transient static final String Name 		= "Name";
	public transient static final String OA 		= "OA";
	public transient static final String Online 	= "Online";
	public transient static final String Desc 		= "Desc";
	public transient static final String LOGIC_GROUP= "LOGICGROUP";
	public transient static final String SELF 		= "SELF";
	public transient static final String NULL 		= "NULL";
	public transient static final String ResType	= "ResType";
	public transient static final String ResIdx		= "ResIdx";
	public transient static final String WENC		= "WENC";
	public transient static final String Immitted	= "Immitted";
	public transient static final String IA			= "IA";
	public transient static final String IV			= "IV";
	public transient static final String ManufactureID	= "ManufactureID";
	public transient static final String SC			= "SC";
	public transient static final String DOMAIN		= "DOMAIN";
	public transient static final String ModelType	= "ModelType";
	public transient static final String ModelName	= "ModelName";
	public transient static final String Latitude	= "Latitude";
	public transient static final String Longitude	= "Longitude";
	public transient static final String Description	= "Description";
	public transient static final String HardwareVersion= "HardwareVersion";
	public transient static final String SG			= "SG";
	public transient static final String SoftwareVersion = "SoftwareVersion";
	public transient static final String ODL		= "ODL";
	public transient static final String PTZ		= "PTZ";
	public transient static byte  STT_BEFORE_REQUESTED 	= 0;
	public transient static byte  STT_ERROR 			= 1;
	public transient static byte  STT_FETCHED			= 2;
	public transient static final int ERROR_REPLACE 	= 1;
	
	/**
	 * children() returns this same list, so callers that change it directly skip the parent-link
	 * updates done by addChild and setChild.
	 */
	protected ArrayList<ClientNode> children 	= new ArrayList<ClientNode>();
	protected ClientNode parent;
	protected String name;
	protected String resIdx;
	protected String resType;
	/**
	 * A node counts as enabled and online until a setter or subclass assigns another value;
	 * enable() and online() treat anything other than "1", including null, as false.
	 */
	protected String enable = "1";
	protected String online = "1";
	protected String desc;
	protected String latitude;
	protected String longitude;
	protected String puid;
	protected String modelType;
	protected String modelName;
	protected String immitted;
	protected String manufactureID;
	protected String hardwareVersion;
	protected String softwareVersion;
	
	public ClientNode()
	{
		
	}
	public void setOnline(final String online) {
		this.online = online;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public void setDesc(final String desc) {
		this.desc = desc;
	}
	
	public String getModelType()
	{
		return modelType;
	}
	public ArrayList<ClientNode> children()
	{
		return children;
	}
	/**
	 * The child's parent becomes this node; the child is not taken out of any previous parent's
	 * list.
	 */
	public void addChild(ClientNode child)
	{
		children.add(child);
		child.parent = this;
	}
	/**
	 * Same as addChild, but inserts at the front and shifts existing children one place right.
	 */
	public void addChild_0(ClientNode child)
	{
		children.add(0, child);
		child.parent = this;
	}
	public ClientNode parent()
	{
		return parent;
	}
	public boolean hasParent()
	{
		return parent == null? false : true;
	}
	public boolean hasChild()
	{
		return children.isEmpty() == true? false : true;
	}
	public abstract ClientNode findById(final String id);
	public abstract void cleanChildren();
	
	/**
	 * When both strings or neither start with a CJK ideograph, CJK or general punctuation, or a
	 * half/full-width form, they are lower-cased and compared with the Chinese-locale collator.
	 * Otherwise the one starting with such a character sorts after. Example: "abc" against "中文"
	 * gives -1 without using the collator. Values that reach the collator must be non-null, since
	 * toLowerCase is called on each.
	 */
	public static int strCompare(final String value1, final String value2)
	{
		int result = 1;
		final boolean notLetter1 = isNotLetter(value1);
		final boolean notLetter2 = isNotLetter(value2);
		if(notLetter1 == notLetter2)
		{
			final Collator chinaCollator = Collator.getInstance(Locale.CHINA);
			result = chinaCollator.compare(value1.toLowerCase(), value2.toLowerCase());
		}
		else
		{
			result = notLetter1== true ? 1 : -1;
		}
		return result;
	}
	/**
	 * Ascending order puts plain nodes first, then logic groups, then domain nodes, and names
	 * decide within a kind. Example: an online PeerUnit against an offline one gives -1 whatever
	 * their names.
	 */
	@Override
	public int compareTo(final ClientNode another) {
		int result = 1;
		
		if(another instanceof DomainNode && this instanceof DomainNode)
		{
			result = strCompare(name, another.name);
		}
		else if (this instanceof DomainNode) {
			result = 1;
		}
		else if (another instanceof DomainNode) {
			result = -1;
		}
		else if (another instanceof LogicGroup && this instanceof LogicGroup)
		{
			result = strCompare(name, another.name);
		}
		else if (this instanceof LogicGroup)
		{
			result = 1;
		}
		else if (another instanceof LogicGroup)
		{
			result = -1;
		}
		else if (another instanceof PeerUnit && this instanceof PeerUnit)
		{
			// Among peer units with equal online state, units with isWENC() true sort ahead; only
			// when both flags match does the name decide.
			if (online() == another.online()) {
				PeerUnit puThis = (PeerUnit)this;
				PeerUnit puAnother = (PeerUnit)another;
				if(puThis.isWENC()== puAnother.isWENC()) {
					result = strCompare(name, another.name);
				}
				else if(puThis.isWENC()==false && puAnother.isWENC() == true){
					result = 1;
				} 
				else if (puThis.isWENC() == true && puAnother.isWENC() == false) {
					result = -1;

				}
			}
			else if (online() == true && another.online() == false) {
				result = -1;
			}
			else if (online() == false && another.online() == true) {
				result = 1;
			}

		}
		else
		{
			result = strCompare(name, another.name);
		}
		
		
		return result;
	}
	/**
	 * Returns true only when the first character falls in one of the listed Unicode blocks; null,
	 * empty strings and strings starting with Latin letters or digits give false.
	 */
	private static boolean isNotLetter(final String str)
	{
		boolean result = false;
		if(str != null && 0 != str.length())
		{
			final char c = str.charAt(0);
			final Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
			if(ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS 
					|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
					|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
			{
				result = true;
			}
		}
		return result;
	}
	public String type()
	{
		return resType;
	}
	public int resIdx(){
		// A null index maps to -1; a non-numeric string makes Integer.parseInt throw
		// NumberFormatException.
		return resIdx == null ? -1 : Integer.parseInt(resIdx);
	}
	public void setResIdx(final String resIdx){
		this.resIdx = resIdx;
	}
	public String name()
	{
		return name;
	}
	public String desc()
	{
		return desc;
	}
	public boolean enable()
	{
		return "1".equals(enable);
	}
	public boolean online() {
		return ("1".equals(online));
	}
	/**
	 * Walks up the parent chain and throws RuntimeException at a node with no parent, unless a
	 * subclass overrides this method somewhere along the chain.
	 */
	public String getDomainRoad() {
		if(parent == null )
		{
			throw new RuntimeException();
		}
		return parent.getDomainRoad();
	}
	
	/**
	 * Replaces the first child whose id() equals node.id() and returns 1. If none matches, it
	 * appends the node and returns 0. A null node returns -1. In both success cases the node's
	 * parent becomes this node; the do/while(false) serves only as a block that break can leave.
	 */
	public int setChild(ClientNode node)
	{
		int ret = -1;
		do {
			int index, num;
			ClientNode child;
			
			if(node == null)
			{
				break;
			}
			
			num = children.size();
			
			for(index = 0; index < num; index++)
			{
				child = children.get(index);
				if(true == child.id().equals(node.id()))
				{
					node.parent = this;
					children.set(index, node);
					ret = 1;
					break;
				}
			}
			// index reaches num only when the loop ended without a match, because the replacement
			// path breaks out early.
			if(index == num)
			{
				children.add(node);
				node.parent = this;
				ret = 0;
				break;
			}
			
		} while (false);		
		return ret;
	}
	
	public abstract String id();
	
	/**
	 * Matches resType exactly; every child's type() must be non-null or equals throws.
	 */
	public ArrayList<ClientNode> getChildren(final String resType) {
		final ArrayList<ClientNode> childrenArrayList = new ArrayList<ClientNode>();
		for (final ClientNode clientNode : children) {
			if (clientNode.type().equals(resType)) {
				childrenArrayList.add(clientNode);
			}
		}
		return childrenArrayList;
	}
	/**
	 * Returns the node before this one in pre-order, or null at the root. That is the parent when
	 * this is the first child; otherwise it is the deepest last descendant of the previous
	 * sibling. Example: for root R with children A (children A1, A2) and B, B.prevStep() is A2 and
	 * A1.prevStep() is A.
	 */
	public ClientNode prevStep() {
		ClientNode node;
		
		if (parent == null) {
			Logger.getLogger("PREV").info("null");
			node = null;
		}
		else {
			// indexOf uses equals, which ClientRes overrides to compare ids, so siblings sharing
			// an id resolve to the first of them.
			final int index = parent.children().indexOf(this);

			if (index == 0) {
				node = parent;
			}
			else {
				node = parent.children().get(index - 1);
				if (node.isLeaf() == false) {
					node = node.lastLeafNode();
				}
			}
		}
		return node;
	}
	/**
	 * Returns the node after this one in pre-order. That is the first child if there is one, else
	 * the next sibling, else the next sibling of the nearest ancestor that has one. It returns
	 * null past the last node. Example: with the tree above, A2.nextStep() climbs to A and returns
	 * B, and B.nextStep() returns null.
	 */
	public ClientNode nextStep() {
		ClientNode node;

		if (isLeaf() == false) {
			node = children.get(0);
		} 
		else {
			if (parent == null) {
				node = null;
			}
			else {
				int index;

				index = parent.children().indexOf(this);
				if (index == parent().children().size() - 1) {
					node = null;
					for (ClientNode up = parent; node == null && up != null; up = up.parent) {
						node = next(up);
					}
				} 
				else {
					node = parent.children().get(index + 1);
				}
			}
		}

		return node;
	}

	/**
	 * The enable filter runs before the online filter; with both flags false the result equals
	 * getChildren(resType).
	 */
	public ArrayList<ClientNode> getChildren(final String resType, final boolean onlineOnly, final boolean enableOnly) {
		final ArrayList<ClientNode> childrenArrayList = new ArrayList<ClientNode>();
		for (final ClientNode clientNode : children) {
			if (clientNode.type().equals(resType)) {
				boolean add = true;
				if (add && enableOnly) {
					add = clientNode.enable();
				}
				if (add && onlineOnly) {
					add = clientNode.online();
				}
				if (add) {
					childrenArrayList.add(clientNode);
				}
			}
		}
		return childrenArrayList;
	}
	/**
	 * Collects siblings of the given type, leaving out this node by identity; returns null rather
	 * than an empty list when there is no parent.
	 */
	public ArrayList<ClientNode> getBrothers(final String resType) {
		final ClientNode father = parent();
		ArrayList<ClientNode> list;

		if (father != null) {
			list = new ArrayList<ClientNode>();

			final ArrayList<ClientNode> children = father.children();
			ClientNode child;
			final int num = children.size();
			for (int index = 0; index < num; index++) {
				child = children.get(index);
				if (child.resType.equals(resType)) {
					if (child != this) {
						list.add(child);
					}
				}
			}
		} 
		else {
			list = null;
		}

		return list;
	}

	/**
	 * Keeps only siblings whose resType is SELF and whose modelType matches, and casts each to
	 * PeerUnit. Without a parent it logs and returns an empty list, unlike the other overload,
	 * which returns null.
	 */
	public ArrayList<PeerUnit> getBrothers(String modelType, boolean onlineOnly){
		final ClientNode father = parent();
		final ArrayList<PeerUnit> brothers = new ArrayList<PeerUnit>();
		if (father != null) {

			final ArrayList<ClientNode> children = father.children();
			ClientNode child;
			final int num = children.size();
			for (int index = 0; index < num; index++) {
				child = children.get(index);
				if (ClientNode.SELF.equals(child.resType)) {
					if (child.modelType.equals(modelType)) {
						if (child != this) {
							if(onlineOnly) {
								if (child.online()) {
									brothers.add((PeerUnit) child);
								}
							} 
							else {
								brothers.add((PeerUnit) child);
							}
							
						}
					}
				}
			}
		} else {
			Logger.getLogger("ClientNode").info("no father !");
		}
		return brothers;
	}
	public void removeChildren(final String type) {
		// Removal goes through the iterator so the list can shrink while it is being traversed.
		final Iterator<ClientNode> it = children.iterator();
		ClientNode node;

		while (it.hasNext()) {
			node = it.next();
			if (node.resType == type) {
				it.remove();
			}
		}
	}
	public boolean hasChild(final String type)
	{
		boolean hasChild = false;
		Iterator<ClientNode> it = children().iterator();
		while (it.hasNext()) {
			ClientNode clientNode = it.next();
			if (clientNode.type() == type) {
				hasChild = true;
			}
		}
		return hasChild;
	}
	public void cleanNull() {
		removeChildren(NULL);
	}
	/**
	 * Builds the id the same way ClientRes.id() does and looks it up with the subclass's findById;
	 * the cast requires any match to be an InputVideo.
	 */
	public InputVideo findInputVideo(final String puid, final String resIdx) {
		final String id = ClientRes.generateId(puid, IV, resIdx);
		return (InputVideo) findById(id);
	}

	/**
	 * Recurses through the last child until it reaches a node without children.
	 */
	private ClientNode lastLeafNode() {
		ClientNode node;
		if (isLeaf() == false) {
			node = children.get(children.size() - 1).lastLeafNode();
		} else {
			node = this;
		}
		return node;
	}
	public boolean isLeaf() {
		return isLeafNode(this);
	}

	public static boolean isLeafNode(final ClientNode node) {
		return node.children().isEmpty();
	}
	
	public void setParent(ClientNode parent) {
		this.parent = parent;
	}
	/**
	 * Both sibling helpers return null for a root node, and for the first child (prev) or the last
	 * child (next).
	 */
	public static ClientNode prev(ClientNode node) {

		ClientNode sibling = null;

		if (node.parent != null) {
			int index = node.parent.children().indexOf(node);

			if (index != 0) {
				sibling = node.parent.children().get(index - 1);
			}
		}

		return sibling;
	}
	public static ClientNode next(ClientNode node) {
		ClientNode sibling = null;

		if (node.parent != null) {
			final int index = node.parent.children().indexOf(node);

			if (index != node.parent.children().size() - 1) {
				sibling = node.parent.children().get(index + 1);
			}
		}

		return sibling;
	}
	@Override
	public String toString() {
		// Returns the raw name, which may be null.
		return name;
	}
}
