/*
 * Runs actions at offsets from sunrise and sunset on its own thread. Configuration has an order:
 * addFncSet stages function sets by letter index, setOptions then gives each staged set an offset
 * in seconds, and initialize starts the thread if any offset exists. The thread asks
 * getNextActionToExecute for the next due sunrise or sunset, and executeEvent walks that event's
 * offsets in ascending order. For each offset, executeFunctionSet sleeps until the offset time and
 * then activates the function sets.
 */
package be.jalrovan.doip.devices.astroclock;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import ca.rmen.sunrisesunset.SunriseSunset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

public class AstroClock extends TTDevice implements Runnable {
    /**
     * Maps an offset in seconds from sunrise to the function sets due then. Offsets may be
     * negative, and the TreeMap keeps them ascending, so executeEvent runs them in time order and
     * lastKey is the latest one.
     */
    public TreeMap<Integer, List<TTFncSet>> sunRiseActions = new TreeMap<>();
    public TreeMap<Integer, List<TTFncSet>> sunSetActions = new TreeMap<>();
    private boolean stopped;
    private final double longitude;
    private final double latitude;
    private final Thread runner;
    /**
     * Staging maps from letter index to function set. addFncSet fills them, and setOptions empties
     * them and sets them to null, so every addFncSet call must come before setOptions.
     */
    private HashMap<Integer, TTFncSet> tempSunRise = new HashMap<>();
    private HashMap<Integer, TTFncSet> tempSunSet = new HashMap<>();

    public AstroClock(String name, TTAddress address, double latitude, double longitude) {
        super(name, address);
        this.latitude = latitude;
        this.longitude = longitude;
        this.runner = new Thread(this, "Astro clock Thread");
    }

    @Override
    public void run() {
        try {
            // The search starts from the current time. After each pass, reference is moved to the
            // last executed event's calendar and then one day on, so the next search begins on the
            // following day.
            Calendar reference = Calendar.getInstance();
            while (!stopped) {
                List<Object[]> result = getNextActionToExecute(reference);
                TDSMain.cu.log.info("Astro clock events to execute total : " + result.size());
                for (Object[] action : result) {
                    Calendar cal = ((Calendar) action[1]);
                    printCalendar("Executing event for astorclock " + action[0] + " on : ", cal.getTimeZone(), cal);
                    reference = (Calendar) action[1];
                    executeEvent(action);
                }
                reference.add(Calendar.DATE, 1);
            }
        } catch (Exception ex) {
            // Any exception, whether from the sunrise library or from a function set, ends the
            // thread after this log entry.
            TDSMain.cu.log.error("Astro clock exited.", ex);
        }
    }


    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        // Characters from 'A' up to just before 'a' give sunrise indexes, so 'A' is 0 and 'C' is
        // 2. Characters 'a' to 'z' give sunset indexes, so 'c' is also 2 but in the sunset map.
        // Any other character is dropped, yet true is returned in every case.
        if (type >= 'A' && type < 'a') {
            tempSunRise.put(type - 'A', fs);
        } else if (type >= 'a' && type <= 'z') {
            tempSunSet.put(type - 'a', fs);
        }
        return true;
    }

    private void executeEvent(Object[] action) {
        Iterator<Map.Entry<Integer, List<TTFncSet>>> iterator;
        if (action[0] == Action.SUNRISE) {
            iterator = sunRiseActions.entrySet().iterator();
        } else {
            iterator = sunSetActions.entrySet().iterator();
        }
        Calendar eventCalender = ((Calendar) action[1]);
        // stopped is checked before each offset, so stop() ends the walk between actions.
        while (iterator.hasNext() && !stopped) {
            Map.Entry<Integer, List<TTFncSet>> functionSet = iterator.next();
            executeFunctionSet(functionSet, eventCalender);
        }
    }

    private void executeFunctionSet(Map.Entry<Integer, List<TTFncSet>> functionSets, Calendar eventCalender) {
        // Works on a clone so the event calendar stays at the raw sunrise or sunset time for the
        // next offsets. Example: a sunrise at 06:30:00 with key -900 gives 06:15:00.
        Calendar workingCopy = (Calendar) eventCalender.clone();
        TDSMain.cu.log.info("Seconds difference for action " + functionSets.getKey());
        workingCopy.add(Calendar.SECOND, functionSets.getKey());
        long millisToNextEvent = workingCopy.getTimeInMillis() - System.currentTimeMillis();
        // An offset whose time has already passed is skipped rather than run late. This happens
        // when the thread starts after some of the day's offsets.
        if (millisToNextEvent < 0) {
            TDSMain.cu.log.warn("Skipping astro clock action because time has already passed ");
            return;
        }
        if (millisToNextEvent != 0) {
            try {
                TDSMain.cu.log.info("Sleeping for " + millisToNextEvent);
                Thread.sleep(millisToNextEvent);
            } catch (InterruptedException ex) {
                TDSMain.cu.log.info("Sleeping for astro clock interrupted");
                return;
            }
        }
        Calendar currentCal = Calendar.getInstance();
        for (TTFncSet fst : functionSets.getValue()) {
            printCalendar("Executing function set for astro clock " + fst.mOutp.adr.getLogString() + " :", currentCal.getTimeZone(), currentCal);
            TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fst.mOutp.adr.getLogString() + ";" + 255 + ";" + fst.mAct + ";" + fst.mLvl);
            // Every function set at this offset is activated with level 255. Each activation is
            // preceded by a tds log line naming this clock and the target output.
            fst.Activate(255);
        }
    }

    /**
     * Returns the due sunrise and sunset events for the reference date as {Action, Calendar}
     * pairs. The reference calendar is changed in place: when nothing is due, it moves one day
     * forward and the method recurses until at least one event qualifies, so the result is never
     * empty.
     */
    public List<Object[]> getNextActionToExecute(Calendar reference) {
        printCalendar("Reference time :", reference.getTimeZone(), reference);
        ArrayList<Object[]> actions = new ArrayList<>();
        // Index 0 is used as sunrise and index 1 as sunset. Null entries are not printed, and
        // isStillDue treats them as not due.
        Calendar[] result = SunriseSunset.getSunriseSunset(reference, latitude, longitude);
        for (Calendar cl : result) {
            if (cl != null) {
                printCalendar("Sunrise-sunset time: ", cl.getTimeZone(), cl);
            }
        }
        // Sunrise is added before sunset, so run executes them in that order when both fall on the
        // same day.
        if (isStillDue(result[0], sunRiseActions)) {
            actions.add(new Object[]{Action.SUNRISE, result[0]});
        }
        if (isStillDue(result[1], sunSetActions)) {
            actions.add(new Object[]{Action.SUNSET, result[1]});
        }
        if (actions.isEmpty()) {
            reference.add(Calendar.DATE, 1);
            return getNextActionToExecute(reference);
        }
        return actions;
    }

    @Override
    public void initialize(boolean starting) {
        // Without any configured offsets the thread is never started.
        if (sunSetActions.isEmpty() && sunRiseActions.isEmpty()) {
            TDSMain.cu.log.info("No sun rise or sun set actions configured for astro clock " + getAddress().getLogString() + ". Astro clock will not run.");
        } else {
            runner.start();
        }
    }

    @Override
    public void setOptions(StringTokenizer tok) {
        // index counts the numeric tokens in order and matches the letter index given to
        // addFncSet.
        int index = 0;
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            // A "C" token is skipped without advancing index.
            if (token.equals("C")) {
                //do nothing, for now not used.
                continue;
            }
            // Example: after addFncSet(x, 'A') and addFncSet(y, 'b'), the options "-600 1800" put
            // x under sunrise offset -600 and y under sunset offset 1800. A token that is neither
            // "C" nor an integer throws NumberFormatException.
            int offsetInSeconds = Integer.parseInt(token);
            // When both staging maps hold the same index, only the sunrise set is used.
            if (tempSunRise.containsKey(index)) {
                if (!sunRiseActions.containsKey(offsetInSeconds)) {
                    sunRiseActions.put(offsetInSeconds, new ArrayList<TTFncSet>());
                }
                sunRiseActions.get(offsetInSeconds).add(tempSunRise.get(index));
            } else if (tempSunSet.containsKey(index)) {
                if (!sunSetActions.containsKey(offsetInSeconds)) {
                    sunSetActions.put(offsetInSeconds, new ArrayList<TTFncSet>());
                }
                sunSetActions.get(offsetInSeconds).add(tempSunSet.get(index));
            }
            index++;
        }
        tempSunRise.clear();
        tempSunSet.clear();
        tempSunRise = null;
        tempSunSet = null;
    }

    @Override
    public void stop() {
        // The flag ends the loops in run and executeEvent, and the interrupt wakes a sleeping
        // executeFunctionSet.
        stopped = true;
        runner.interrupt();
    }

    private static boolean isStillDue(Calendar base, TreeMap<Integer, List<TTFncSet>> actions) {
        if (base == null) {
            return false;
        }
        // An event stays due until its latest offset has passed. For example, a sunset at 18:00
        // with offsets {-600, 1800} stays due until 18:30. An empty map counts as offset 0, so an
        // event with no actions is still due until its own time, and executeEvent then has nothing
        // to run.
        int lastOffset = actions.isEmpty() ? 0 : actions.lastKey();
        return base.getTimeInMillis() + lastOffset * 1000L > System.currentTimeMillis();
    }

    private static void printCalendar(String prefix, TimeZone tz, Calendar cal) {
        // Formats the time in the given time zone and includes the zone name in the output.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzzz");
        simpleDateFormat.setTimeZone(tz);
        TDSMain.cu.log.info(prefix + " " + simpleDateFormat.format(cal.getTime()));
    }


    private enum Action {
        SUNRISE, SUNSET
    }

}
