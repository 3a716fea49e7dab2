/*
 * Models a domain in a client-side tree of domains and peer units. A lazily created root with an
 * empty road holds child domains, which are built from dotted roads such as "a.b", whose parent
 * road is the text after the first dot. Fetch methods ask the platform client to fill children and
 * record a status byte per category, so a repeat call returns 0 without another request;
 * cleanChildren resets three of these bytes. Peer-unit resources are loaded either in asynchronous
 * batches that the caller waits on, or by merging a synchronous result list into existing units.
 */
package client;

import common.DataWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import util.Base64;
import util.E;
import util.XMLParser;

public class DomainNode extends ClientNode implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared root returned by getInstance, created on the first call and reused afterwards.
	 */
	private static DomainNode _root;
	/**
	 * True for the node built by getInstance: getDomainRoad then returns "" instead of desc,
	 * getPeerUnits keeps existing peer-unit objects across a refetch, and unmatched units from a
	 * resource query are attached here.
	 */
	private boolean thisDomain = false;
	/**
	 * Status bytes compared against STT_FETCHED; each fetch method sets its byte only when the
	 * client call returns 0.
	 */
	private byte domainNodesFetched = STT_BEFORE_REQUESTED;
	private byte childPeerUnitFetched = STT_BEFORE_REQUESTED;
	private byte childLogicGroupsFetched = STT_BEFORE_REQUESTED;
	private byte peerUnitsResFetched = STT_BEFORE_REQUESTED;
	
	/**
	 * The full dotted road is kept as desc and the part before the first dot as name, e.g. "a.b.c"
	 * gives name "a" and desc "a.b.c"; a road with no dot is its own name.
	 */
	protected DomainNode(String info) {
		this.resType = "DOMAIN";
		this.desc = info;
		int index = info.indexOf(".");
		
		if(index == -1){
			this.name = info;
		}else{
			this.name = info.substring(0, index);
		}
		System.out.println("name : " + this.name + ", desc : " + this.desc);
	}
	private DomainNode() {
		this.desc = "";
		this.name = "";
		this.resType = "DOMAIN";
		this.thisDomain = true;
	}

	/**
	 * Gives a detached node with empty name and road and thisDomain false, unlike the shared root,
	 * which keeps it true.
	 */
	public static DomainNode skeleton() {
		DomainNode domain = new DomainNode();
		domain.thisDomain = false;
		return domain; 
	}

	public static DomainNode getInstance() {
		if (_root == null) {
			_root = new DomainNode();
		}
		return _root;
	}

	public byte getChildDomainFetchStatus() {
		return domainNodesFetched;
	}

    public void setChildDomanFetch(byte status){
    	domainNodesFetched = status;
    }
    
	public byte getPeerUnitFetchStatus() {
		return childPeerUnitFetched;
	}
    public void setChildPeerUnitFetch(byte status){
    	childPeerUnitFetched = status;
    }
    
    public void setPeerUnitsResFetched(byte status) {
    	peerUnitsResFetched = status;
    }
    public byte getPeerUnitsResFetchStatus() {
    	return peerUnitsResFetched;
    }
    
	public byte getChildLogicGroupsFetchStatus() {
		return childLogicGroupsFetched;
	}
    public void setChildLogicGroupsFetch(byte status){
    	childLogicGroupsFetched = status;
    }

	public boolean isThisDomain() {
		return thisDomain;
	}
	public void setThisDomain(boolean thisDomain) {
		this.thisDomain = thisDomain;
	}

	@Override
	public String getDomainRoad() {
		// The root reports an empty road, so findDomainNode("") matches it.
		return isThisDomain()?"":desc;
	}

	/**
	 * Returns the existing node for the road, or creates the missing chain parents first by
	 * recursing on the text after the first dot. Example: "x.y.z" on an empty root recurses to
	 * "y.z", then "z"; "z" is attached to this node, "y.z" under "z", and "x.y.z" under "y.z".
	 */
	public DomainNode initChildDomain(String domainRoad) {
		int index = domainRoad.indexOf(".");
		DomainNode dn = findDomainNode(domainRoad);

		if(dn != null){
			return dn;
		}else if(index != -1){
			String fatherDomainRoad = domainRoad.substring(index+1);
			DomainNode father = initChildDomain(fatherDomainRoad);
			
			dn = new DomainNode(domainRoad);
			father.setChild(dn);
		}else{
			dn = new DomainNode(domainRoad);
			setChild(dn);
		}
		return dn;
	}

/**
 * Resets the child domain, peer unit and logic group statuses so the next fetch queries again; the
 * peer-unit resource status is left as it is.
 */
@Override
public void cleanChildren() {
	domainNodesFetched = STT_BEFORE_REQUESTED;
	childPeerUnitFetched = STT_BEFORE_REQUESTED;
	childLogicGroupsFetched = STT_BEFORE_REQUESTED;

	children.clear();

}
	/**
	 * Picks children whose modelType is "CSU" and casts them, so such children must be PeerUnit
	 * instances.
	 */
	public ArrayList<PeerUnit> getStorageUnits() {
		ArrayList<PeerUnit> sua = new ArrayList<PeerUnit>();
		Iterator<ClientNode> it = children.iterator();
		while(it.hasNext()) {
			ClientNode pu = it.next();
			if ("CSU".equals(pu.modelType))
				sua.add((PeerUnit)pu);			
		}
		return sua;
	}

	/**
	 * Only a node without a parent queries the platform for child domains; nested or already
	 * fetched domains return 0 at once, and a non-platform client gives E.MSG_UNSUPPORT_OPERATION.
	 */
	public int getDomainNodes(CRClient client) {
		int nRet = 0;

		if (parent() != null || domainNodesFetched == STT_FETCHED)
			return nRet;
		
		if (client == null)
			client =CRClient.singleton();
		if (client.isPlatform()) {
			nRet = client.getDomainNodes(this);
			if (nRet == 0)
			    domainNodesFetched = STT_FETCHED;
		} else
			nRet = E.MSG_UNSUPPORT_OPERATION;

		return nRet;
	}

	public int getDomainNodes() {
		return getDomainNodes(null);
	}

	public int getPeerUnits() {
		return getPeerUnits(null);
	}

	/**
	 * Request window passed to the client: offset 0 and up to 2000 peer units in one request.
	 */
	public static final int GET_PEERUNIT_OFFSET = 0;
	private static final int GET_PEERUNIT_COUNT = 2000;

	/**
	 * Asks the platform for this domain's peer units once; the status becomes fetched only when
	 * the client returns 0.
	 */
	public int getPeerUnits(CRClient client) {
		int nRet = 0;
		
		if (childPeerUnitFetched == STT_FETCHED)
			return nRet;
		
		if (client == null)
			client = CRClient.singleton();
		
		if (!client.isPlatform())
			return E.MSG_UNSUPPORT_OPERATION;
		
		//Cache the SUs under root domain.
		List<ClientNode> pus = null;
		Iterator<ClientNode> it;
		// For the root, existing PeerUnit children are pulled out before the request so they can
		// be put back in place of the freshly fetched ones afterwards.
		if (thisDomain) {
		   	pus = new ArrayList<ClientNode>();
		   	it = children.iterator();
		   	while (it.hasNext()) {
		   		ClientNode cn = it.next();
		   		 if (cn instanceof PeerUnit) {
		   			it.remove();
		   			pus.add(cn);
		   		 }
		   	}
	   }
	   
	   nRet = client.getPeerUnits(this, GET_PEERUNIT_OFFSET, GET_PEERUNIT_COUNT);
	   if (nRet == 0) {
		   childPeerUnitFetched = STT_FETCHED;   
		   // For each cached unit, the fresh child with the same puid is passed to copyBasic and
		   // then replaced in its slot by the cached object, which is reparented here; cached
		   // units with no match stay out of the tree.
		   if (pus != null && !pus.isEmpty()) {
			   it = pus.iterator();
			   while (it.hasNext()) {
				   PeerUnit peerUnit = (PeerUnit)it.next();
				   for (int i = 0; i<children.size(); i++) {
					   ClientNode cn = children.get(i);
					   if (cn instanceof PeerUnit) {
						   PeerUnit pu = (PeerUnit)cn;
						   if (pu.puid().equals(peerUnit.puid())) {
							   peerUnit.copyBasic(pu);
							   children.set(i, peerUnit);
							   peerUnit.setParent(this);
							   it.remove();
							   break;
						   }
					   }
				   }
			   }
		   }
	   }
	   
	   return nRet;
	}
	
	/**
	 * Queries one PU by PUID with a synchronous request, builds a PeerUnit from the attributes of
	 * the response's PUID element and its Res children, and attaches it under the domain named by
	 * its DomainRoad, created from the root if missing. The unit goes into puOut[0]; a response
	 * without a PUID element gives 16388 and leaves puOut untouched.
	 */
	public int getOnePU(PeerUnit[] puOut, String puid, CRClient client) {
		if (client == null)
			client = CRClient.singleton();
		
		XMLParser parser = new XMLParser();
		Node cmd = ClientAssist.formatCustomRequestHeader(parser, -1, null, "CTL_CUI_QueryOnePU");
		parser.add_tag_parent_val(cmd, "PUID", puid);
		
		DataWrapper response = new DataWrapper();
		int result = client.requestWithResponse(parser, response, (byte)5, null);
		if (result == 0) {
			Node[] param = {client.getMsgNode(response.data, response.offset, response.length)};
			result = ClientAssist.parseCustomResponseHeader(param, "CTL_CUI_QueryOnePU");
			if (result == 0) {
				cmd = param[0];
				Node puNode = XMLParser.getFirstChild(cmd, "PUID");
				if (puNode != null) {
					PeerUnit pu = new PeerUnit();
					pu.puid = XMLParser.GetAttrVal(puNode, "PUID");
					pu.resIdx = XMLParser.GetAttrVal(puNode, "ResIdx");
					pu.name = XMLParser.GetAttrVal(puNode, "Name");
					pu.desc = XMLParser.GetAttrVal(puNode, "Description");
					pu.enable = XMLParser.GetAttrVal(puNode, "Enable");
					pu.online = XMLParser.GetAttrVal(puNode, "Online");
					pu.immitted = XMLParser.GetAttrVal(puNode, "Immitted");
					pu.modelName = XMLParser.GetAttrVal(puNode, "ModelName");
					pu.modelType = XMLParser.GetAttrVal(puNode, "ModelType");
					pu.manufactureID = XMLParser.GetAttrVal(puNode, "ManufactureID");
					pu.hardwareVersion = XMLParser.GetAttrVal(puNode, "HardwareVersion");
					pu.softwareVersion = XMLParser.GetAttrVal(puNode, "SoftwareVersion");
					pu.longitude = XMLParser.GetAttrVal(puNode, "Longitude");
					pu.latitude = XMLParser.GetAttrVal(puNode, "Latitude");
					
					Node resNode = XMLParser.getFirstChild(puNode, "Res");
					while (resNode != null) {
						ClientAssist.insertResources(pu, resNode);
						resNode = XMLParser.getNextSibling(resNode, "Res");
						
					}
					
					// An absent DomainRoad defaults to "", which resolves to the root itself.
					String domainRoad = XMLParser.getAttrVal(puNode, "DomainRoad", "");
					DomainNode dn = getInstance().initChildDomain(domainRoad);
					
					dn.addChild_0(pu);
					
					// Remark is Base64 text; a decoding failure is printed and leaves remark unset
					// without changing the result.
					String remark = XMLParser.getAttrVal(puNode, "Remark", null);
					if (remark != null)
						try {
							pu.remark = new String(Base64.decode(remark.toCharArray()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					puOut[0] = pu;
				} else {
					result = 16388;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Depth-first search: this node if its road matches exactly, otherwise each child domain's
	 * subtree in order; null when nothing matches.
	 */
	public DomainNode findDomainNode(String domainRoad) {
		DomainNode dn = this;
		if (domainRoad.equals(getDomainRoad())) {
			return dn;
		} else {
			Iterator<ClientNode> it = getChildren("DOMAIN").iterator();
			while (it.hasNext()) {
				dn = (DomainNode)it.next();
				
				dn = dn.findDomainNode(domainRoad);
				
				if (dn != null)
					return dn;
			}
		}
		return null;
	}
	/**
	 * Fetches this domain's peer units, then those of each direct child domain, stopping at the
	 * first nonzero code; domains deeper than one level are not visited here.
	 */
	public int getAllPeerUnits(CRClient client) {
		if (client == null)
			client = CRClient.singleton();
		
		int result = getPeerUnits(client);
		if (result == 0) {
			Iterator<ClientNode> it = children().iterator();
			while (it.hasNext()) {
				ClientNode cn = it.next();
				if (cn instanceof DomainNode) {
					DomainNode dn = (DomainNode)cn;
					result = dn.getPeerUnits(client);
					if (result != 0)
						return result;
				}
			}
		} else
			return result;
		
		return result;
	}
	
	public int getAllPeerUnits() {
		return getAllPeerUnits(null);
	}
	
    public int getPeerUnitsResources() {
    	return getPeerUnitsResources(CRClient.singleton());
    	
    }
    
    /**
     * Sends CTL_CUI_QueryPUIDRes requests in batches of up to 200 peer units whose resources are
     * not yet fetched, each with its own callback. When no units remain, it blocks until the
     * callback list is empty and returns the error code the callbacks recorded. Example: 450
     * pending units are sent as batches of 200, 200 and 50, then the next pass finds count 0 and
     * waits.
     */
    public int getPeerUnitsResources(CRClient client) {
    	if (client == null)
    		client = CRClient.singleton();
    	
    	// Pending callbacks; this list is also the monitor that the waiting thread and the
    	// callbacks synchronize and notify on.
    	final List<GetPeerUnitsResourcesResponseCallback> callbacks = new ArrayList<GetPeerUnitsResourcesResponseCallback>();
		// Made once outside the loop, so each pass continues from where the previous batch
		// stopped.
		Iterator<ClientNode> it = children().iterator();
		int count;
    	
    	while (true) {
			count = 0;
    	    XMLParser parser = new XMLParser();
    	    Node cmd = ClientAssist.formatCustomRequestHeader(parser, -1, null, "CTL_CUI_QueryPUIDRes");
    	    
   	        while (it.hasNext()) {
   	        	ClientNode clientNode = it.next();
   	        	// Only peer-unit children are batched, and those whose resources are already
   	        	// fetched are skipped.
   	        	if (clientNode.type() != "SELF")
   	        		continue;

   	        	PeerUnit peerUnit = (PeerUnit)clientNode;
   				if (peerUnit.getChildrenFetchedStatus() == STT_FETCHED) 
   					continue;

   				parser.add_tag_parent_val(cmd, "PUID", peerUnit.puid());
   				count ++;
   				if (count == 200) // 尽可能一次获得200台PU的资源
   					break;
   	        }
   	        
   	        // On success each callback removes itself; on an error a callback clears the whole
   	        // list, so the waiting thread wakes without waiting for the rest.
   	        if (count == 0) {
				synchronized(callbacks){
					while (!callbacks.isEmpty()){
						try {
							callbacks.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return 24583;
						}
					}
				}
				
   				// The recorded code is static and shared by every instance; it is reset to 0 after
   				// reading so a later call starts from success.
   				int nRet = GetPeerUnitsResourcesResponseCallback.sErrorCode;
   				GetPeerUnitsResourcesResponseCallback.sErrorCode = 0;
    			return nRet;
   	        }

   	    	GetPeerUnitsResourcesResponseCallback callback = new GetPeerUnitsResourcesResponseCallback(this) {
				@Override
				public void onResponseFetched(int errorCode, Node msg){
					// Both a transport error and an error found by the superclass handler while
					// parsing (mErrorCode) are recorded in the static code.
					if (errorCode != 0) {
						GetPeerUnitsResourcesResponseCallback.sErrorCode = errorCode;
						synchronized(callbacks){
							callbacks.clear();
							callbacks.notify();
						}						
					} else {
						super.onResponseFetched(errorCode, msg);
						if (this.mErrorCode != 0) {
							GetPeerUnitsResourcesResponseCallback.sErrorCode = this.mErrorCode;
							synchronized(callbacks){
								callbacks.clear();
								callbacks.notify();
							}
						} else {
							synchronized(callbacks){
								callbacks.remove(this);
								callbacks.notify();
							}
						}
					}
				}
			};

			// Registered before the request is sent, so a response that arrives at once still
			// finds itself in the list.
			synchronized(callbacks){
				callbacks.add(callback);
			}
			client.requestWithCallback(parser, (byte)5, null, callback);
    	}
    }
    
    /**
     * Synchronous form: the client fills params, and each non-String entry is taken as a PeerUnit
     * whose children replace those of the child with the same puid. String entries are skipped,
     * and the client's code is returned.
     */
    public int getPeerUnitsResources(List<Serializable> params) {
    	int nRet = CRClient.singleton().getPeerUnitsRes(params);
    	boolean bFind;
    	Iterator<Serializable> iterator;
    	if (nRet == 0) {
    		for(iterator = params.iterator();iterator.hasNext();) {
    			bFind = false;
    			Serializable obj = iterator.next();
    			if (!(obj instanceof String)) {
    				PeerUnit peerunit = (PeerUnit)obj;
    				Iterator<ClientNode> it = getChildren("SELF").iterator();
    				while (it.hasNext()) {
    					ClientNode clientNode = it.next();
    					PeerUnit pu = (PeerUnit)clientNode;
    					if (pu.puid() != null && pu.puid().equals(peerunit.puid())) {
    						bFind = true;
    						pu.cleanChildren();
    						addAll(pu, peerunit.children());
    						break;
    					}
    				}
    				if (!bFind && this.isThisDomain()) { // 这是根domain,既然查不到，则就肯定放在根domain下
    					this.addChild(peerunit);
    				}
    			}
    		}
    		return nRet;
    	}
    	return nRet;
    }

    /**
     * Adds each given node to pu one at a time through addChild.
     */
    private void addAll(PeerUnit pu, ArrayList<ClientNode> children) {
    	Iterator<ClientNode> it = children.iterator();
    	while (it.hasNext()) {
    		ClientNode node = it.next();
    		pu.addChild(node);
    	}
    }
	/**
	 * Queries logic groups once through the singleton client; repeat calls return 0 until
	 * cleanChildren resets the status.
	 */
	public int getLogicGroup() {
		int nRet;
		
		if (childLogicGroupsFetched == STT_FETCHED)
			nRet = 0;
		else {
			CRClient client = CRClient.singleton();
			nRet = client.queryLogicGroups(this);
			if (nRet == 0)
				childLogicGroupsFetched = STT_FETCHED;
		}
		return nRet;
	}
	
	/**
	 * Collects direct peer units whose modelType is ENC or WENC, together with every direct child
	 * domain.
	 */
	public ArrayList<ClientNode> getEncoder() {
		ArrayList<ClientNode> encoders = new ArrayList<ClientNode>();
		Iterator<ClientNode> it = children().iterator();
		while (it.hasNext()) {
			ClientNode clientNode = it.next();
			if (clientNode.type() == "SELF") {
				if ("ENC".equals(clientNode.modelType) || "WENC".equals(clientNode.modelType))
					encoders.add(clientNode);
			} else if (clientNode.type() == "DOMAIN") {
				encoders.add(clientNode);
			}
		}
		return encoders;
	}
	
	@Override
	public String id() {
		// Example: the root gives "DOMAIN()", and a domain with road "a.b" gives "DOMAIN(a.b)".
		return String.format("%s(%s)", resType, getDomainRoad());
	}
	
	@Override
	public ClientNode findById(String id) {
		int index = id.indexOf('(');
		
		String resType = id.substring(0, index);
		
		if(resType.equals("DOMAIN")){
			ClientNode node;
			List<ClientNode> subNodes = getChildren("DOMAIN");
			for(Iterator<ClientNode> it = subNodes.iterator();it.hasNext();){
				if((node = (DomainNode)it.next()).id().equals(id)){
					return node;
				}
			}
			
			for(Iterator<ClientNode> it = subNodes.iterator();it.hasNext();){
				DomainNode domain = (DomainNode)it.next();
				DomainNode theDomain;
				if((theDomain = (DomainNode)domain.findById(id)) != null){
					return theDomain;
				}
			}			
			return null;
		}
		else if(resType.equals("SELF")){
			ClientNode node;
			List<ClientNode> subNodes = getChildren("SELF");
			for(Iterator<ClientNode> it = subNodes.iterator();it.hasNext();){
				if((node = (PeerUnit)it.next()).id().equals(id)){
					return node;
				}
			}
			for(Iterator<ClientNode> it = getChildren("DOMAIN").iterator();it.hasNext();){
				DomainNode domain = (DomainNode)it.next();
				PeerUnit thePu;
				if((thePu = (PeerUnit) domain.findById(id)) != null){
					return thePu;
				}
			}			
			return null;
		}
		else if(resType.equals("LOGICGROUP")){
			Pattern p = Pattern.compile("\\d+_\\d+");
			Matcher m = p.matcher(id);
			if(!m.find()){
				if(!isThisDomain()) {
					return null;
				}
				
				List<ClientNode> subNodes = getChildren("LOGICGROUP");
				for(Iterator<ClientNode> it = subNodes.iterator();it.hasNext();){
					ClientNode node;
					if((node = it.next()).id().equals(id)){
						return node;
					}
				}
				return null;
			}
			else{
				// Example: for an id containing "3_7", the first number 3 builds the group id
				// through LogicGroup.generateId(false, 3, -1); that id is searched from this node
				// and the group resolves the full id.
				String indexPair = m.group();
				m = Pattern.compile("\\d+").matcher(indexPair);
				if(m.lookingAt()){
					String logicGroupId = LogicGroup.generateId(false, Integer.parseInt(m.group()), -1);
					LogicGroup logicGroup;
					if((logicGroup = (LogicGroup) findById(logicGroupId)) != null){
						return logicGroup.findById(id);
					}
					
				}
			}
		}
		else{
			String puid = ClientRes.puidFromId(id);
			String peerUnitId = PeerUnit.generateId(puid);
			PeerUnit peerUnit;
			if ((peerUnit = (PeerUnit)findById(peerUnitId)) != null){
				return peerUnit.findById(id);
			}			
		}
		return null;
	}
	
	public List<ClientNode> getInputVideos(boolean onlineOnly, boolean enableOnly) {
		return getInputVideos(this, onlineOnly, enableOnly);
	}
	
	/**
	 * Gathers the InputVideo children of each direct peer unit; each flag, when true, drops videos
	 * that are not enabled or not online. Child domains are not searched.
	 */
	static public List<ClientNode> getInputVideos(DomainNode domain, boolean onlineOnly, boolean enableOnly){
		List<ClientNode> ivs = new ArrayList<ClientNode>();
		for(Iterator<ClientNode> itPu = domain.getChildren("SELF").iterator();itPu.hasNext();) {
			PeerUnit pu = (PeerUnit)itPu.next();
			for(Iterator<ClientNode> itIv = pu.getChildren("IV").iterator();itIv.hasNext();) {
				InputVideo iv = (InputVideo)itIv.next();
				boolean add = true;
				if (add && enableOnly)
					add = iv.enable();
				if (add && onlineOnly)
					add = iv.online();
				if (add) {
					ivs.add(iv);
				}
			}
		}
		return ivs;
	}
}
