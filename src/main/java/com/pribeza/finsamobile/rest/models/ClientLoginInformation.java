/*
 * Maps the client details returned at login from XML with Simple. Each annotated element is
 * required, so a reply missing any of them fails to parse, while elements not declared here are
 * ignored. The additionalProperties map is not bound to XML and is filled only through
 * setAdditionalProperty.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ClientLoginInformation {

    @Element
    private String AlphaCode;

    @Element
    private String ClientAccountType;

    @Element
    private String ClientType;

    /**
     * The list is not inline, so the codes are expected inside a wrapping CurrencyCodes element
     * rather than directly under the root. That wrapping element is itself required.
     */
    @ElementList
    private ArrayList<String> CurrencyCodes;

    @Element
    private String FullName;

    @Element
    private String ID;

    @Element
    private String LanguageID;

    @Element
    private String LoginID;

    @Element
    private String ParentChildType;

    @Element
    private String WhiteLabelID;

    @Element
    private String WhiteLabelName;

    private String CFDBaseCurrencyCode;

    /**
     * Created empty along with the object, so getAdditionalProperties never returns null. Putting
     * the same name twice keeps only the latest value.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * Returns the live map rather than a copy, so changes a caller makes to it change this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public String getAlphaCode() {
        return AlphaCode;
    }

    public String getClientAccountType() {
        return ClientAccountType;
    }

    public String getClientType() {
        return ClientType;
    }

    public ArrayList<String> getCurrencyCodes() {
        return CurrencyCodes;
    }

    public String getFullName() {
        return FullName;
    }

    public String getID() {
        return ID;
    }

    public String getLanguageID() {
        return LanguageID;
    }

    public String getLoginID() {
        return LoginID;
    }

    public String getParentChildType() {
        return ParentChildType;
    }

    public String getWhiteLabelID() {
        return WhiteLabelID;
    }

    public String getWhiteLabelName() {
        return WhiteLabelName;
    }

    /**
     * Stores or replaces one entry, and HashMap accepts a null name or a null value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public void setAlphaCode(String alphaCode) {
        AlphaCode = alphaCode;
    }

    public void setClientAccountType(String clientAccountType) {
        ClientAccountType = clientAccountType;
    }

    public void setClientType(String clientType) {
        ClientType = clientType;
    }

    public void setCurrencyCodes(ArrayList<String> currencyCodes) {
        CurrencyCodes = currencyCodes;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setLanguageID(String languageID) {
        LanguageID = languageID;
    }

    public void setLoginID(String loginID) {
        LoginID = loginID;
    }

    public void setParentChildType(String parentChildType) {
        ParentChildType = parentChildType;
    }

    public void setWhiteLabelID(String whiteLabelID) {
        WhiteLabelID = whiteLabelID;
    }

    public void setWhiteLabelName(String whiteLabelName) {
        WhiteLabelName = whiteLabelName;
    }
}
