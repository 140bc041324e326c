/*
 * Holds one file record: its display name, the Id of its parent folder, and a link string.
 */
package com.brarovex.ezqpresenter2.customclass;

public class FileCls {

	public String Name;
	public Integer Parent;
	public String LinkAddress;
	
	public FileCls(String Name,Integer Parent,String LinkAddress) {
		this.Name = Name;
		this.Parent = Parent;
		this.LinkAddress = LinkAddress;
	}
}
