/*
 * An immutable pair of a status byte and a ByteBuffer.
 */
package c7;

import java.nio.ByteBuffer;

public class BufferWithStatus {
	/** 0 - 已放入发送队列, 1 - 未放入 */
	public final byte status;
	public final ByteBuffer buffer;

	public BufferWithStatus(byte status, ByteBuffer buffer) {
		this.status = status;
		this.buffer = buffer;
	}
}
