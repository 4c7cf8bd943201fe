package com.pribeza.finsamobile.rest.models;

/**
 * The field is unannotated and package-private. It is null until setLogoutClientResult runs.
 */
public class LogoutClientResponse {
	
	String LogoutClientResult;
	
	   public String getLogoutClientResult ()
	    {
	        return LogoutClientResult;
	    }

	    public void setLogoutClientResult (String logoutClientResult)
	    {
	        this.LogoutClientResult = logoutClientResult;
	    }

}
