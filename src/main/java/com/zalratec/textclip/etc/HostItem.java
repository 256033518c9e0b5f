package com.zalratec.textclip.etc;

/**
 * One row of the storage tab: a storage root or a saved folder shortcut (a TB_HOSTDB row).
 * Built-in rows have seq -1; storage is 1 for File access and 4 for SAF access.
 */
public class HostItem {
	public int seq;
	public int storage;
	public String hostName;
	public String hostPath;
	/** Non-null for a saved shortcut. */
	public String shortcut;
	public long timestamp;
	public int state;
	public int icon;
	/** The last book's file name, on the Recent row only. */
	public String fileName;
	public String writableHint;
}
