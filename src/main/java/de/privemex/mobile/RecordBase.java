package de.privemex.mobile;

/**
 * Plain record of a labelled interval; times and duration start at 0 and label and detail at an
 * empty string, while name may be null.
 */
public class RecordBase {
    protected long end = 0;
    protected String label = "";
    protected String name;
    protected long start = 0;
    protected int type;
    protected long duration = 0;
    protected long interval = 0;
    protected String detail = "";

    public String getLabel() {
        return this.label;
    }

    public long getDuration() {
        return duration;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public long getEnd() {
        return this.end;
    }

    public long getStart() {
        return this.start;
    }

}
