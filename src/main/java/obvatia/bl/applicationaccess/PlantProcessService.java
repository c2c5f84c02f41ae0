package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPlantProcessHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;

import org.springframework.stereotype.Service;

@Service
public class PlantProcessService extends GenericService implements MethodObject {

    private PDPlantProcess pdPlantProcess;

    private PDPlantProcessHistory pdPlantProcessHistory;

    /**
     * Commit immediately to make process visible to others.
     * 
     * @param plantprocess
     * @param rescheduleProcess
     *            - reschedule next run for specified frequency and new date/time
     * @param inProgressAt
     *            - application server running the process
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void putStatusINPROGRESS(PlantProcess plantprocess, boolean rescheduleProcess, ApplicationServer inProgressAt)
            throws ServerArchipelException {
        // Status 1 is committed in its own transaction so other servers see the process as taken
        // before it runs.
        plantprocess.setStatus(1);

        plantprocess.setApplicationServer(inProgressAt);
        plantprocess.setLastRun(new Timestamp(ABSCalendar.getInstance().getTimeInMillis()));

        if (rescheduleProcess) {
            plantprocess.setScheduledDateTime(computePlantProcessScheduledDateTime(plantprocess));
        }

        pdPlantProcess.updateStatusForPlantProcessRun(plantprocess, true);
    }

    public void putStatusFAILED(PlantProcess plantprocess, boolean rescheduleProcess) throws ServerArchipelException {
        plantprocess.setStatus(3);
        updateStatusForPlantProcess(plantprocess, rescheduleProcess);
        updatePlantProcessHistoryEndTimestamp(plantprocess.getID());
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateStatusForPlantProcessNewTrans(PlantProcess plantprocess, boolean rescheduleProcess) throws ServerArchipelException {
        updateStatusForPlantProcess(plantprocess, rescheduleProcess);
    }

    public void updateStatusForPlantProcess(PlantProcess plantprocess, boolean rescheduleProcess) throws ServerArchipelException {
        // The schedule is only moved forward when asked to and when the stored time is not already
        // in the future. Otherwise it is left alone.
        if (rescheduleProcess && (ABSDateUtils.compareTimestamps(plantprocess.getScheduledDateTime(), new Timestamp(System.currentTimeMillis()), false) <= 0)) {
            plantprocess.setScheduledDateTime(computePlantProcessScheduledDateTime(plantprocess));
            pdPlantProcess.updateStatusForPlantProcessRun(plantprocess, true);
        } else {
            pdPlantProcess.updateStatusForPlantProcessRun(plantprocess, false);
        }
    }

    @AbsTransactional(doCommit = true)
    public void updatePlantProcessHistoryEndTimestamp(long plantProcessId) throws ServerArchipelException {
        // Ids of zero or less are ignored, so an unsaved process closes no history.
        if (plantProcessId <= 0) {
            return;
        }
        pdPlantProcessHistory.updatePlantProcessHistoryEndTimestamp(plantProcessId);
    }

    // Supporting methods - scheduled date and time calculation
    /**
     * Calculate new scheduled date and time for this process - according to process frequency.
     * 
     * @param plantProcess
     * @return new plant process scheduled date and time
     * @throws ServerArchipelException
     */
    public Timestamp computePlantProcessFirstRun(PlantProcess plantProcess) throws ServerArchipelException {
        // Frequency codes are grouped by range: below 20 runs every few minutes, 20 to 25 daily,
        // 31 to 37 weekly, 41 to 43 and 51 to 57 monthly, 58 on the 15th and 60 or 61 yearly. A
        // code outside every range leaves the result at the start time or now.
        int frequency = plantProcess.getFrequency();
        Calendar now = getCurrentCalendar();

        //reset seconds and millis
        now.clear(Calendar.SECOND);
        now.clear(Calendar.MILLISECOND);

        Calendar startingTimeCal = (Calendar) now.clone();

        // if not null extract hour and min for scheduled date and time calculation
        if (plantProcess.getStartTime() != null) {
            LocalTime startTimePP = plantProcess.getStartTime().toLocalTime();
            // The hour comes from the existing scheduled time when there is one, and from the
            // start time otherwise. The minute always comes from the start time.
            startingTimeCal.set(Calendar.HOUR_OF_DAY, plantProcess.getScheduledDateTime() == null
                    ? startTimePP.getHour() : plantProcess.getScheduledDateTime().toLocalDateTime().getHour());
            startingTimeCal.set(Calendar.MINUTE, startTimePP.getMinute());
        } else {
            // if not specified start from now on plus frequency
            startingTimeCal.setTime(now.getTime());
        }

        // ---------------------------------------------------------
        // Calculate PlantProcess scheduledDateTime depend on Frequency 
        // ---------------------------------------------------------

        // In the case of different intervals for the same date, scheduledDateTime will be for the next date that satisfies the condition
        // Example - every first day of month; last day of month; first Monday of every month etc.

        // Higher frequencies
        if (frequency < 20) {
            computeHigherFrequencies(frequency, now, startingTimeCal);
        }

        // daily frequencies
        if (frequency >= 20 && frequency <= 25) {
            computeFrequencyDaily(frequency, now, startingTimeCal);
        }

        // weekly frequencies
        if (frequency >= 31 && frequency <= 37) {
            computeFrequencyWeekly(frequency, now, startingTimeCal);
        }

        // monthly frequencies
        if (frequency >= 41 && frequency <= 43) {
            computeFrequencyMonthly(frequency, now, startingTimeCal);
        }

        // monthly frequencies
        if (frequency >= 51 && frequency <= 57) {
            computeFrequencyFirstWeekdayOfMonth(frequency, now, startingTimeCal);
        }

        // monthly on the 15th
        if (frequency == 58) {
            // firstly set to 15th day of month of current date
            startingTimeCal.set(Calendar.DAY_OF_MONTH, 15);
            // When the 15th of this month is now or already past, the run moves to the 15th of
            // next month.
            if (ABSDateUtils.compareTimestamps(new Timestamp(startingTimeCal.getTime().getTime()), new Timestamp(now.getTime().getTime()),
                    false) <= 0) {
                startingTimeCal.add(Calendar.MONTH, 1);
            }
        }

        // yearly frequencies
        if (frequency == 60 || frequency == 61) {
            computeFrequencyYearly(frequency, now, startingTimeCal);
        }

        return new Timestamp(startingTimeCal.getTime().getTime());

    }

    private static void computeHigherFrequencies(int frequency, final Calendar now, Calendar startingTimeCal) throws ServerArchipelException {

        // Maps frequency codes 10 to 15 onto a step in minutes: 10 gives 1, 11 gives 5, 12 gives
        // 10, 13 gives 15, 14 gives 30 and 15 gives 60. Any other code below 20 gives 0 and is
        // rejected, because a zero step would make the loop below never end.
        int value = switch (frequency) {
        case 10 -> 1;
        case 11 -> 5;
        case 12 -> 10;
        case 13 -> 15;
        case 14 -> 30;
        case 15 -> 60;
        default -> 0;
        };

        if (value == 0) {
            throw new ServerArchipelException("Process frequency unknown!");
        }

        // align daylight saving offset with the current time
        startingTimeCal.set(Calendar.DST_OFFSET, now.get(Calendar.DST_OFFSET));

        // loop while schedule start time is in the past, adds frequency interval to scan if compared date is in the past
        while (startingTimeCal.getTimeInMillis() <= now.getTimeInMillis()) {
            startingTimeCal.add(Calendar.MINUTE, value);
        }
    }

    private static void computeFrequencyYearly(int frequency, final Calendar now, Calendar startingTimeCal) {

        if (frequency == 60) {
            startingTimeCal.set(Calendar.DAY_OF_YEAR, 1); // first day of year
        } else {
            startingTimeCal.set(Calendar.MONTH, 11); // last day of year 
            startingTimeCal.set(Calendar.DAY_OF_MONTH, 31); // last day of year
        }

        // When this year's target day is now or already past, the run moves to the next year.
        if (ABSDateUtils.compareTimestamps(new Timestamp(startingTimeCal.getTime().getTime()), new Timestamp(now.getTime().getTime()),
                false) <= 0) {
            startingTimeCal.add(Calendar.YEAR, 1);
        }
    }

    private static void computeFrequencyFirstWeekdayOfMonth(int frequency, final Calendar now, Calendar startingTimeCal) {

        int dayOfWeek = switch (frequency) {
        case 51 -> Calendar.MONDAY;
        case 52 -> Calendar.TUESDAY;
        case 53 -> Calendar.WEDNESDAY;
        case 54 -> Calendar.THURSDAY;
        case 55 -> Calendar.FRIDAY;
        case 56 -> Calendar.SATURDAY;
        case 57 -> Calendar.SUNDAY;
        // An unknown code gives 0, which is not a valid Calendar weekday. Only codes 51 to 57 are
        // routed here.
        default -> 0;
        };

        // set first day of month and day of week
        startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek); // first Monday / Tuesday etc.
        startingTimeCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1); // first Monday / Tuesday etc.

        if (ABSDateUtils.compareTimestamps(new Timestamp(startingTimeCal.getTime().getTime()), new Timestamp(now.getTime().getTime()),
                false) <= 0) {
            startingTimeCal.add(Calendar.MONTH, 1);
            // first set day of week
            startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            startingTimeCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        }

        // Setting DAY_OF_WEEK_IN_MONTH to 1 can still resolve outside days 1 to 7 of the target
        // month, depending on the first day of the week. Here the date is moved by one week,
        // forward when weeks start on Sunday and backward otherwise, and the weekday is set again.
        if (startingTimeCal.get(Calendar.DAY_OF_MONTH) > 7) {
            startingTimeCal.add(Calendar.WEEK_OF_YEAR, startingTimeCal.getFirstDayOfWeek() == Calendar.SUNDAY ? 1 : -1);
            startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
    }

    private static void computeFrequencyMonthly(int frequency, final Calendar now, Calendar startingTimeCal) {
        int dayOfMonth = switch (frequency) {
        case 41 -> 1;
        case 42 -> 2;
        // Code 43 means the last day of the month, so the day is taken from the calendar's actual
        // month length rather than a fixed constant. Codes other than 41 to 43 give 0.
        case 43 -> startingTimeCal.getActualMaximum(Calendar.DATE); // number of days is calendar instance related. Better to compute here than depending on constant
        default -> 0;
        };

        // set day of month
        startingTimeCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        if (ABSDateUtils.compareTimestamps(new Timestamp(startingTimeCal.getTime().getTime()), new Timestamp(now.getTime().getTime()),
                false) <= 0) {
            startingTimeCal.add(Calendar.MONTH, 1);
            // The month was added on a date already clamped to the old month's length. Setting the
            // day to the new month's maximum keeps "last day" correct: from 30 April, adding a
            // month gives 30 May, and this moves it to 31 May.
            if (frequency == 43) {
                startingTimeCal.set(Calendar.DAY_OF_MONTH, startingTimeCal.getActualMaximum(Calendar.DATE));
            }
        }

    }

    private static void computeFrequencyWeekly(int frequency, final Calendar now, Calendar startingTimeCal) {

        // set day of week
        int dow = startingTimeCal.get(Calendar.DAY_OF_WEEK);

        int dayOfWeek = switch (frequency) {
        case 31 -> Calendar.MONDAY;
        case 32 -> Calendar.TUESDAY;
        case 33 -> Calendar.WEDNESDAY;
        case 34 -> Calendar.THURSDAY;
        case 35 -> Calendar.FRIDAY;
        case 36 -> Calendar.SATURDAY;
        case 37 -> Calendar.SUNDAY;
        default -> dow;
        };
        startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

        if (ABSDateUtils.compareTimestamps(new Timestamp(startingTimeCal.getTime().getTime()), new Timestamp(now.getTime().getTime()),
                false) <= 0) {
            // When the chosen weekday is now or earlier this week, the run moves to the following
            // week.
            startingTimeCal.add(Calendar.DATE, 7);
        }

    }

    private static void computeFrequencyDaily(int frequency, final Calendar now, Calendar startingTimeCal) {

        // if start time for next scheduled process is in the past, add one day
        if (startingTimeCal.getTimeInMillis() <= now.getTimeInMillis()) {
            // When today's start time has passed, the run moves to tomorrow before the excluded
            // weekdays are checked.
            startingTimeCal.add(Calendar.DATE, 1);
        }

        // skip the days of week excluded by the frequency
        int dow = startingTimeCal.get(Calendar.DAY_OF_WEEK);
        if ((frequency == 21 && dow == Calendar.MONDAY)
        || (frequency == 22 && dow == Calendar.SUNDAY)
        || (frequency == 23 && dow == Calendar.SATURDAY)
        || ((frequency == 24) && (dow == Calendar.SUNDAY || dow == Calendar.MONDAY))
        || ((frequency == 25)   && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY))) {
            // skip to next day
            int step = 1;
            // Only two excluded days in a row need a two-day jump. For code 24, Sunday is followed
            // by Monday, which is also excluded. For code 25, Saturday is followed by Sunday.
            // Every other excluded day skips exactly one day.
            if ((frequency == 24 && (dow == Calendar.SUNDAY))
            || (frequency == 25   && (dow == Calendar.SATURDAY))) {
                    step++;
            }    
            startingTimeCal.add(Calendar.DATE, step);
        }

    }

    public Timestamp computePlantProcessScheduledDateTime(PlantProcess plantProcess) throws ServerArchipelException {
        Timestamp scheduledDateTimePP = plantProcess.getScheduledDateTime();
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        // Codes up to 20 keep the stored time and add the frequency period to it, so runs stay on
        // a fixed grid. Code 20 is daily, yet it goes through this path rather than the daily
        // calculation. Larger codes are recomputed from the calendar rules.
        if (plantProcess.getFrequency() <= 20) {
            // shift the scheduled time by the frequency interval until it is in the future
            while (ABSDateUtils.compareTimestamps(scheduledDateTimePP, now, true) <= 0) {
                // This changes the Timestamp held by the process in place, so the process's
                // scheduled time moves even before it is saved.
                scheduledDateTimePP.setTime(scheduledDateTimePP.getTime() + plantProcess.getMillisecondsScheduledProcessFrequency());
            }
            return scheduledDateTimePP;
        }

        // for bigger frequencies recompute time for next run - based on frequency
        return computePlantProcessFirstRun(plantProcess);

    }

    /**
     * Mockable method.
     * 
     * @return Calendar
     */
    public Calendar getCurrentCalendar() {
        return ABSCalendar.getInstance();

    }

}
