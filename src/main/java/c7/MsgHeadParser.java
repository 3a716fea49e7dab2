/*
 * Contract for message headers: parseHead reads one from a buffer, and the getters report its id,
 * lengths, encryption and legality.
 */
package c7;

import java.nio.ByteBuffer;

public abstract class MsgHeadParser {
	public abstract int getTransId();

	public abstract int getBodyLen();

	public abstract int getHeadLen();

	public abstract boolean isCrypt();

	public abstract void parseHead(ByteBuffer buf);

	public MsgHeadParser() {
		super();
	}

	public abstract boolean isLegal();

}
