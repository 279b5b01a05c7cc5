package com.elvolor.tiktim.model;

public class Progress {
    private final int julianDay;
    private final int taskCount;
    private final int doneTaskCount;

    public Progress(int julianDay, int taskCount, int doneTaskCount) {
        this.julianDay = julianDay;
        this.taskCount = taskCount;
        this.doneTaskCount = doneTaskCount;
    }

    /**
     * Complete only when doneTaskCount equals taskCount exactly; a doneTaskCount past taskCount is
     * not complete.
     */
    public boolean isComplete() {
        return taskCount == doneTaskCount;
    }

    public int getJulianDay() {
        return julianDay;
    }

}
