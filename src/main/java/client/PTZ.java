/*
 * Pan, tilt and zoom controls for a resource. Each method passes this resource and either a
 * command string or a preset position to the shared CRClient singleton and returns its int result.
 */
package client;

public class PTZ extends ClientRes {

	public final static String PresetPos = "PresetPos";
	public final static String CTL_PTZ_MoveToPresetPos = "CTL_PTZ_MoveToPresetPos";
	protected PTZ() {
		resType = "PTZ";
	}
	private static final long serialVersionUID = 2957089506751170093L;

	/**
	 * Every turn and zoom command goes through this method; stopTurn and stopZoom discard the
	 * returned code.
	 */
	private int turn(String action) {
		return CRClient.singleton().ptzTurn(this, action);
	}
	
	public int turnLeft() {
		return turn("CTL_PTZ_StartTurnLeft");
	}
	
	public int turnRight() {
		return turn("CTL_PTZ_StartTurnRight");
	}
	
	public int turnUp() {
		return turn("CTL_PTZ_StartTurnUp");
	}
	
	public int turnDown() {
		return turn("CTL_PTZ_StartTurnDown");
	}
	
	public int zoomIn() {
		return turn("CTL_PTZ_ZoomInPicture");
	}
	
	public int zoomOut() {
		return turn("CTL_PTZ_ZoomOutPicture");
	}
	
	public void stopTurn() {
		turn("CTL_PTZ_StopTurn");
	}
	
	public void stopZoom() {
		turn("CTL_PTZ_StopPictureZoom");
	}
	
	public int move2Position(int nPos) {
		return CRClient.singleton().ptzMove(this, nPos);
	}
	
	/**
	 * Always passes false as the final flag to setPresetPos.
	 */
	public int setPresetPos(String nAliasName, int nPos) {
		return CRClient.singleton().setPresetPos(this, nAliasName, nPos, false);
	}
}
