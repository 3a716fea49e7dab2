/*
 * A DC7 that adds only a constructor, which passes the given name on to DC7.
 */
package client;

import c7.DC7;

/** 一次取流用的数据通道，以取流线程命名。 */
public class TemporaryDC extends DC7 {
	private static final long serialVersionUID = 1L;

	public TemporaryDC(String name) {
		super(name);
	}
}
