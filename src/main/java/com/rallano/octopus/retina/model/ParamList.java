package com.rallano.octopus.retina.model;

import java.util.ArrayList;

/**
 * 参数列表
 */
public class ParamList {

    private final ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();

    public ArrayList<KeyValueItem> getItems() {
        return items;
    }
}
