/*
 * Frame-processing callback that is also told about the replay file.
 */
package client;

public interface ReplayCallback extends FrameProccessCallback{
	//通知回音帧文件
	public void vodFile();
}
