/*
 * Defines a tree over nodes that report a logical father, plus static helpers that walk it in
 * pre-order. next goes to the first LogicGroupble child, otherwise to the next LogicGroupble
 * sibling of the nearest ancestor that has one. prev goes to the deepest last descendant of the
 * previous sibling, otherwise to the father. The filtered overloads repeat these steps, wrapping
 * past the ends of the tree, until a node meets the resType, online, enable and same-father
 * conditions, and they return null after a full circle. Every LogicGroupble passed in is cast to
 * ClientNode, so implementors must be ClientNode subclasses.
 */
package client;

import java.util.ListIterator;
import java.util.logging.Logger;

public interface LogicGroupble {
  /**
   * LogicGroup节点或LogicGroupble视作相同节点
   * 
   * @return 如果此node节点没有父节点, 返回null
   */
  public LogicGroupble lg_father();

  public static class LogicGroupbleUtil {

    /** 与树构建有关不应由外界调用 */
    public static ClientNode prev(LogicGroupble lgnode) {
      LogicGroupble father = lgnode.lg_father();
      if (father == null) {
        Logger.getLogger("PREV").info("null");
        return null;
      }
      ClientNode node = (ClientNode) lgnode;
      int index = ((ClientNode) father).children().indexOf(node);
      while (--index >= 0) {
        ClientNode sibling = ((ClientNode) father).children().get(index);
        if (sibling instanceof LogicGroupble)
          return (ClientNode) lastLeafNode(sibling);
      }
      return (ClientNode) father;
    }

    /** 与树构建有关不应由外界调用 */
    public static ClientNode next(LogicGroupble lgnode) {
      ClientNode node = (ClientNode) lgnode;
      ClientNode next = null;
      if (!node.isLeaf()) {
        for (ClientNode clientNode : node.children()) {
          if (clientNode instanceof LogicGroupble) {
            next = clientNode;
            break;
          }
        }
      }
      if (next == null) {
        next = (ClientNode) firstLowerNode(lgnode);
      }

      if (next != null) {
        Logger.getLogger("NEXT").info(next.name());
      }

      return next;
    }

    /**
     * Takes the first later LogicGroupble sibling; lg_next returns only such nodes or null, so the
     * loop ends on its first step. Failing that, it retries from the father and returns null once
     * the root is reached.
     */
    public static LogicGroupble firstLowerNode(LogicGroupble srcNode) {
      ClientNode father = (ClientNode) srcNode.lg_father();
      if (father != null) {
        ClientNode node = (ClientNode) srcNode;
        while (node != null) {
          node = lg_next(node);
          if (node instanceof LogicGroupble)
            return (LogicGroupble) node;
        }
        // 如果parent的同级别没有lg; 找father的father的子节点
        return firstLowerNode((LogicGroupble) father);
      }
      return null;
    }

    /**
     * 找到目前node的sibling节点; 可能找不到
     * 
     * @param lnode
     *          only for logicGroup node
     */
    private static ClientNode lg_next(ClientNode lnode) {
      if (!(lnode instanceof LogicGroupble))
        throw new RuntimeException();
      LogicGroupble lgNode = (LogicGroupble) lnode;
      ClientNode lg_father = (ClientNode) lgNode.lg_father();
      if (lg_father == null)
        return null;
      int index = lg_father.children().indexOf(lgNode);
      int size = lg_father.children().size();
      if (index == size - 1)
        return null;
      while ((++index) != size) {
        ClientNode node = lg_father.children().get(index);
        if (node instanceof LogicGroupble)
          return node;
      }
      return null;
    }

    /**
     * Descends through the last LogicGroupble child at each level; a node with no such child is
     * its own result.
     */
    public static LogicGroupble lastLeafNode(ClientNode lgNode) {
      if (!(lgNode instanceof LogicGroupble))
        throw new RuntimeException();
      for (ListIterator<ClientNode> it = lgNode.children().listIterator(lgNode.children().size()); it.hasPrevious();) {
        ClientNode clientNode = it.previous();
        if (clientNode instanceof LogicGroupble) {
          return lastLeafNode(clientNode);
        }
      }

      return (LogicGroupble) lgNode;
    }

    /**
     * Steps with prev, wrapping from the root to the tree's last node, until a node passes every
     * filter. Reaching lgnode again means no node does, and null is returned. brotherOnly keeps
     * only nodes whose lg_father is the same as lgnode's.
     */
    public static LogicGroupble prev(LogicGroupble lgnode, boolean brotherOnly, String resType, boolean onlineOnly,
        boolean enableOnly) {
      ClientNode node = (ClientNode) lgnode;
      while (true) {
        ClientNode temp = prev((LogicGroupble)node);
        // prev gives null only at the root, so node is the root here, and wrapping lands on the
        // final node in pre-order.
        if (temp == null) {
          node = (ClientNode) lastLeafNode(node);
        } else {
          node = temp;
        }
        if (node == lgnode) {
          // 回到了起点，表示找了一圈都找不到满足条件的视频
          return null;
        }

        boolean use = resType.equals(node.resType);
        if (use) {
          if (onlineOnly) {
            if (node.online())
              use = true;
            else 
              use = false;
          }
        }

        if (use) {
          if (enableOnly) {
            if (node.enable())
              use = true;
            else 
              use = false;
          }
        }

        if (use && brotherOnly) {
          use = ((LogicGroupble) node).lg_father() == lgnode.lg_father();
        }

        if (use) {
          break;
        }
      }

      return (LogicGroupble) node;
    }

    /**
     * Same filtering as the prev overload, walking forward; lgnode itself is never returned.
     */
    public static LogicGroupble next(LogicGroupble lgnode, boolean brotherOnly, String resType, boolean onlineOnly, boolean enableOnly) {
      ClientNode node = (ClientNode) lgnode;
      while (true) {
        ClientNode temp = next((LogicGroupble) node);
        // next gives null after the final node in pre-order; climbing to the root makes the root
        // the next candidate, which closes the circle.
        if (temp == null) {
          // 已到最下级 找根节点
          LogicGroupble lroot = ((LogicGroupble) node).lg_father();
          while (lroot != null) {
            node = (ClientNode) lroot;
            lroot = ((LogicGroupble) node).lg_father();
          }
        } else
          node = temp;
        if (node == lgnode) {
          // 回到了起点，表示找了一圈都找不到满足条件的视频
          return null;
        }

        boolean use = resType.equals(node.resType);
        if (use) {
          if (onlineOnly) {
            if (node.online())
              use = true;
            else 
              use = false;
          }
        }

        if (use) {
          if (enableOnly) {
            if (node.enable())
              use = true;
            else 
              use = false;
          }
        }

        if (use && brotherOnly) {
          use = ((LogicGroupble) node).lg_father() == lgnode.lg_father();
        }

        if (use) {
          break;
        }
      }

      return (LogicGroupble) node;
    }
  }
}
