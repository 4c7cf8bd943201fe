/*
 * Plain bean for one provider's settings: API and display names, three comAuth0 values, an icon
 * ID, a group name and three URLs. It carries no mapping annotations and no logic; setters store
 * whatever they receive, null included.
 */
package com.pribeza.finsamobile.rest.models;

public class Provider {
	private String apiName;
	private String displayName;
	/**
	 * comAuth0Domain, comAuth0ClientId and comAuth0Realm are independent strings; nothing here
	 * ensures they are set together.
	 */
	private String comAuth0Domain;
	private String comAuth0ClientId;
	private String comAuth0Realm;
	/**
	 * Integer rather than int, so it can be null; unboxing an unset value into an int throws
	 * NullPointerException.
	 */
	private Integer iconId;
	private String groupName;
	/**
	 * The three URL fields are plain strings with no format check.
	 */
	private String resetPasswordUrl;
	private String depositUrl;
	private String withdrawalUrl;
	
	public String getApiName() {
		return apiName;
	}
	public String getComAuth0ClientId() {
		return comAuth0ClientId;
	}
	public String getComAuth0Domain() {
		return comAuth0Domain;
	}
	public String getComAuth0Realm() {
		return comAuth0Realm;
	}
	public String getDepositUrl() {
		return depositUrl;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getGroupName() {
		return groupName;
	}
	public Integer getIconId() {
		return iconId;
	}
	public String getResetPasswordUrl() {
		return resetPasswordUrl;
	}
	public String getWithdrawalUrl() {
		return withdrawalUrl;
	}
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	public void setComAuth0ClientId(String comAuth0ClientId) {
		this.comAuth0ClientId = comAuth0ClientId;
	}
	public void setComAuth0Domain(String comAuth0Domain) {
		this.comAuth0Domain = comAuth0Domain;
	}
	public void setComAuth0Realm(String comAuth0Realm) {
		this.comAuth0Realm = comAuth0Realm;
	}
	public void setDepositUrl(String depositUrl) {
		this.depositUrl = depositUrl;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public void setIconId(Integer iconId) {
		this.iconId = iconId;
	}
	public void setResetPasswordUrl(String resetPasswordUrl) {
		this.resetPasswordUrl = resetPasswordUrl;
	}
	public void setWithdrawalUrl(String withdrawalUrl) {
		this.withdrawalUrl = withdrawalUrl;
	}

}
