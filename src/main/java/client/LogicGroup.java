/*
 * Models a logical grouping entry that is either a group (isNode false), which holds sub-entries,
 * or a node (isNode true, the default), which holds sub-entries and video inputs. Children are
 * loaded on demand through CRClient queries. Four status bytes record which kinds of children are
 * already fetched, so repeat calls return 0 without querying; cleanChildren resets all four. After
 * a video query, the placeholder InputVideo objects returned are swapped for the instances found
 * through DomainNode or a PeerUnit, and each swapped video's logicGroupParent points back here.
 * Ids take the form LOGICGROUP(group) or LOGICGROUP(group_node), and findById dispatches on them.
 */
package client;

import common.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogicGroup extends ClientNode {
  private static final long serialVersionUID = -4434896528648135121L;

  /** 查询子节点时一次拉取的数量上限及起始偏移 */
  private static final int LOGICGROUP_COUNT = 2000;
  private static final int LOGICGROUP_OFFSET = 0;

  /**
   * The single-level flags nodeChildrenFetched and ivChildrenFetched are used by getChildren. The
   * all* flags mark a whole subtree as fetched by one query, and setting one of them also sets the
   * matching single-level flag.
   */
  private byte nodeChildrenFetched = STT_BEFORE_REQUESTED;
  private byte ivChildrenFetched = STT_BEFORE_REQUESTED;
  private byte allNodeChildrenFetched = STT_BEFORE_REQUESTED;
  private byte allIvChildrenFetched = STT_BEFORE_REQUESTED;

  /** LOGICGROUP节点属性字段 */
  public String index;
  public String lastRefreshTime;
  public String refreshInterval;

  /** LOGICGROUP节点属性字段 */
  public String node_index = "0";

  /**
   * True, the default, marks a node whose children may include InputVideo. False marks a group,
   * which is required by getAllLogicGroupNode and getAllInputVideo.
   */
  private boolean isNode = true;

  public LogicGroup() {
    resType = "LOGICGROUP";
  }

  public boolean isLogicGroupNode() {
    return isNode;
  }

  public void setNode(boolean isNode) {
    this.isNode = isNode;
  }

  @Override
  public void cleanChildren() {
    nodeChildrenFetched = STT_BEFORE_REQUESTED;
    ivChildrenFetched = STT_BEFORE_REQUESTED;
    allNodeChildrenFetched = STT_BEFORE_REQUESTED;
    allIvChildrenFetched = STT_BEFORE_REQUESTED;
    children.clear();
  }

  @Override
  public void addChild(ClientNode child) {
    // Appends through addChildAt so that the same back links are set.
    addChildAt(children.size(), child);
  }

  /**
   * Inserts the child at index, then sets its back link: a sub-group's parent field, or a video's
   * logicGroupParent. A video's own parent is not touched, so InputVideo.puid() keeps resolving
   * through it. Any other child type raises a RuntimeException.
   */
  public void addChildAt(int index, ClientNode node) {
    children.add(index, node);
    if (node instanceof LogicGroup) {
      LogicGroup lg = (LogicGroup) node;
      lg.parent = this;
    } else if (node instanceof InputVideo) {
      InputVideo iv = (InputVideo) node;
      iv.setLogicGroupParent(this);
    } else
      throw new RuntimeException(String.format("LogicGroup add one child : %s", node));
  }

  @Override
  public int setChild(ClientNode node) {
    // A video's logicGroupParent is pointed here only when the superclass result is not -1.
    int nRet = super.setChild(node);

    if (nRet != -1) {
      if (node instanceof InputVideo) {
        InputVideo iv = (InputVideo) node;
        iv.setLogicGroupParent(this);
      }
    }
    return nRet;
  }

  /**
   * Valid only on a group. Loads all sub-entries in one query (last argument true). On a 0 result
   * it marks this group and every LogicGroup below it as node-fetched, so later getChildren calls
   * skip that query. A nonzero result is returned unchanged and leaves the flags as they were.
   */
  public int getAllLogicGroupNode() {
    int rst = 0;
    if (allNodeChildrenFetched != STT_FETCHED) {
      if (isLogicGroupNode())
        throw new RuntimeException("this object should only be logicgroup, not node!");

      rst = CRClient.singleton().queryLogicGroupNodes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT, true);
      if (rst == 0) {
        setAllNodeChildrenFetchedStatus(STT_FETCHED);
      }
    }

    return rst;
  }

  /**
   * Same scheme for videos: after a successful query, placeholders throughout the subtree are
   * swapped for DomainNode instances, and only then is the subtree marked video-fetched.
   */
  public int getAllInputVideo() {
    int rst = 0;
    if (allIvChildrenFetched != STT_FETCHED) {
      if (isLogicGroupNode())
        throw new RuntimeException("this object should only be logicgroup, not node!");

      rst = CRClient.singleton().queryLogicGroupRes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT, true);
      if (rst == 0) {
        replaceInputVideo(this);
        setAllIvChildrenFetchedStatus(STT_FETCHED);
      }
    }

    return rst;
  }

  /**
   * Walks backwards so that removing index i never shifts positions still to be visited. Each
   * video is replaced by the DomainNode object with the same id, or dropped if there is none.
   * Sub-groups are handled recursively.
   */
  public static void replaceInputVideo(LogicGroup lg) {
    DomainNode domain = DomainNode.getInstance();
    for (int i = lg.children.size() - 1; i > -1; i--) {
      if (lg.children.get(i) instanceof InputVideo) {
        InputVideo skeleton = (InputVideo) lg.children.get(i);
        InputVideo iv = (InputVideo) domain.findById(skeleton.id());
        if (iv == null)
          lg.children.remove(i);
        else {
          iv.setLogicGroupParent(lg);
          lg.children.set(i, iv);
        }
      } else if (lg.children.get(i) instanceof LogicGroup) {
        LogicGroup child = (LogicGroup) lg.children.get(i);
        replaceInputVideo(child);
      }
    }
  }

  private void setAllIvChildrenFetchedStatus(byte stt) {
    setAllChildrenFetchedStatus(false, stt);
  }

  private void setAllNodeChildrenFetchedStatus(byte stt) {
    setAllChildrenFetchedStatus(true, stt);
  }

  /**
   * Sets both the subtree flag and the single-level flag for one kind, here and in every
   * LogicGroup descendant, so getChildren on any of them skips the query for that kind.
   */
  private void setAllChildrenFetchedStatus(boolean isNode, byte stt) {
    if (isNode) {
      allNodeChildrenFetched = stt;
      nodeChildrenFetched = stt;
    } else {
      allIvChildrenFetched = stt;
      ivChildrenFetched = stt;
    }
    for (ClientNode clientNode : children()) {
      if (clientNode instanceof LogicGroup) {
        LogicGroup lg = (LogicGroup) clientNode;
        lg.setAllChildrenFetchedStatus(isNode, stt);
      }
    }
  }

  /**
   * Loads one level of children on demand and returns 0 on success, or the first nonzero client
   * result. A group queries only sub-entries. A node queries sub-entries and then, only if that
   * succeeded, its videos. Each kind is marked fetched only after a 0 result, so a failed kind is
   * queried again on the next call.
   */
  public int getChildren() {
    int nRet = 0;
    if (STT_FETCHED == nodeChildrenFetched && STT_FETCHED == ivChildrenFetched)
      return 0;

    nRet = 0;
    CRClient client = CRClient.singleton();
    if (!isLogicGroupNode()) { // 查询子节点
      if (nodeChildrenFetched != STT_FETCHED) {
        nRet = client.queryLogicGroupNodes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT);
        if (nRet == 0) {
          nodeChildrenFetched = STT_FETCHED;
        }
      }
    } else { // 查询子节点及子视频
      if (nodeChildrenFetched != STT_FETCHED) {
        nRet = client.queryLogicGroupNodes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT);
        if (nRet == 0) {
          nodeChildrenFetched = STT_FETCHED;
        }
      }
      if (0 == nRet && ivChildrenFetched != STT_FETCHED) {
        nRet = client.queryLogicGroupRes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT);
        if (nRet == 0) {
          // Collects the distinct puids of videos that have no local instance.
          ArrayList<Serializable> param = new ArrayList<Serializable>();

          // 本地已有的InputVideo直接替换引用，否则记下其PU待查询
          for (int i = 0; i < children.size(); i++) {
            ClientNode node = children.get(i);
            if (node instanceof InputVideo) {
              InputVideo skeleton = (InputVideo) node;
              InputVideo localInputVideo = (InputVideo) DomainNode.getInstance().findById(skeleton.id());
              if (localInputVideo == null) {
                String puid = skeleton.puid();
                if (!param.contains(puid))
                  param.add(skeleton.puid());
              } else {
                localInputVideo.setLogicGroupParent(this);
                children.set(i, localInputVideo);
              }
            }
          }

          // Hands the puid list to getPeerUnitsRes. The loop below then treats each entry as
          // either a String (a PU that did not come back) or a PeerUnit (one that did).
          if (!param.isEmpty()) {
            nRet = CRClient.singleton().getPeerUnitsRes(param);
            if (nRet == 0) {
              // 若pu未返回，剔除未返回的PU下所有视频
              for (Iterator<Serializable> it = param.iterator(); it.hasNext();) {
                Serializable ser = it.next();
                if (ser instanceof String) {
                  // Removing the String leaves only PeerUnit objects in param, which the rebuild
                  // loop casts without checking. Every video of the missing PU is removed from
                  // children.
                  it.remove();
                  String puid = (String) ser;
                  for (Iterator<ClientNode> it_iv = children.iterator(); it_iv.hasNext();) {
                    ClientNode clientNode = it_iv.next();
                    if (clientNode instanceof InputVideo) {
                      InputVideo iv = (InputVideo) clientNode;
                      if (puid.equals(iv.puid()))
                        it_iv.remove();
                    }
                  }
                  continue;
                }

                // A returned PU copies basic fields from the local copy with the same id and is
                // passed to setChild of that copy's DomainNode parent.
                PeerUnit pu = (PeerUnit) ser;
                DomainNode domain = DomainNode.getInstance();
                PeerUnit puLocal = (PeerUnit) domain.findById(pu.id());
                if (puLocal != null) {
                  pu.copyBasic(puLocal);
                  DomainNode father = (DomainNode) puLocal.parent();
                  father.setChild(pu);
                }
                else {
                  Logger.info("LOGICGROUP", true, "can't find pu(%s)in local", pu.id());
                }
              }

              // 重建LogicGroup子节点，通过调用指定PU的findById实现引用。若PU查找失败，删除该视频
              for (int i = children.size() - 1; i > -1; i--) {
                ClientNode clientNode = children.get(i);
                if (clientNode instanceof InputVideo) {
                  for (Iterator<Serializable> it = param.iterator(); it.hasNext();) {
                    PeerUnit pu = (PeerUnit) it.next();
                    InputVideo iv = (InputVideo) clientNode;
                    if (iv.puid().equals(pu.puid())) {
                      InputVideo newIV = (InputVideo) pu.findById(iv.id());
                      if (newIV == null) {
                        children.remove(i);
                        continue;
                      }
                      children.set(i, newIV);
                      newIV.setLogicGroupParent(this);
                    }
                  }
                }
              }
            }
          }
        }
        // nRet holds the result of the last call made, so the video flag is set only when the
        // video query and any PU fetch both returned 0.
        if (nRet == 0) {
          ivChildrenFetched = STT_FETCHED;
        }
      }

    }

    return nRet;
  }

  /**
   * For example, (true, 3, 7) gives "LOGICGROUP(3_7)" and (false, 3, 7) gives "LOGICGROUP(3)".
   */
  public static String generateId(boolean isLogicGroupNode, int groupId, int nodeId) {
    String id = "";
    if (isLogicGroupNode) {
      id = groupId + "_" + nodeId;
    } else {
      id = "" + groupId;
    }
    return String.format("%s(%s)", "LOGICGROUP", id);
  }

  @Override
  public String id() {
    // Parses index and node_index as integers, so both must hold decimal numbers, or a
    // NumberFormatException follows; index has no default. node_index is parsed even for a group,
    // where the id does not use it.
    return generateId(isNode, Integer.parseInt(index), Integer.parseInt(node_index));
  }

  @Override
  public ClientNode findById(String id) {
    // The text before '(' selects the search: "LOGICGROUP" searches sub-groups, "IV" searches
    // videos but only on a node, and anything else gives null. An id without '(' makes substring
    // throw.
    int index = id.indexOf('(');
    String resType = id.substring(0, index);
    return resType.equals("LOGICGROUP") ? findLogicGroup(id) : (resType.equals("IV") && isNode ? findInputVideo(id) : null);
  }

  private LogicGroup findLogicGroup(String id) {
    // Only ids in the group_node form match; for example, "LOGICGROUP(3_7)" yields 3. The search
    // goes on only if that number equals this object's index: first among direct sub-groups, then
    // depth first through them, with each level applying the same index check. A group-form id
    // such as "LOGICGROUP(3)" never matches and gives null.
    Pattern p = Pattern.compile("\\d+_\\d+");
    Matcher m = p.matcher(id);
    LogicGroup node = null;
    if (m.find()) {
      String indexPair = m.group();
      m = Pattern.compile("\\d+").matcher(indexPair);
      if (m.lookingAt()) {
        String logicGroupId = m.group();
        if (logicGroupId.equals(index)) {
          List<ClientNode> subNodes = getChildren("LOGICGROUP");
          for (Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();) {
            LogicGroup child = (LogicGroup) it.next();
            if (child.id().equals(id))
              return child;
          }
          for (Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();) {
            LogicGroup child = (LogicGroup) it.next();
            LogicGroup theNode = child.findLogicGroup(id);
            if (theNode != null) {
              node = theNode;
              break;
            }
          }
        }
      }
    }
    return node;
  }

  /**
   * On a node, compares the id with each direct video child. On a group, delegates depth first to
   * sub-groups and returns the first hit, or null if none matches.
   */
  public InputVideo findInputVideo(String id) {
    if (isNode) {
      List<ClientNode> subNodes = getChildren("IV");
      for (Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();) {
        InputVideo theInputVideo = (InputVideo) it.next();
        String nodeID = theInputVideo.id();
        if (id.equals(nodeID))
          return theInputVideo;
      }
    } else {
      List<ClientNode> subNodes = getChildren("LOGICGROUP");
      for (Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();) {
        LogicGroup node = (LogicGroup) it.next();

        InputVideo theInputVideo = node.findInputVideo(id);
        if (theInputVideo != null)
          return theInputVideo;
      }
    }

    return null;
  }
}
