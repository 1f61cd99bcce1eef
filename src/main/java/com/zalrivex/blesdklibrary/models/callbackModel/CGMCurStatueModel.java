/*
 * Holds a CGM status value and its matching message as two strings, filled through the
 * two-argument constructor or the setters and read back through the getters.
 */
package com.zalrivex.blesdklibrary.models.callbackModel;

public class CGMCurStatueModel {

    private String gluCgmStatue;
    private String gluCgmStatueMsg;

    public CGMCurStatueModel() {
    }

    /**
     * Stores both arguments as given without checks, so either may be null.
     */
    public CGMCurStatueModel(String gluCgmStatue, String gluCgmStatueMsg) {
        this.gluCgmStatue = gluCgmStatue;
        this.gluCgmStatueMsg = gluCgmStatueMsg;
    }

    public String getGluCgmStatue() {
        return gluCgmStatue;
    }

    public String getGluCgmStatueMsg() {
        return gluCgmStatueMsg;
    }

    public void setGluCgmStatue(String gluCgmStatue) {
        this.gluCgmStatue = gluCgmStatue;
    }

    public void setGluCgmStatueMsg(String gluCgmStatueMsg) {
        this.gluCgmStatueMsg = gluCgmStatueMsg;
    }
}
