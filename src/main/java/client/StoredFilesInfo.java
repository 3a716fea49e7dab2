/*
 * Groups stored file entries under one date string.
 */
package client;

import java.io.Serializable;
import java.util.ArrayList;

public class StoredFilesInfo implements Serializable{
	private final ArrayList<StoredFileInfo> files = new ArrayList<StoredFileInfo>();
	private String session;
	
	public StoredFilesInfo(String storedDate){
		session = storedDate;
	}
	
	public String getStoredDate() {return session;}
	/**
	 * Returns the internal list itself, so changes by callers alter this object.
	 */
	public ArrayList<StoredFileInfo> getStoredFiles() { return files; }
	
	public void addStoredFile(StoredFileInfo info){
		files.add(info);
	}
}
