/*
 * Holds the user name and password stored for one Samba path; fields are public and mutable.
 */
package com.belnovio.android.net.share;

public class SambaAuthorize {
	public String Path;
	public String UserName;
	public String Password;
	public SambaAuthorize() {
		
	}
	public SambaAuthorize(String path, String userName, String pwd) {
		Path = path;
		UserName = userName;
		Password = pwd;
	}

}
