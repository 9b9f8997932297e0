/*
 * Matches dates in one chosen month of one quarter that also fall on a given weekday and week of
 * that month, with the weekday and week checks done by TEHelpers.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DayInQuarterTE extends TemporalExpression
{

    /**
     * Quarter index from 0 to 3.
     */
    int _quarter;
    int _dayOfWeek;
    /**
     * Month-of-quarter index from 0 to 2.
     */
    int _monthInterval;
    int _quarterInterval;



    /**
     * Converts every enum to an index once, so includes works only on ints.
     */
    public DayInQuarterTE(QuarterEnum quarter, QuarterlyIntervalEnum quarterlyInterval, MonthlyIntervalEnum monthlyInterval, DayOfWeekEnum dayOfWeek)
    {
        _quarter = getQuarterValue(quarter);
        _dayOfWeek = TEHelpers.getDayOfWeekValue(dayOfWeek);
        _monthInterval = TEHelpers.getMonthlyIntervalValue(monthlyInterval);
        _quarterInterval = getQuarterIntervalValue(quarterlyInterval);
    }


    @Override
    public boolean includes(DateTime dt) {

        // The matrix is rebuilt on every call; entry [q][m] equals 3q + m.
        Integer[][] MonthQuarterMatrix = buildMonthQuarterMatrix();
        // The matrix holds 0-based months; DateUtils.getMonth is 1-based
        int month = MonthQuarterMatrix[_quarter][_quarterInterval] + 1;


        boolean monthMatches = (DateUtils.getMonth(dt) == month);


        boolean dayMatch = TEHelpers.dayOfWeekMatches(dt, _dayOfWeek);
        boolean weekMatch = TEHelpers.weekMatches(dt, _monthInterval);


        // All three tests are computed and must all hold.
        return monthMatches && dayMatch && weekMatch;


    }


    /**
     * Fills a 4 by 3 grid row by row with a running counter, so rows are quarters and columns are
     * the 0-based months 0 to 11.
     */
    public Integer[][] buildMonthQuarterMatrix()
    {

        int month = 0;

        // month is 0-based
        Integer[][] matrix = new Integer[4][3];

        for (int q = 1; q <= 4; q++)
        {

            for (int m = 1; m <= 3; m++)
            {
                matrix[q - 1][m - 1] = month;
                month++;

            }

        }

        return matrix;

    }

    /**
     * First to Third map to 0 to 2, and any other value, including Fourth, maps to 3.
     */
    private int getQuarterValue(QuarterEnum quarter)
    {
        switch (quarter)
        {
            case First:
                return 0;
            case Second:
                return 1;
            case Third:
                return 2;
            default:
                return 3;

        }

    }

    /**
     * First and Second map to 0 and 1, and any other value maps to 2.
     */
    private int getQuarterIntervalValue(QuarterlyIntervalEnum quarterInterval)
    {
        switch (quarterInterval)
        {
            case First:
                return 0;
            case Second:
                return 1;
            default:
                return 2;

        }

    }

}
