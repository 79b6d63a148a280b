package com.braviria.rycdkh.bean;

import java.util.Map;

/**
 * One list row: the view type and the row's data (null for rows without data).
 */
public class AdapterTypeBean {
    private int type;
    private Map<String, Object> data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
