/*
 * Carries one call-detail row as six plain text fields with getters and setters; nothing is
 * validated, converted or defaulted, so each field is null until set.
 */
package com.obviza.app.ui.calllog;

public class CallLogDetailPojo {

    String contactNo;
    String contactType;
    /**
     * Kept as text, so counts are stored in string form.
     */
    String noOfTimes;
    String contactName;
    /**
     * CallLogDetailsAdapter shows time and spokenTime as given, so they must already be formatted.
     */
    String time;
    String spokenTime;

    public String getContactName() {
        return contactName;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getContactType() {
        return contactType;
    }

    public String getNoOfTimes() {
        return noOfTimes;
    }

    public String getSpokenTime() {
        return spokenTime;
    }

    public String getTime() {
        return time;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public void setNoOfTimes(String noOfTimes) {
        this.noOfTimes = noOfTimes;
    }

    public void setSpokenTime(String spokenTime) {
        this.spokenTime = spokenTime;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
