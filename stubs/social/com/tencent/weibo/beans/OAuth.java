/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo), written from this app's calls
 * (TencentShareActivity, PhotoView, TencentDialog, MCUShare); not the published SDK.
 * No network: nothing here opens a connection.
 */
package com.tencent.weibo.beans;

import java.io.Serializable;

/** Credentials of a Tencent Weibo session (see OAuthV1). */
public class OAuth implements Serializable {
	private static final long serialVersionUID = 1L;
}
