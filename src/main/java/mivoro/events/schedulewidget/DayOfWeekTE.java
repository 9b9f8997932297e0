/*
 * Matches every date whose weekday is the single stored DayOfWeekEnum value.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DayOfWeekTE extends TemporalExpression {
    private DayOfWeekEnum _dayOfWeek;

    public DayOfWeekTE(DayOfWeekEnum dayOfWeek) {
        _dayOfWeek = dayOfWeek;
    }

    @Override
    public boolean includes(DateTime dt) {
        // Maps the date to a DayOfWeek, then compares numeric flags: a Wednesday date matches only
        // Wed, and None matches no date.
        switch (DateUtils.getDayOfWeekEnum(dt)) {
            case Sunday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Sun.getNumericType());
            case Monday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Mon.getNumericType());
            case Tuesday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Tue.getNumericType());
            case Wednesday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Wed.getNumericType());
            case Thursday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Thu.getNumericType());
            case Friday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Fri.getNumericType());
            case Saturday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Sat.getNumericType());
            default:
                return false;
        }

    }
}
