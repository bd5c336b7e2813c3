/*
 * Holds an array of JsonDrugsInfo entries, read and replaced whole through its getter and setter.
 */
package com.zallavia.jsonobjects;

public class JsonDrugs {
    JsonDrugsInfo[] Drugs;

    public JsonDrugsInfo[] getDrugs() {
        return this.Drugs;
    }

    public void setDrugs(JsonDrugsInfo[] drugs) {
        this.Drugs = drugs;
    }
}
