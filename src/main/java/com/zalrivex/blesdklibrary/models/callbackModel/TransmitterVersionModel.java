/*
 * Collects transmitter details as independent strings: software and firmware versions, name, MAC
 * and CGM device type. Each value is set on its own, and all of them start null. toString renders
 * all five values for logging.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

public class TransmitterVersionModel {

    private String transmitterSoftwareVersion; // 发射器软件版本
    private String transmitterFirewareVersion;// 发射器固件版本
    private String transmitterName; // 发射器名称
    private String deviceMac;
    /**
     * Holds the same kind of value as CGMTypeModel's field; nothing here keeps the two in step.
     */
    private String cgmDeviceType; // CGM设备类型

    public String getCgmDeviceType() {
        return cgmDeviceType;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getTransmitterFirewareVersion() {
        return transmitterFirewareVersion;
    }

    public String getTransmitterName() {
        return transmitterName;
    }

    public String getTransmitterSoftwareVersion() {
        return transmitterSoftwareVersion;
    }

    public void setCgmDeviceType(String cgmDeviceType) {
        this.cgmDeviceType = cgmDeviceType;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setTransmitterFirewareVersion(String transmitterFirewareVersion) {
        this.transmitterFirewareVersion = transmitterFirewareVersion;
    }

    public void setTransmitterName(String transmitterName) {
        this.transmitterName = transmitterName;
    }

    public void setTransmitterSoftwareVersion(String transmitterSoftwareVersion) {
        this.transmitterSoftwareVersion = transmitterSoftwareVersion;
    }


    /**
     * Wraps every value in single quotes, so a null field prints as 'null' and an empty one as ''.
     */
    @Override
    public String toString() {
        return "TransmitterVersionModel{" +
                "transmitterSoftwareVersion='" + transmitterSoftwareVersion + '\'' +
                ", transmitterFirewareVersion='" + transmitterFirewareVersion + '\'' +
                ", transmitterName='" + transmitterName + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", cgmDeviceType='" + cgmDeviceType + '\'' +
                '}';
    }
}
