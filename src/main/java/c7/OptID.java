/*
 * Lists nine option identifiers as enum constants; their ordinals follow declaration order.
 */
package c7;

public enum OptID {
	CTL_COMMONRES_StartStream_PushMode,
	CTL_IV_StartKeyFrame,
	CTL_OA_StartTalk_PushMode,
	CTL_OA_StartCall_PushMode,
	UnSupport_Operation,
	CFG_OA_DecoderProducerID,
	CFG_IV_FrameRate,
	CTL_OA_StartTeamTalk_PushMode,
	CTL_ST_GetBindedCUID,
	
}
