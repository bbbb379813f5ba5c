/*
 * Four public longs plus playOffset, all in the same time unit, with two sets of names over them:
 * duration for the span on the timeline and start/end time for the trim in the source. No method
 * checks that start <= end or that sourceStart <= sourceEnd.
 */
package com.pribelio.function.editor.core;

/**
 * Where an effect sits on the timeline (start..end) and which part of its source it plays
 * (sourceStart..sourceEnd). Java so that Kotlin callers can use both the fields and the
 * getter/setter forms.
 */
public class TimeRange {

    public long start;
    public long end;
    public long sourceStart;
    public long sourceEnd;
    // Offset from sourceStart where a paused preview resumes.
    public long playOffset;

    /**
     * playOffset starts at 0, so playback resumes from the trim start.
     */
    public TimeRange(long start, long end, long sourceStart, long sourceEnd) {
        this.start = start;
        this.end = end;
        this.sourceStart = sourceStart;
        this.sourceEnd = sourceEnd;
    }

    // Length on the timeline.
    public long getDuration() {
        return end - start;
    }

    // The start stays put, so a new length moves the end.
    public void setDuration(long duration) {
        end = start + duration;
    }

    // The trim start inside the source.
    public long getStartTime() {
        return sourceStart;
    }

    public void setStartTime(long time) {
        sourceStart = time;
    }

    // The trim end inside the source.
    public long getEndTime() {
        return sourceEnd;
    }

    public void setEndTime(long time) {
        sourceEnd = time;
    }

    public long getPlayPosition() {
        // For example, sourceStart 2000 and playOffset 1000 give 3000.
        return sourceStart + playOffset;
    }

    public TimeRange copy() {
        TimeRange range = new TimeRange(start, end, sourceStart, sourceEnd);
        // The constructor does not take playOffset, so it is set here; otherwise a copy would
        // resume from the trim start.
        range.playOffset = playOffset;
        return range;
    }

    public void copyFrom(TimeRange other) {
        // Fills this object in place, so anyone holding it sees the new values.
        start = other.start;
        end = other.end;
        sourceStart = other.sourceStart;
        sourceEnd = other.sourceEnd;
        playOffset = other.playOffset;
    }
}
