/*
 * Represents an audio output resource of type OA. Its token request first asks CRClient for the
 * decoder and proceeds only when that is AMR, returning 28887 otherwise.
 */
package client;

public class OutputAudio extends ClientRes {

	public enum OARendMode {
		Call,
		Talk;
	}
	public OARendMode rendMode = OARendMode.Call;
	
	public OutputAudio(){
		resType = "OA";
	}
	
	public int getDecoder(StringBuffer dec) {
		return CRClient.singleton().getDecoder(this, dec);
	}
	
	@Override
	public int requestToken() {
		StringBuffer decType = new StringBuffer();
		int ecode = getDecoder(decType);
		if (ecode != 0) return ecode;
		if (decType.toString().equals("AMR"))
			return super.requestToken();
		else return 28887; // unsupported audio decoder
	}
}
