/*
 * Carries a single device-type string, set at construction and replaceable through its setter; the
 * class has no no-argument constructor.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

public class CGMTypeModel {

    private String cgmDeviceType;

    public CGMTypeModel(String cgmDeviceType) {
        this.cgmDeviceType = cgmDeviceType;
    }

    public String getCgmDeviceType() {
        return cgmDeviceType;
    }

    public void setCgmDeviceType(String cgmDeviceType) {
        this.cgmDeviceType = cgmDeviceType;
    }
}
