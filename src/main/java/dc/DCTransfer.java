/*
 * Frame-processing callback that also receives the result of a token fetch, with server ip and
 * port.
 */
package dc;

import client.ClientRes;
import client.FrameProccessCallback;

public interface DCTransfer extends FrameProccessCallback{
	void onTokenFetched(int ret,ClientRes res, String token, int port, String ip);	
}
