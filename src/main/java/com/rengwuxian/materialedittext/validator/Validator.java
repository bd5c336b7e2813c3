/*
 * Abstract text check: subclasses decide validity in isValid and set errorMessage, which
 * getErrorMessage returns.
 */
package com.rengwuxian.materialedittext.validator;

public abstract class Validator {

    public abstract boolean isValid(CharSequence text, boolean isEmpty);

    /**
     * Null until a subclass or same-package code assigns it.
     */
    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
