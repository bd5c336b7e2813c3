/*
 * Describes one user action on a Protocol: its kind from TYPE plus pre-treatment and rheumatology
 * flags. As a Serializable, it writes its Protocol field along with it, so a non-null Protocol
 * must itself be serializable or serialization fails.
 */
package com.zallavia.jsonobjects;

import com.zallavia.android.base.dataobjects.Protocol;

import java.io.Serializable;

public class ProtocolUserActon implements Serializable {
    private TYPE actionType;
    private boolean isPreTreatment;
    private boolean isRheumatology;
    private Protocol protocol;

    /**
     * Kinds of action; actionType stays null until setActionType is called.
     */
    public enum TYPE {
        NEW,
        UPDATE,
        DELETE,
        RHEUMATOLOGY_ACTIVATE
    }

    public TYPE getActionType() {
        return this.actionType;
    }

    public void setActionType(TYPE actionType) {
        this.actionType = actionType;
    }

    public Protocol getProtocol() {
        return this.protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public boolean isPreTreatment() {
        return this.isPreTreatment;
    }

    public void setPreTreatment(boolean isPreTreatment) {
        this.isPreTreatment = isPreTreatment;
    }

    public boolean isRheumatology() {
        return this.isRheumatology;
    }

    public void setRheumatology(boolean isRheumatology) {
        this.isRheumatology = isRheumatology;
    }
}
