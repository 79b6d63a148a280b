/*
 * Holds one refresh name, set in the constructor and only read afterwards.
 */
package com.braviria.rycdkh.bean;

public class RefreshMessageEvent {
    private String refreshName;
    public RefreshMessageEvent(String refreshName){
        this.refreshName = refreshName;
    }

    public String getRefreshName() {
        return refreshName;
    }
}
