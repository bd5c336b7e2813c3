/*
 * Plain data holder pairing an integer imuid with a Term string, each with its own getter and
 * setter.
 */
package com.zallavia.jsonobjects;

public class JsonDrugsInfo {
    int imuid;
    String Term;

    public int getImuid() {
        return this.imuid;
    }

    public void setImuid(int imuid) {
        this.imuid = imuid;
    }

    public String getTerm() {
        return this.Term;
    }

    public void setTerm(String term) {
        this.Term = term;
    }
}
