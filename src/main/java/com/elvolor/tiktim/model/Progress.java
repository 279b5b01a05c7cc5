package com.elvolor.tiktim.model;

public class Progress {
    private final int value;
    private final int current;
    private final int total;

    public Progress(int value, int current, int total) {
        this.value = value;
        this.current = current;
        this.total = total;
    }

    /**
     * Complete only when current equals total exactly; a current past total is not complete.
     */
    public boolean isComplete() {
        return current == total;
    }

    public int getValue() {
        return value;
    }

}
