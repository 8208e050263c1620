package com.cyvazo.models;

/**
 * Partner request body. Fields left unset are null and so are left out of the JSON.
 */
public class ReqMerchantModel {
    private String name;
    private String email;
    private String mobile;
    private String businessName;
    private String comment;
    private String userId;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
