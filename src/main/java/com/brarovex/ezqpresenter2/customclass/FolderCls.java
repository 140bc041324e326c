/*
 * Holds one folder record: its Id, display name and parent folder Id.
 */
package com.brarovex.ezqpresenter2.customclass;

public class FolderCls {
	
	public Integer Id;
	public String Name;
	public Integer Parent;
	
	public FolderCls(Integer Id, String Name,Integer Parent) {
		this.Id = Id;
		this.Name = Name;
		this.Parent = Parent;
	}
}
