/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android;

/** A Renren session handle (PhotoView only passes it to AsyncRenren). */
public class Renren {
}
