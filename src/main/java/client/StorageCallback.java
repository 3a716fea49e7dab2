/*
 * Callbacks for the results of listing stored files and deleting one file.
 */
package client;

public interface StorageCallback {
	public void onStorageFilesFetched(int nRet, ClientRes res);
	
	public void onDeleteFileResponseFetched(int nRet, StoredFileInfo file);
}
