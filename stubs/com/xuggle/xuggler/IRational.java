/* Stand-in for the Xuggler video library (not on Maven Central): a fraction, used as a frame rate. */
package com.xuggle.xuggler;

public class IRational {

    private final int numerator;
    private final int denominator;

    private IRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public static IRational make(int numerator, int denominator) {
        return new IRational(numerator, denominator);
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }
}
