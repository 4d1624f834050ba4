package model;

import java.util.Date;

/**
 * An entry of the telegram list: a telegram or a weather warning.
 */
public interface Displayable extends AlarmInfo {
    /**
     * Implementations must also provide every member of AlarmInfo.
     */
    long getTimestamp();

    Date getDate();

    String getShortDescription();

    String getLongDescription();

    String getShortDetail();

    String getDetail();
}
