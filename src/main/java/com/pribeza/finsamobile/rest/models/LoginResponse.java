/*
 * Maps the XML login reply onto one object via Simple XML, keeping most values as received and
 * converting only the two refresh timers to numbers. The root is read non-strictly, so elements
 * with no matching field are skipped. Getters return fields directly. The setters for the Boolean
 * and timer fields take primitives and box or stringify them, so values written in code come back
 * through the same getters.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class LoginResponse
{
    @Element(required = false)
    private String BackgroundColor;
    @Element(required = false)
    private String CFDBaseCurrencyCode;
    @Element(required = false)
    private String CFDCurrencyCode;
    /**
     * Read from a nested element whose inner structure is mapped by ClientLoginInformation's own
     * annotations; null when that element is absent.
     */
    @Element(required = false)
    private ClientLoginInformation ClientLoginInfo;
    @Element(required = false)
    private String ClientType;
    @Element(required = false)
    private String CurrencyCode;
    @Element(required = false)
    private String ForegroundColor;
    @Element(required = false)
    private String FullName;
    /**
     * The Boolean fields use the wrapper type, so an absent element leaves null. Unboxing one into
     * a boolean, such as the result of GetMobileStreaming, then throws NullPointerException.
     */
    @Element(required = false)
    private Boolean IsSubscribedToPlan;
    @Element(required = false)
    private String Message;
    @Element(required = false)
    private Boolean MobileStreaming;
    @Element(required = false)
    private String PlatformTypeID;
    @Element(required = false)
    private String RefreshTimer;
    @Element(required = false)
    private String RefreshTimer2;
    @Element(required = false)
    private String SID;
    @Element(required = false)
    private Boolean SLEnabled;
    /**
     * The only mandatory binding: Simple raises an exception for a reply without a Status element,
     * so the whole response fails to load instead of leaving this field null.
     */
    @Element
    private String Status;
    /**
     * Without inline, the list expects a wrapper element named SubscriptionSuperGroupID around its
     * entries. A missing wrapper leaves the field null rather than an empty list.
     */
    @ElementList(required = false)
    private ArrayList<String> SubscriptionSuperGroupID;
    @Element(required = false)
    private String Token;
    @Element(required = false)
    private String WhitelabelLogo;
    @Element(required = false)
    private String WhitelabelName;

    public Boolean GetMobileStreaming() {
        return MobileStreaming;
    }

    public Boolean GetSLEnabled() {
        return SLEnabled;
    }

    public String getBackgroundColor() {
        return this.BackgroundColor;
    }

    public String getCFDBaseCurrencyCode() {
        return this.CFDBaseCurrencyCode;
    }

    public String getCFDCurrencyCode() {
        return this.CFDCurrencyCode;
    }

    public ClientLoginInformation getClientLoginInfo() {
        return this.ClientLoginInfo;
    }

    public String getClientType() {
        return this.ClientType;
    }

    public String getCurrencyCode() {
        return this.CurrencyCode;
    }

    public String getForegroundColor() {
        return this.ForegroundColor;
    }

    public String getFullName() {
        return this.FullName;
    }


    public String getMessage() {
        return this.Message;
    }

    public String getPlatformTypeID() {
        return this.PlatformTypeID;
    }

    /**
     * Parses the stored text on every call and falls back to 5 on any failure. For example "10"
     * gives 10, and "-3" gives -3 with no range check. Null, "abc", "2.5" or " 10" with a leading
     * space all throw NumberFormatException inside parseInt, so each gives 5.
     */
    public int getRefreshTimer() {
        int i = 5;
        try {
            return Integer.parseInt(this.RefreshTimer);
        } catch (Exception e) {
            return i;
        }
    }

    /**
     * Same parse-or-5 rule as getRefreshTimer, applied to RefreshTimer2 with the default written
     * inline.
     */
    public int getRefreshTimer2() {
        try {
            return Integer.parseInt(this.RefreshTimer2);
        } catch (Exception e) {
            return 5;
        }
    }

    public String getSID() {
        return this.SID;
    }

    public String getStatus() {
        return this.Status;
    }

    public ArrayList<String> getSubscriptionSuperGroupID() {
        return this.SubscriptionSuperGroupID;
    }

    public String getToken() {
        return this.Token;
    }

    public String getWhitelabelLogo() {
        return this.WhitelabelLogo;
    }

    public String getWhitelabelName() {
        return this.WhitelabelName;
    }

    public void setBackgroundColor(String value) {
                                                 this.BackgroundColor = value;
                                                  }

    public void setCFDBaseCurrencyCode(String value) {
                                                        this.CFDBaseCurrencyCode = value;
                                                     }

    public void setCFDCurrencyCode(String value) {
                                                this.CFDCurrencyCode = value;
                                                  }

    public void setClientLoginInfo(ClientLoginInformation value) {
        this.ClientLoginInfo = value;
    }

    public void setClientType(String value) {
                                                  this.ClientType = value;
                                             }

    public void setCurrencyCode(String value) {
                                                this.CurrencyCode = value;
                                               }

    public void setForegroundColor(String value) {
                                                     this.ForegroundColor = value;
                                                     }

    public void setFullName(String value) {
                                           this.FullName = value;
                                            }


    public void setMessage(String value) {
                                         this.Message = value;
                                          }

    /**
     * Takes a primitive and boxes it, so code can set true or false but can never put the field
     * back to null.
     */
    public void setMobileStreaming(boolean value) {
                                                     this.MobileStreaming = Boolean.valueOf(value);
                                                      }

    public void setPlatformTypeID(String value) {
                                                   this.PlatformTypeID = value;
                                                   }

    /**
     * Stores the number as its decimal text so getRefreshTimer reads it back unchanged:
     * setRefreshTimer(7) stores "7" and the getter returns 7.
     */
    public void setRefreshTimer(int value) {
                                        this.RefreshTimer = String.valueOf(value);
                                         }

    public void setRefreshTimer2(int value) {
                                    this.RefreshTimer2 = String.valueOf(value);
                            }

    public void setSID(String value) {
                          this.SID = value;
                               }

    /**
     * Boxes the primitive like setMobileStreaming, so only parsing can leave SLEnabled null.
     */
    public void setSLEnabled(boolean value) {
                                              this.SLEnabled = Boolean.valueOf(value);
                                               }

    public void setStatus(String value) {
                                           this.Status = value;
                                            }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getSubscriptionSuperGroupID.
     */
    public void setSubscriptionSuperGroupID(ArrayList<String> value) {
                                                                       this.SubscriptionSuperGroupID = value;
                                                                        }


    public void setToken(String value) {
                                         this.Token = value;
                                         }

    public void setWhitelabelLogo(String value) {
                                               this.WhitelabelLogo = value;
                                           }

    /**
     * Like the other String setters, stores the value unchecked; null and empty text are accepted
     * as given.
     */
    public void setWhitelabelName(String value) {
                                                  this.WhitelabelName = value;
                                          }

}
