/*
 * Lists the three social network targets a share can be posted to.
 */
package com.selravia.android.share;

public enum ShareType
{
	Weibo, Tencent, Renren
}
