/*
 * Represents one video input resource (resType "IV") whose parent may be a PeerUnit and which may
 * also be listed under a LogicGroup, remembered through a back reference that is not serialized.
 * It keeps a frame size and a transcode profile, and it takes its puid from a PeerUnit parent when
 * it has one. next and prev step to neighbouring video inputs: first among the siblings in the
 * current container, then through following or preceding containers of the same type. Both can
 * skip offline or disabled videos.
 */
package client;

public class InputVideo extends ClientRes {

	private static final long serialVersionUID = 1L;
	/**
	 * Marked transient, so a deserialized copy has null here until setLogicGroupParent is called
	 * again. LogicGroup sets this field whenever it adopts this video as a child.
	 */
	private transient LogicGroup logicGroupParent;

	public enum TranscodeProfile {
		baseline, high
	}

	public enum Resolution {
		VGA("VGA"),
		D1("D1"),
		CIF("CIF"),
		QVGA("QVGA"),
		D1_DEVIDE3("D1/3"),
		QCIF("QCIF"),
		HD_RES("HD"),
		REALTIME_RES("REALTIME"),
		MOBILE_RES("MOBILE3G");

		String value;

		Resolution(String value) {
			this.value = value;
		}

		/**
		 * Linear search over the display strings; for example "D1/3" gives D1_DEVIDE3. Any unknown
		 * string, or null, gives null rather than an exception.
		 */
		public static Resolution fromString(String value) {
			Resolution found = null;
			for (Resolution r : Resolution.values()) {
				if (r.value.equals(value)) {
					found = r;
					break;
				}
			}
			return found;
		}

		@Override
		public String toString() {
			// Returns the display string, so fromString(r.toString()) yields r again.
			return value;
		}
	}

	private int mWidth;
	private int mHeight;
	private TranscodeProfile profile = TranscodeProfile.baseline;

	protected InputVideo() {
		resType = "IV";
	}

	/** 设置分辨率 */
	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Writes the width into size[0] and the height into size[1]; the caller must supply an array
	 * with at least two elements.
	 */
	public void getSize(int[] size) {
		size[0] = mWidth;
		size[1] = mHeight;
	}

	public LogicGroup getLogicGroupParent() {
		return logicGroupParent;
	}

	public void setLogicGroupParent(LogicGroup logicGroupParent) {
		this.logicGroupParent = logicGroupParent;
	}

	public PTZ getPtz() {
		return (PTZ) getRelativeBrother("PTZ");
	}

	/**
	 * parents[0] is an in/out argument. It must be the PeerUnit or LogicGroup that holds this
	 * video, otherwise a RuntimeException is thrown. When the result lies in another container,
	 * that container is written back so the next call can continue from it. Returns null when no
	 * later container has a match.
	 */
	public InputVideo next(ClientNode[] parents, boolean enableOnly, boolean onlineOnly) {
		ClientNode parent = parents[0];
		if (parent instanceof PeerUnit || parent instanceof LogicGroup) {
		} else {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}
		int index = parent.children.indexOf(this);
		if (index == -1) {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}

		int size = parent.children.size();
		// Scans the later siblings. For example, with children [this, PTZ, offline IV, online IV]
		// and onlineOnly set, the PTZ and the offline video are skipped and the fourth child is
		// returned.
		while (++index != size) {
			ClientNode child = parent.children.get(index);
			if (child instanceof InputVideo) {
				InputVideo theVideo = (InputVideo) child;
				if (onlineOnly && !theVideo.online())
					continue;
				else if (enableOnly && !theVideo.enable())
					continue;
			} else
				continue;

			return (InputVideo) child;
		}

		// 逐级向上，找出下一个相邻节点
		ClientNode node = parent;
		// Walks containers in order via ClientNode.next and only looks inside nodes whose resType
		// is == to the starting container's. It returns the first child there that passes the same
		// filters.
		while (null != node) {
			node = ClientNode.next(node);
			if (node != null && node.resType == parent.resType) {
				size = node.children.size();
				index = -1;
				while (++index != size) {
					ClientNode child = node.children.get(index);
					if (child instanceof InputVideo) {
						InputVideo theVideo = (InputVideo) child;
						if (onlineOnly && !theVideo.online())
							continue;
						else if (enableOnly && !theVideo.enable())
							continue;
						parents[0] = node;
						return (InputVideo) child;
					} else
						continue;
				}
			} else
				continue;
		}
		return null;
	}

	/**
	 * Mirror of next: scans earlier siblings backwards, then walks ClientNode.prev and takes the
	 * last qualifying child of each earlier container. parents[0] is updated in the same way.
	 */
	public InputVideo prev(ClientNode[] parents, boolean enableOnly, boolean onlineOnly) {
		ClientNode parent = parents[0];
		if (parent instanceof PeerUnit || parent instanceof LogicGroup) {
		} else {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}

		int index = parent.children.indexOf(this);
		if (index == -1) {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}

		while (--index != -1) {
			ClientNode child = parent.children.get(index);
			if (child instanceof InputVideo) {
				InputVideo theVideo = (InputVideo) child;
				if (onlineOnly && !theVideo.online())
					continue;
				else if (enableOnly && !theVideo.enable())
					continue;
			} else
				continue;

			return (InputVideo) child;
		}

		// 逐级向上，找出上一个相邻节点
		ClientNode node = parent;
		while (null != node) {
			node = ClientNode.prev(node);
			if (node != null && node.resType == parent.resType) {
				int size = node.children.size();
				// Starts at size so that the pre-decrement visits the last child first.
				index = size;
				while (--index != -1) {
					ClientNode child = node.children.get(index);
					if (child instanceof InputVideo) {
						InputVideo theVideo = (InputVideo) child;
						if (onlineOnly && !theVideo.online())
							continue;
						else if (enableOnly && !theVideo.enable())
							continue;
						parents[0] = node;
						return (InputVideo) child;
					} else
						continue;
				}
			} else
				continue;
		}

		return null;
	}

	@Override
	public String puid() {
		String s;
		// A video under a PeerUnit reports the unit's puid; otherwise the puid field of this
		// object is used.
		if (parent instanceof PeerUnit) {
			PeerUnit pu = (PeerUnit) parent;
			s = pu.puid();
		} else
			s = puid;
		return s;
	}

	public TranscodeProfile getProfile() {
		return profile;
	}

	public void setProfile(TranscodeProfile profile) {
		this.profile = profile;
	}
}
