package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * The field is read as an optional XML element of the same name, null when it is missing.
 */
@Default(value = DefaultType.FIELD, required = false)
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
