/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android.common;

import com.renren.api.connect.android.exception.RenrenError;

/** The answer of an asynchronous Renren call. */
public abstract class AbstractRequestListener<T> {
	public abstract void onComplete(T bean);

	public abstract void onRenrenError(RenrenError renrenError);

	public abstract void onFault(Throwable fault);
}
