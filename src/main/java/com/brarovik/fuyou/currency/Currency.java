/*
 * Holds one currency entry: its numeric code, display name, alphabetic code and exponent, all
 * public and mutable.
 */
package com.brarovik.fuyou.currency;

public class Currency {

    public int numericCode;
    public String name;
    public String alphaCode;
    public int exponent;

    public Currency(int numericCode, String name, String alphaCode, int exponent) {

        this.numericCode = numericCode;
        this.name = name;
        this.alphaCode = alphaCode;
        this.exponent = exponent;
    }
}
