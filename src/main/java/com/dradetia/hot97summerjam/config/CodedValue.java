package com.dradetia.hot97summerjam.config;

/**
 * Implemented by enums that map to numeric values,
 * retrieved using the getValue() method.
 */
public interface CodedValue {
    /**
     * Returns the numeric code stored for the constant, used when combining or testing flags.
     */
    int getValue();
}
