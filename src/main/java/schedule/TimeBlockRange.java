/*
 * Holds one blocked span as four public ints; the constructor stores them as given and checks
 * neither their ranges nor that the start comes before the end.
 */
package schedule;

/**
 * A blocked period of the weekly schedule. Week 0 is Monday; the end hour is exclusive, and an
 * hour of -1 stands for the whole week.
 */
public final class TimeBlockRange {
    public int startWeek;
    public int startHour;
    public int endWeek;
    public int endHour;

    public TimeBlockRange(int startWeek, int startHour, int endWeek, int endHour) {
        this.startWeek = startWeek;
        this.startHour = startHour;
        this.endWeek = endWeek;
        this.endHour = endHour;
    }
}
