package com.rallano.octopus.retina.model;

/**
 * 参数项: key、val、type
 */
public class KeyValueItem {

    private String key;
    private String val;
    private String type;

    public KeyValueItem() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public void setType(String type) {
        this.type = type;
    }
}
