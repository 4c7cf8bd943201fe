/*
 * Wraps one primitive boolean that starts false; setBoolean writes it and isBoolean reads it back.
 */
package com.pribeza.finsamobile.rest.models;

public class IsSubscribedToPlanResponse {
	
	 private boolean Boolean;

	    public boolean isBoolean() {
	        return Boolean;
	    }

	    public void setBoolean(boolean isSubscribedToPlanBoolean) {
	        Boolean = isSubscribedToPlanBoolean;
	    }
	}
