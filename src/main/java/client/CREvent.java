/*
 * Represents one event fetched by a client as a plain value object. It has public mutable fields,
 * an inner source record, a severity enum, a callback interface for delivering fetched events
 * together with the CRClient that got them, and string constants naming event IDs.
 */
package client;

import org.w3c.dom.Node;

/**
 * 事件对象包装器
 *
 */
public class CREvent {
	/**
	 * 事件级别
	 *
	 */
	public static enum Level{
		Notify, // 通知事件
		Alarm, // 警告事件
		Unkown // 未知
	};
	
	/**
	 * Filled by the constructor, so a new event always has a source object ready for its fields to
	 * be set, though the field is public and can be replaced or nulled later.
	 */
	public EventSrc mSrc;
	public String mID;
	public Level mLevel;
	/**
	 * Raw DOM node for the event description, which carries event-specific detail that the typed
	 * fields do not cover.
	 */
	public Node mDesc;
	public int mTime;
	
	/**
	 * Creating the source here means callers never need the awkward inner-class syntax to build
	 * one themselves.
	 */
	public CREvent() {
		mSrc = new CREvent.EventSrc();
	}

	
	/**
	 * Non-static inner class, so every instance is bound to an enclosing CREvent; creating one
	 * elsewhere needs an event instance, as in event.new EventSrc().
	 */
	public class EventSrc {
		public String mSrcID; // 事件源ID
		public int mSrcIDType; // 事件源ID类型
		public String mResName; // 事件源资源名
		public String mResType; // 源资源类型
		public String mResIdx; // 事件源资源号
		/**
		 * Free-text description of the source resource, alongside the name, type and index above.
		 */
		public String mResDesc;
	}
	
	/**
	 * CREvent的回调接口
	 *
	 */
	public static interface EventFetchedCallback {
		/**
		 * 调用时机：已成功获取到事件
		 * @param client 相应的CRClient对象
		 * @param event 获取到的事件
		 */
		void onEventFetched(CRClient client, CREvent event);
	}
	
	// EVENT ID
	/**
	 * 用户上下线事件。src表明用户ID
	 */
	public static final String EVT_CU_Online = "EVT_CU_Online";
	/**
	 * 用户上下线事件。src表明用户ID
	 */
	public static final String EVT_CU_Offline = "EVT_CU_Offline";
	
	/**
	 * 设备上下线事件。src表明设备ID
	 */
	public static final String EVT_PU_Online = "EVT_PU_Online";
	/**
	 * 设备上下线事件。src表明设备ID
	 */
	public static final String EVT_PU_Offline = "EVT_PU_Offline";
	
	/**
	 * 轨道车进站事件
	 */
	public static final String EVT_ST_ArriveStation = "EVT_ST_ArriveStation";
	/**
	 * 轨道车出站事件
	 */
	public static final String EVT_ST_DepartStation = "EVT_ST_DepartStation";
	
	// common custom cmd
	public static final String EVT_CUSTOM_CMD_SyncTeamTalkInfo = "EVT_CUSTOM_CMD_SyncTeamTalkInfo";
	/**
	 * Each constant's value equals its own name, so comparing against the identifier and comparing
	 * against the raw string give the same result.
	 */
	public static final String EVT_CUSTOM_CMD_SyncMediaInfo = "EVT_CUSTOM_CMD_SyncMediaInfo";
	public static final String EVT_CUSTOM_CMD_UploadVideo = "EVT_CUSTOM_CMD_UploadVideo";
	public static final String EVT_CUSTOM_CMD_AcquireSpeakRights = "EVT_CUSTOM_CMD_AcquireSpeakRights";
	public static final String EVT_CUSTOM_CMD_ReleaseSpeakRights = "EVT_CUSTOM_CMD_ReleaseSpeakRights";
	public static final String EVT_CUSTOM_CMD_ForceBreak = "EVT_CUSTOM_CMD_ForceBreak";
	public static final String EVT_CUSTOM_CMD_ForceInsert = "EVT_CUSTOM_CMD_ForceInsert";
	public static final String EVT_CUSTOM_CMD_InviteToTeamTalkResponse = "EVT_CUSTOM_CMD_InviteToTeamTalkResponse";
	public static final String EVT_CUSTOM_CMD_ApplySpeakRights = "EVT_CUSTOM_CMD_ApplySpeakRights";
	public static final String EVT_CUSTOM_CMD_QueryCUTalkingWithPURequest = "EVT_CUSTOM_CMD_QueryCUTalkingWithPURequest";
	public static final String EVT_CUSTOM_CMD_QueryCUTalkingWithPUResponse = "EVT_CUSTOM_CMD_QueryCUTalkingWithPUResponse";

	// P2PTalk custom cmd
	public static final String EVT_CUSTOM_CMD_InviteToP2PTalkRequest = "EVT_CUSTOM_CMD_InviteToP2PTalkRequest";
	/**
	 * Request and response IDs come in pairs, so an invitation and its answer are distinguished by
	 * ID alone.
	 */
	public static final String EVT_CUSTOM_CMD_InviteToP2PTalkResponse = "EVT_CUSTOM_CMD_InviteToP2PTalkResponse";	
	public static final String EVT_CUSTOM_CMD_StopP2PTalk = "EVT_CUSTOM_CMD_StopP2PTalk";
	public static final String EVT_CUSTOM_CMD_ActivateP2PTalk = "EVT_CUSTOM_CMD_ActivateP2PTalk";
	
}
