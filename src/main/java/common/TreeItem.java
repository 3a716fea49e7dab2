/*
 * Abstract base for tree nodes that holds an id, parent id, name, depth level and child/parent
 * flags.
 */
package common;

public abstract class TreeItem {
	private boolean expanded;
	private boolean hasChild;
	private boolean hasParent;
	private int level;
	private String id;
	private String name;

	private String parentId;

	public String getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public boolean hasParent() {
		return hasParent;
	}

	public boolean hasChild() {
		return hasChild;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * This is the only setter here; every other field can only be read through this class.
	 */
	public void setExpanded(boolean expand) {
		this.expanded = expand;
	}

	public String getParentId() {
		return parentId;
	}

}
