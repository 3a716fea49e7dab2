/*
 * Client resource whose type code is set to "IA" when constructed.
 */
package client;

public class InputAudio extends ClientRes{
	
	public  InputAudio(){
		resType = "IA";
	}
}
