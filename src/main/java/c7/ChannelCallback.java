/*
 * Callbacks a channel uses: a creation error, the error that ends CRChannel.run's loop, and each
 * complete package it receives.
 */
package c7;

import java.nio.ByteBuffer;

public interface ChannelCallback {
	int createError(CRChannel dataChannel, int errorInfo);

	void onErrorFetched(CRChannel dataChannel, int errorCode);

	/** 收到一个完整的包（数据通道：一帧，position在存储头） */
	int onPakageFetched(CRChannel theChannel, ByteBuffer buf);
}
