/*
 * Callback told when a peer unit update has been fetched.
 */
package client;

public interface PeerUnitUpdateCallback {
	public void onUpdateFetched();
}
