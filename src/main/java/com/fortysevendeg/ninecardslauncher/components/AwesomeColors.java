package com.fortysevendeg.ninecardslauncher.components;

/**
 * The three colours of one background gradient (start, middle, end).
 */
public class AwesomeColors {

    /**
     * All three start at 0, so a new instance counts as single until the colours are set.
     */
    private int color1;

    private int color2;

    private int color3;

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public int getColor3() {
        return color3;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    /**
     * True when the three colours are the same, so the gradient shows one solid colour.
     */
    public boolean isSingle() {
        return color1 == color2 && color2 == color3;
    }
}
