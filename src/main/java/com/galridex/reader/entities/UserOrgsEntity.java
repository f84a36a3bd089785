/*
 * Holds one organisation entry: its logo, name, two domain strings and a checked flag that the
 * switch screen can toggle. All fields are mutable and start as null or false.
 */
package com.galridex.reader.entities;

/**
 * One organisation the user belongs to, as listed on the organisation switch screen.
 */
public class UserOrgsEntity {

    /**
     * The only field meant to change while the list is shown; it starts false until setChecked
     * runs.
     */
    private boolean checked;
    private String orgLogoUrl;
    private String orgName;
    private String primaryDomain;
    /**
     * A separate domain string alongside primaryDomain; both are stored exactly as they were set.
     */
    private String galridexDomain;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getOrgLogoUrl() {
        return orgLogoUrl;
    }

    public void setOrgLogoUrl(String orgLogoUrl) {
        this.orgLogoUrl = orgLogoUrl;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPrimaryDomain() {
        return primaryDomain;
    }

    public void setPrimaryDomain(String primaryDomain) {
        this.primaryDomain = primaryDomain;
    }

    public String getGalridexDomain() {
        return galridexDomain;
    }

    public void setGalridexDomain(String galridexDomain) {
        this.galridexDomain = galridexDomain;
    }
}
