/*
 * Bundles a folder list and a file list and addresses them as one combined sequence, folders first
 * and then files. getFileAtListPosition turns a combined position into a file index by subtracting
 * the folder count.
 */
package com.brarovex.ezqpresenter2.customclass;

import java.util.ArrayList;

public class FileFolderListCls {
	
	public ArrayList<FileCls> FileList;
	public ArrayList<FolderCls> FolderList;
	
	public FileFolderListCls(ArrayList<FolderCls> FolderList,ArrayList<FileCls> FileList)
	{
		this.FileList = FileList;
		this.FolderList = FolderList;
	}
	public FileFolderListCls()
	{
		FileList = new ArrayList<FileCls>();
		FolderList = new ArrayList<FolderCls>();
		
	}
	
	public int size()  {return FileList.size() + FolderList.size();}
	
	public int FileListsize() {return FileList.size();}
	
	public int FolderListsize() {return FolderList.size();}
	
	public FolderCls getFolder(int position) {
		
		return FolderList.get(position);
	}
	
	public FileCls getFile(int position) {
		
		return FileList.get(position);
	}
	
	public FileCls getFileAtListPosition(int position) {

		return FileList.get(getFileposition(position));
	}
	
	private int getFileposition(int position)
	{
		// With 2 folders, combined position 5 maps to file index 3.
		return position - this.FolderListsize();
	}
	
	
}
