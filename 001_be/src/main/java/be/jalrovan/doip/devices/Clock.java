/*
 * Keeps the installation's active regime (mActReg) and special flag, and runs a background thread
 * that wakes at each minute boundary to fire due clock lines and to send time and regime to buses,
 * touch screens, displays and other central units. Start restores regime and special from backup
 * on CPU 1 and launches the thread; stop sets NeedToStop, interrupts the thread and clears every
 * list. Clock lines owned by this CPU sit in mList, ordered so the earliest due line is first;
 * lines of other central units sit in mOtherLines and are only listed and pruned. Regime changes
 * from deviceDo and from ethernet reports both go through UpdateParentsWithRegime, and code that
 * touches mList synchronizes on this Clock.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.Globals;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.displays.DisplayBase;
import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.Date;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Uses a fixed address with function REGIME and number 0. equals returns true for any other Clock,
 * so collections that compare with equals cannot tell two Clock instances apart.
 */
public class Clock extends TTDevice implements Runnable {

   /* Repeat Intervals*/
   public static final byte RP_ONCE = 0;
   /**
    * Repeat interval codes compared with ClockLine.mRepInt; RP_WORKD and RP_WKEND limit firing to
    * work days or weekend days, and RecalClocks removes RP_ONCE lines that lie in the past.
    */
   public static final byte RP_MIN = 1;
   public static final byte RP_HOUR = 2;
   public static final byte RP_DAY = 3;
   public static final byte RP_WEEK = 4;
   public static final byte RP_MONTH = 5;
   public static final byte RP_WORKD = 6;
   public static final byte RP_WKEND = 7;
   public static final byte RP_YEAR = 8;
   /* Repeat Lists */
   public static final byte LST_CONT = 0;
   /**
    * List codes compared with ClockLine.mLijst; LST_WORKD, LST_WKEND and LST_SIMU have the same
    * values as RG_WORKD, RG_WKEND and RG_SIM, so ActivateClockLine compares mActReg with mLijst
    * directly.
    */
   public static final byte LST_WORKD = 1;
   public static final byte LST_WKEND = 2;
   public static final byte LST_SIMU = 3;
   public static final byte LST_SPEC = 4;
   public static final byte LST_NONE = -1;
   /* Regimes*/
   public static final byte RG_AUTO = 0;
   /**
    * Regime values held in mActReg; next and previous in deviceDo cycle AUTO, WORKD, WKEND, SIM,
    * NONE and back, while a direct act value can set any regime byte.
    */
   public static final byte RG_WORKD = 1;
   public static final byte RG_WKEND = 2;
   public static final byte RG_SIM = 3;
   public static final byte RG_NONE = 4;
   public static final byte RG_CUST = 5;
   /* Commands corresponding to function set actions*/
   public static final byte CLK_SETTIME = 0;
   /* Instance variables */
   private ArrayList mList = new ArrayList();
   /**
    * mList (the line above) holds this CPU's clock lines, the only ones the thread fires;
    * mOtherLines holds lines of other central units, used for listing and number allocation and
    * pruned by procesEthernetMessage.
    */
   private ArrayList mOtherLines = new ArrayList();
   public boolean mSpecial = false;
   /**
    * Indexed in TT day format, Monday 0 to Sunday 6; the default marks Monday to Friday as work
    * days, read by IsWorkDay and by the forced-regime day search.
    */
   public boolean[] mWorkDays = new boolean[]{
           true, true, true, true, true, false, false
   };
   /**
    * LogChartData and CheckLogChartData cast every entry to Sensor, so only Sensor devices may be
    * added here.
    */
   private ArrayList mChartDevs = new ArrayList();
   /**
    * Set by stop and read by the thread on each loop pass and after each sleep; Start resets it.
    */
   private boolean NeedToStop = false;

   Thread klok = null;

   /**
    * When true, the next updateParents call broadcasts the full time; set when the thread starts
    * and at each minute 0.
    */
   private boolean NewHour = false;
   public byte mActReg = RG_AUTO;

   /**
    * Only read once by run, to get the daylight-saving state the thread starts from.
    */
   GregorianCalendar now = new GregorianCalendar();

   public Clock() {
      super("Clock", new TTAddress((byte) 0, TTDevs.REGIME, (short) 0));
      // The owning CPU is 1; deviceDo forwards commands when the local CPU differs and
      // updateCentralUnits reports only from the owner.
      mLock = 1;
      setError((byte) 0);
   }

   /**
    * Start the Clock thread
    */

   public void Start() {
      // Backup bytes follow getBackupBytes: byte 0 is the regime, byte 1 is 1 when special is on;
      // no backup leaves the defaults AUTO and not special.
      if (TDSMain.cu.getCpu() == 1) {
         byte temp[] = TDSMain.cu.mBackUp.get(adr);
         if (temp != null) {
            mActReg = temp[0];
            if (temp[1] == 1)
               mSpecial = true;
            else
               mSpecial = false;
         }
      }
      // Cleared before the thread is created so that a Start after stop runs instead of exiting at
      // once.
      NeedToStop = false;
      klok = new Thread(this, "Clock");
      klok.start();
   }

   /**
    * Stop the Clock thread
    */

   @Override
   public void stop() {
      // Set before the interrupt, so sleepForTime, woken early, sees the flag and makes run
      // return.
      NeedToStop = true;

      if (klok != null && klok.isAlive()) {
         try {
            klok.interrupt();
            // Waits at most one second for the thread to end and only logs if it is still running.
            klok.join(1000);
            if (klok.isAlive())
               TDSMain.cu.log.error("clock isn't stopped");
         }
         catch (Exception e) {
            TDSMain.cu.log.error("Unable to stop the clock");
         }
      }
      // The lists are emptied here, so clock lines, parents and chart devices must be added again
      // before the next Start is useful.
      mList.clear();
      mOtherLines.clear();
      parents.clear();
      mChartDevs.clear();
   }

   @Override
   public byte[] getBackupBytes() {
      // Two bytes: regime, then 1 or 0 for the special flag; Start reads them back in this order.
      byte result[] = new byte[2];
      result[0] = mActReg;
      if (mSpecial)
         result[1] = 1;
      else
         result[1] = 0;
      return result;
   }

   @Override
   public boolean deviceDo(int cmd, byte act, byte lvl, byte special, byte[] data) {
      // When another CPU owns the clock, the command is logged and sent to that central unit, the
      // local state stays unchanged and false is returned.
      if (mLock != TDSMain.cu.getCpu()) {
         TDSMain.cu.log.tds("C;" + adr.getLogString() + ";" + adr.centrale);
         Centrale c = TDSMain.cu.getCentralUnit(mLock);
         c.Do(adr, cmd, act, lvl, special, data);
         return false;
      }
      // Old values are kept so the end of the method can tell whether anything really changed.
      byte oldActReg = mActReg;
      boolean oldSpec = mSpecial;
      switch (cmd) {
         case 0:
         case 6:
         case 8:
            // Commands 0, 6 and 8: act 5 clears special, act 0 changes nothing, and any other act
            // apart from next or previous resets the regime to AUTO; for example act 3 here gives
            // RG_AUTO, not RG_SIM.
            if (act != Actions.REGIME_NEXT && act != Actions.REGIME_PREV) {
               if (act == 5)
                  mSpecial = false;
               else if (act == 0)
                  ;
               else
                  mActReg = RG_AUTO;
            }
            break;
         case 1:
         case 2:
            // Commands 1 and 2 behave like a toggle: act 5 flips special, an act equal to the
            // current regime returns to AUTO, and any other act becomes the regime; with regime
            // WKEND (2), act 2 gives AUTO while act 3 gives SIM.
            if (act == Actions.REGIME_NEXT) {
               if (RG_AUTO == mActReg)
                  mActReg = RG_WORKD;
               else if (RG_WORKD == mActReg)
                  mActReg = RG_WKEND;
               else if (RG_WKEND == mActReg)
                  mActReg = RG_SIM;
               else if (RG_SIM == mActReg)
                  mActReg = RG_NONE;
               else
                  mActReg = RG_AUTO;

            } else if (act == Actions.REGIME_PREV) {
               // Previous wraps from AUTO to NONE, and any regime not listed, such as NONE or
               // CUST, goes to SIM.
               if (RG_AUTO == mActReg)
                  mActReg = RG_NONE;
               else if (RG_WORKD == mActReg)
                  mActReg = RG_AUTO;
               else if (RG_WKEND == mActReg)
                  mActReg = RG_WORKD;
               else if (RG_SIM == mActReg)
                  mActReg = RG_WKEND;
               else
                  mActReg = RG_SIM;
            } else if (act == 5) {
               mSpecial = !mSpecial;
            } else if (act == mActReg)
               mActReg = RG_AUTO;
            else
               mActReg = act;
            break;
         // Command 3 is accepted without any change, so it returns true without notifying anyone.
         case 3:
            break;
         case 5:
         case 7:
         case 255:
            // Commands 5, 7 and 255 follow the level: act 5 sets special to lvl nonzero; otherwise
            // lvl 0 resets to AUTO whatever act is, and a nonzero lvl makes act the regime, so act
            // 3 with lvl 0 gives AUTO even from WORKD.
            if (act == Actions.REGIME_NEXT) {
               if (RG_AUTO == mActReg)
                  mActReg = RG_WORKD;
               else if (RG_WORKD == mActReg)
                  mActReg = RG_WKEND;
               else if (RG_WKEND == mActReg)
                  mActReg = RG_SIM;
               else if (RG_SIM == mActReg)
                  mActReg = RG_NONE;
               else
                  mActReg = RG_AUTO;

            } else if (act == Actions.REGIME_PREV) {
               if (RG_AUTO == mActReg)
                  mActReg = RG_NONE;
               else if (RG_WORKD == mActReg)
                  mActReg = RG_AUTO;
               else if (RG_WKEND == mActReg)
                  mActReg = RG_WORKD;
               else if (RG_SIM == mActReg)
                  mActReg = RG_WKEND;
               else
                  mActReg = RG_SIM;
            } else if (act == 5) {
               if (lvl == 0)
                  mSpecial = false;
               else
                  mSpecial = true;
            } else if (lvl == 0x0)
               mActReg = RG_AUTO;
            else
               mActReg = act;
            break;
         // Unknown commands are rejected without notification or backup.
         default:
            return false;
      }
      // Listeners and the backup queue are only touched on a real change; the old regime is passed
      // so old-protocol screens can clear its indicator.
      if (oldActReg != mActReg || oldSpec != mSpecial) {
         UpdateParentsWithRegime(oldActReg);
         TDSBackupQueue.push(this);
      }
      return true;
   }

   /* Clock line thread*/

   @Override
   public void run() {
      try {
         // Pushes the current regime once at thread start, which covers a regime restored from
         // backup in Start.
         UpdateParentsWithRegime(mActReg);
         NewHour = true;
         boolean cont = true;
         GregorianCalendar date;
         int sec;
         // Daylight-saving state of the previous pass, compared each minute to detect a
         // transition.
         boolean prvdate = now.getTimeZone().inDaylightTime(now.getTime());
         while (true) {
            if (NeedToStop == true) {
               TDSMain.cu.log.info("Clock is stopped!");
               return;
            }
            cont = true;
            date = new GregorianCalendar();
            date.setFirstDayOfWeek(Calendar.MONDAY);
            sec = date.get(Calendar.SECOND);
            // Sleeps until second 58, then polls every 500 ms until the seconds wrap below 10, so
            // each pass starts just after a minute boundary; woken at 20 s, it sleeps 38 s and
            // then polls until the next minute begins.
            if (sec < 58) {
               if (sleepForTime(1000 * (58 - sec))) {
                  return;
               }
            }
            date = new GregorianCalendar();
            sec = date.get(Calendar.SECOND);
            // Seconds below 10 after the sleep mean the boundary is already past, so the polling
            // loop is skipped.
            if (sec < 10)
               cont = false;
            while (cont) {
               if (sleepForTime(500)) {
                  return;
               }
               date = new GregorianCalendar();
               sec = date.get(Calendar.SECOND);
               if (sec < 10)
                  cont = false;
            }

            if (date.get(Calendar.MINUTE) == 0)
               NewHour = true;
            // The HOUR field narrowed through a byte is only written to the log line when NewHour
            // is set; display parents read the time themselves.
            updateParents((short) ((byte) date.get(Calendar.HOUR)));
            try {
               boolean isdaylight = date.getTimeZone().inDaylightTime(date.getTime());
               // On a daylight-saving change the system clock is written to the hardware clock by
               // script; a failure is logged and the minute's work goes on.
               if (isdaylight != prvdate) {
                  TDSMain.cu.log.info("Clock is saved to hwclock");
                  TDSMain.cu.mParser.startScript("/jalrovan/system/savetortc.sh");
                  /* Execute twice to be sure to correct the hwclock */
                  TDSMain.cu.mParser.startScript("/jalrovan/system/savetortc.sh");
               }
               prvdate = isdaylight;
            }
            catch (Exception e) {
               TDSMain.cu.log.error("Unable to save clock to hwclock: " + e.getMessage());
            }
            ClockLine cLine = null;
            // Seconds are zeroed so clock-line comparisons work on the minute boundary.
            date.set(Calendar.SECOND, 0);
            int count = 0;
            // Because mList is sorted by due time, only the head is examined; the loop ends when
            // the list is empty or the head lies in the future, and the lock is held only while
            // the head is read.
            while (true) {
               synchronized (this) {
                  cLine = mList.size() != 0 ? (ClockLine) mList.get(0) : null;
               }
               if (cLine == null)
                  break;
               if (cLine.Compare(date.getTime()) > 0)
                  break;
               // A line more than 59 s overdue, for example due 10:00 and seen at 10:05 (300000
               // ms), is moved forward until it is no longer before now without firing, so missed
               // actions are not replayed.
               long verschil = date.getTimeInMillis() - cLine.mDate.getTime();
               if (verschil >= 59000) {
                  while (cLine.Compare(date.getTime()) < 0) {
                     cLine.Recalculate(true);
                     count++;
                     // count is shared by all lines in this pass and caps the work per minute at
                     // about 1000 recalculations.
                     if (count > 1000)
                        break;
                  }
                  SortClocks();
                  cLine.updateCentralUnits();
               } else {
                  // A line due this minute fires (if its list and regime allow), then moves to its
                  // next occurrence; a false result from Recalculate means there is none, so the
                  // line is removed.
                  ActivateClockLine(cLine);
                  if (!cLine.Recalculate(true)) { // remove expired clocklines
                     RemoveClockLine(cLine.adr);
                  } else {
                     // The recalculated line now lies later, so the list is re-sorted before the
                     // head is examined again, and the change is reported to the other central
                     // units.
                     SortClocks();
                     cLine.updateCentralUnits();
                  }
                  count++;
               }
               if (count > 1000)
                  break;
            }
            if (count > 1000) {
               TDSMain.cu.log.critical("Stopped calculating clocks; to many iterations, date:" + cLine.mDate);
            }
            // Minute 34 of each hour runs the hourly tasks chosen by hour 1, 3 or 4, and otherwise
            // logs active threads; minutes 2, 17, 32 and 47 log chart data and 8, 23, 38 and 53
            // check it, so these slots never overlap.
            if (date.get(Calendar.MINUTE) == 34) {
               if (date.get(Calendar.HOUR_OF_DAY) == 1) {
                  // Get the license subscriptions
                  TDSMain.cu.mLicManager.getCloudSubscriptions();
               } else if (date.get(Calendar.HOUR_OF_DAY) == 3) {
                  TDSMain.cu.mSettingWriter.doDailyMaintenance();
               } else if (date.get(Calendar.HOUR_OF_DAY) == 4) {
                  TDSMain.cu.logActiveThreads(false);
                  /* Check the time once a day and set to NTP if needed */
                  if (!Globals.PcTime) {
                     // Unless Globals.PcTime is set, at 04:34 the time is set from the network and
                     // saved to the hardware clock; exceptions are ignored.
                     try {
                        TDSMain.cu.mParser.startScript("/jalrovan/system/setnettime.sh");
                        TDSMain.cu.mParser.startScript("/jalrovan/system/savetortc.sh");
                     }
                     catch (Exception e) {
                     }
                  }
               } else {
                  TDSMain.cu.logActiveThreads(true);
               }
            } else if (date.get(Calendar.MINUTE) % 15 == 2) {
               LogChartData(date);
            } else if (date.get(Calendar.MINUTE) % 15 == 8) {
               CheckLogChartData(date);
            }
         }
      }
      catch (Exception e) {
         TDSMain.cu.log.error("An Exception occurred in the clock run method", e);
      }
   }

   /**
    * Returns true only when a stop was requested; an interrupt just ends the sleep early, and each
    * caller returns from run on true.
    */
   private boolean sleepForTime(int time) {
      try {
         Thread.currentThread().sleep(time);
      }
      catch (InterruptedException e) {
      }
      if (!NeedToStop)
         return false;
      TDSMain.cu.log.info("Clock is stopped!");
      return true;
   }

   /**
    * Text form of the current time as given by the Date returned from Calendar.getTime.
    */
   public String FullDateTime() {
      Calendar date = Calendar.getInstance();
      return date.getTime().toString();
   }

   /**
    * Builds a log path from year, month, day and time, every field but the year padded to two
    * digits; month 3, day 5 at 9:07:03 gives "Y/03/doip-05_09=07=03" with Y the year.
    */
   public String LogDateTime() {
      String min;
      String uur;
      String dag;
      String mon;
      String sec;
      String yr;
      Calendar date = Calendar.getInstance();
      min = date.get(Calendar.MINUTE) + "";
      if (min.length() < 2)
         min = "0" + min;
      uur = date.get(Calendar.HOUR_OF_DAY) + "";
      if (uur.length() < 2)
         uur = "0" + uur;
      dag = date.get(Calendar.DAY_OF_MONTH) + "";
      if (dag.length() < 2)
         dag = "0" + dag;
      mon = date.get(Calendar.MONTH) + 1 + "";
      if (mon.length() < 2)
         mon = "0" + mon;
      yr = date.get(Calendar.YEAR) + "";
      sec = date.get(Calendar.SECOND) + "";
      if (sec.length() < 2)
         sec = "0" + sec;
      return yr + "/" + mon + "/" + "doip-" + dag + "_" + uur + "=" + min + "=" + sec;
   }

   /**
    * Same path as LogDateTime without the time part, ending at the padded day.
    */
   public String LogDate() {
      String dag;
      String mon;
      String yr;
      Calendar date = Calendar.getInstance();
      dag = date.get(Calendar.DAY_OF_MONTH) + "";
      if (dag.length() < 2)
         dag = "0" + dag;
      mon = date.get(Calendar.MONTH) + 1 + "";
      if (mon.length() < 2)
         mon = "0" + mon;
      yr = date.get(Calendar.YEAR) + "";
      return yr + "/" + mon + "/" + "doip-" + dag;
   }

   /**
    * Hour unpadded, minute padded, six trailing spaces, then left-padded to 16 characters; 9:05
    * becomes "9:05" plus six spaces (10 characters) and then six leading spaces.
    */
   public String getTime() {
      String min;

      Calendar date = Calendar.getInstance();
      min = date.get(Calendar.MINUTE) + "";
      if (min.length() < 2) min = "0" + min;
      int uur = date.get(Calendar.HOUR_OF_DAY);
      String time = uur + ":" + min + "      ";
      while (time.length() < 16) time = " " + time;
      return time;
   }

   public Calendar getDateTime() {
      return Calendar.getInstance();
   }

   /**
    * Day unpadded, month and two-digit year padded, four trailing spaces, then left-padded to 16;
    * day 5, month 3, year ending 07 gives an 11-character text with five leading spaces.
    */
   public String getDate() {
      String month;
      Calendar date = Calendar.getInstance();
      int dag = date.get(Calendar.DAY_OF_MONTH);
      month = date.get(Calendar.MONTH) + 1 + "";
      if (month.length() < 2) month = "0" + month;
      String year = date.get(Calendar.YEAR) % 100 + "";
      if (year.length() < 2) year = "0" + year;
      String datum = dag + "/" + month + "/" + year + "    ";
      while (datum.length() < 16) datum = " " + datum;
      return datum;
   }

   /**
    * RG_NONE, RG_CUST and any other value show as a space.
    */
   public String getRegimeChar() {
      switch (mActReg) {
         case RG_AUTO:
            return "A";
         case RG_WORKD:
            return "W";
         case RG_WKEND:
            return "V";
         case RG_SIM:
            return "S";
      }
      return " ";
   }

   /**
    * @see java.lang.Object#equals(Object)
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof Clock)
         return true;
      return false;
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      return super.hashCode();
   }

   /* Intern Functions */
   private void SortClocks() {
      try {
         // Sorting uses ClockLine's own ordering, which run relies on to keep the earliest due
         // line at index 0; a ClassCastException is only logged.
         synchronized (this) { Collections.sort(mList); }
      }
      catch (ClassCastException e) {
         TDSMain.cu.log.warn("Clock sorting problem");
      }
   }

   /**
    * Today's TT day index into mWorkDays.
    */
   public boolean IsWorkDay() {
      int dow = GetCurrentDayOfWeekInTTFormat();
      return mWorkDays[dow];
   }

   private int GetCurrentDayOfWeekInTTFormat() {
      Calendar cal = Calendar.getInstance();
      return GetDayOfWeekInTTFormat(cal);
   }

   /**
    * Maps the calendar day to Monday 0 through Sunday 6: Monday 2 gives 0, Saturday 7 gives 5,
    * Sunday 1 gives -1 and then 6.
    */
   public static int GetDayOfWeekInTTFormat(Calendar cal) {
      int dow = cal.get(Calendar.DAY_OF_WEEK); // sun=1
      dow -= 2;
      if (dow < 0)
         dow += 7; //sun.=6
      return dow;
   }

   /**
    * Runs a chain of filters; any failing check returns without firing, and an exception is logged
    * instead of stopping the clock thread.
    */
   private void ActivateClockLine(ClockLine cLine) {
      try {
         // For continuous, simulation and special lists, the repeat interval RP_WORKD or RP_WKEND
         // limits firing to the matching kind of day.
         if ((cLine.mLijst == LST_CONT) || (cLine.mLijst == LST_SIMU) || (cLine.mLijst == LST_SPEC)) {
            if (cLine.mRepInt == RP_WORKD && !IsWorkDay())
               return;
            if (cLine.mRepInt == RP_WKEND && IsWorkDay())
               return;
         }
         // A regime list that isn't the active regime fires only while the regime is AUTO and only
         // on the matching kind of day, while a simulation list never fires outside RG_SIM; an
         // LST_WKEND line under regime WORKD never fires.
         if (((cLine.mLijst == LST_WORKD) || (cLine.mLijst == LST_WKEND) || (cLine.mLijst == LST_SIMU)) &&
                 mActReg != cLine.mLijst) {
            if (mActReg != RG_AUTO)
               return;
            if (cLine.mLijst == LST_WORKD && !IsWorkDay())
               return;
            if (cLine.mLijst == LST_WKEND && IsWorkDay())
               return;
            if (cLine.mLijst == LST_SIMU)
               return;
         }
         // Past the check above, mActReg is AUTO or equals mLijst; mDays holds one bit per TT day,
         // bit 0 for Monday, and the normal case tests today's bit.
         if ((cLine.mLijst == LST_WORKD) || (cLine.mLijst == LST_WKEND)) {
            int dow = GetCurrentDayOfWeekInTTFormat();
            if (mActReg == RG_AUTO || (mActReg == RG_WORKD && IsWorkDay()) ||
                    (mActReg == RG_WKEND && !IsWorkDay())) {
               if ((cLine.mDays & (1 << dow)) == 0)
                  return;
            } else {
               // forced regime on a day of the other kind: use the next matching day
               int dow1 = dow + 1;
               if (dow1 > 6)
                  dow1 = 0;
               // Reached when WORKD is forced on a non-work day or WKEND on a work day: the search
               // steps forward from tomorrow, wrapping after 6, to the first day of the forced
               // kind and returns if none exists; WKEND forced on Wednesday (2) with default work
               // days tries 3, 4 and stops at Saturday (5), testing bit 5.
               if (mActReg == RG_WORKD)
                  while (!mWorkDays[dow1]) {
                     dow1++;
                     if (dow1 > 6)
                        dow1 = 0;
                     if (dow1 == dow)
                        return;
                  }
               if (mActReg == RG_WKEND)
                  while (mWorkDays[dow1]) {
                     dow1++;
                     if (dow1 > 6)
                        dow1 = 0;
                     if (dow1 == dow)
                        return;
                  }
               if ((cLine.mDays & (1 << dow1)) == 0)
                  return;
            }
         }
         // Special-list lines fire only while the special flag is on.
         if ((cLine.mLijst == LST_SPEC) && !mSpecial) return;
         // Logs the activation, then fires the function set with level 255.
         TDSMain.cu.log.tds("A;" + adr.getLogString() +
                 ";" + cLine.mFncSet.mOutp.adr.getLogString() +
                 ";" + 255 +
                 ";" + cLine.mFncSet.getFunctionSetActionLogString());
         cLine.mFncSet.Activate(255);
      }
      catch (Exception e) {
         TDSMain.cu.log.error("Failed to activate clockline");
      }
   }

// Clock extra

   public void RecalClocks() {
      // only the clocks with calclation error
      synchronized (this) {
         // The whole pass holds the lock. Only lines flagged as needing recalculation change: a
         // line later than now is first stepped back while it repeats, then stepped forward until
         // it is no longer before now, and a once-only line in the past is removed.
         TDSMain.cu.log.info("Starting recalculating and sorting Clocks");
         long count = 0;
         Calendar cal = Calendar.getInstance();
         Date datum = cal.getTime();
         for (int i = 0; i < mList.size(); i++) {
            ClockLine cLine = (ClockLine) mList.get(i);
            if (cLine.getRecalNeeded()) {
               // we remove expired clocks
               while ((cLine.Compare(datum) > 0) && (cLine.mRepInt != RP_ONCE)) {
                  cLine.Recalculate(false);
                  count++;
                  if (count > 10000) {
                     break;
                  }
               }
               while (cLine.Compare(datum) < 0) {
                  if (cLine.mRepInt == RP_ONCE) {
                     // The index is stepped back after the removal so the next line isn't skipped.
                     mList.remove(i);
                     i--;
                     break;
                  }
                  cLine.Recalculate(true);
                  count++;
                  if (count > 10000) {
                     break;
                  }
               }
               // Every flagged line adds to count, so one shared cap of 10000 bounds the whole
               // pass.
               count++;
               if (count > 10000) {
                  break;
               }
               cLine.updateCentralUnits();
            }
         }
         if (count > 10000)
            TDSMain.cu.log.critical("Recalculating Clocks NOT finished: Expecting problems in some clocklines");
         // Dates changed, so the list is sorted again to put the earliest due line first for run.
         SortClocks();
         TDSMain.cu.log.info("Finished Recalculating and sorting Clocks");
      }
   }

// Send Functions

   @Override
   public byte[] getMessageData(byte cmd, byte info) {
      byte mess[] = null;
      // Commands -14 and -121 give a 5-byte regime report; info AUTO puts the regime in byte 4,
      // any other info puts the special flag as 0xff or 0, so the two -14 messages in
      // UpdateParentsWithRegime carry regime and special.
      if (cmd == (byte) -14 || cmd == (byte) -121) {
         mess = new byte[5];
         mess[0] = TTDevs.REGIME;
         mess[1] = (byte) 0;
         mess[2] = info;
         mess[3] = getError();
         if (info == RG_AUTO)
            mess[4] = mActReg;
         else if (mSpecial) mess[4] = (byte) 0xff;
         else mess[4] = (byte) 0;
      } else if (cmd == 0) {
         // Command 0 answers one indicator: info 5 reports special, any other info is 0xff only
         // when it is the active regime; old-protocol screens thus get 0 for the old regime and
         // 0xff for the new one.
         mess = new byte[3];
         mess[0] = TTDevs.REGIME;
         mess[1] = info;
         if (info == 5) {
            if (mSpecial) mess[2] = (byte) 0xff;
            else mess[2] = (byte) 0;
         } else if (info == mActReg) mess[2] = (byte) 0xff;
         else mess[2] = (byte) 0;
      } else if (cmd == 19 && info == 0) {
         // Command 19 with info 0 builds the 10-byte time broadcast sent to the buses by
         // updateParents.
         mess = new byte[10];
/*       Hours; Min; Day; Month; Year/100; Year%100; DayOfWeek (Mon=1..Sun=7); Sec*/
         mess[0] = (byte) 0xFA;
         mess[1] = info;
         Calendar date = Calendar.getInstance();
         mess[2] = (byte) date.get(Calendar.HOUR_OF_DAY);
         mess[3] = (byte) date.get(Calendar.MINUTE);
         mess[4] = (byte) date.get(Calendar.DAY_OF_MONTH);
         mess[5] = (byte) (date.get(Calendar.MONTH) + 1);
         mess[6] = (byte) (date.get(Calendar.YEAR) / 100);
         mess[7] = (byte) (date.get(Calendar.YEAR) % 100);
         mess[8] = (byte) (date.get(Calendar.DAY_OF_WEEK) - 1);
         // DAY_OF_WEEK minus one gives 0 for Sunday, which becomes 7; Monday gives 1.
         if (mess[8] == 0) mess[8] = 7;
         mess[9] = (byte) date.get(Calendar.SECOND);
      } else if (cmd == 15 && info == 3) {
   //H/M/D/Mon/Year(per 100 + mod)/Day
         mess = new byte[9];
         // Command 15 with info 3 has the same fields without the leading marker, 9 bytes in all;
         // updateParents requests it for every touch screen.
         mess[0] = info;
         Calendar date = Calendar.getInstance();
         mess[1] = (byte) date.get(Calendar.HOUR_OF_DAY);
         mess[2] = (byte) date.get(Calendar.MINUTE);
         mess[3] = (byte) date.get(Calendar.DAY_OF_MONTH);
         mess[4] = (byte) (date.get(Calendar.MONTH) + 1);
         mess[5] = (byte) (date.get(Calendar.YEAR) / 100);
         mess[6] = (byte) (date.get(Calendar.YEAR) % 100);
         mess[7] = (byte) (date.get(Calendar.DAY_OF_WEEK) - 1);
         if (mess[7] == 0) mess[7] = 7;
         mess[8] = (byte) date.get(Calendar.SECOND);
      } else {
         // Any other command and info pair has no data and returns null.
         TDSMain.cu.log.warn("No data available Command " + cmd + "in Clock");
         return null;
      }
      return mess;
   }

   @Override
   public boolean isState(TTFncSet fs, boolean fb) {
      // For act 5 the special flag must match lvl nonzero; for any other act only the regime is
      // compared and lvl is ignored.
      if (fs.mAct == 5) {
         if (mSpecial == (fs.mLvl != 0))
            return true;
         return false;
      }
      if (fs.mAct == mActReg) //only check regime and not lvl
         return true;
      else return false;
   }

   @Override
   public boolean getCondition(TTFncSet fs) {
      // A nonzero lvl asks "is", a zero lvl asks "is not": act 1 with lvl 0 is true while the
      // regime is AUTO and false while it is WORKD.
      boolean on = false;
      if (fs.mLvl != 0) on = true;
      synchronized (this) {
         if (on) {
            if (fs.mAct == 5) {
               if (mSpecial)
                  return true;
            } else if (fs.mAct == mActReg) {
               return true;
            }
         } else {
            if (fs.mAct == 5) {
               if (!mSpecial)
                  return true;
            } else if (fs.mAct != mActReg)
               return true;
         }
      }
      return false;
   }

   /**
    * Reports the regime to other central units and server clients, then to touch screens and
    * parent devices, in that order.
    */
   private void UpdateParentsWithRegime(byte oldReg) {
      updateCentralUnits();
      //Alert server clients
      if (TDSMain.cu.mServerMan != null) {
         TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -15, this, (byte) 0));
      }
      // Each registered touch-screen interface is looked up; screens that listed this device get
      // new-protocol messages (regime, then special) or three old-protocol messages (old regime,
      // new regime, special) on the screen's bus.
      for (int i = 0; i < TDSMain.cu.TouchScreens.size(); i++) {
         BusAddress servaddr = (BusAddress) TDSMain.cu.TouchScreens.get(i);
         if (servaddr != null) {
            Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
            if (serv != null) {
               int busadrserv = serv.getAddress().bus;
               TouchScreen scr = serv.getTouchScreen();
               if (scr != null) {
                  if (scr.DevicesToUpdate.contains(this)) {
                     if (scr.mNewProtocol) {
                        TDSOutputMessage omsg1 = new TDSOutputMessage((byte) -14, this, (byte) 0);
                        TDSMain.cu.busses[busadrserv].send(omsg1);
                        TDSOutputMessage omsg2 = new TDSOutputMessage((byte) -14, this, (byte) 5);

                        TDSMain.cu.busses[busadrserv].send(omsg2);
                     } else {
                        TDSOutputMessage omsg1 = new TDSOutputMessage((byte) 0, this, oldReg);
                        TDSMain.cu.busses[busadrserv].send(omsg1);
                        TDSOutputMessage omsg2 = new TDSOutputMessage((byte) 0, this, mActReg);
                        TDSMain.cu.busses[busadrserv].send(omsg2);
                        TDSOutputMessage omsg3 = new TDSOutputMessage((byte) 0, this, (byte) 5);
                        TDSMain.cu.busses[busadrserv].send(omsg3);
                     }
                  }
               } else TDSMain.cu.log.error("Servus interface no screen found");
            } else TDSMain.cu.log.error("Servus interface not found");
         } else TDSMain.cu.log.error("Interface not defined as Servus");
      }
      // Plain buttons are skipped while FbButton parents are updated; a display is updated only
      // while it shows a Sensor, every other parent always.
      for (int i = 0; i < parents.size(); i++) {
         TTDevice dev = (TTDevice) parents.get(i);
         if (!(dev instanceof Button) || (dev instanceof FbButton)) {
            if (dev instanceof DisplayBase) {
               if ((((DisplayBase) dev).mActDev) instanceof Sensor) {
                  TDSUpdateQueue.pushDirect(dev);
               }
            } else
               TDSUpdateQueue.pushDirect(dev);
         }
      }
   }

   @Override
   public void updateParents(short b) {
      // Called every minute by run; after a new hour the time goes to every touch screen and to
      // each bus from index 1 whose bus number is below 5, then NewHour is cleared so this repeats
      // only hourly.
      if (NewHour) {
         TDSMain.cu.log.tds("H;" + b);
         for (int i = 0; i < TDSMain.cu.TouchScreens.size(); i++) {
            BusAddress servaddr = (BusAddress) TDSMain.cu.TouchScreens.get(i);
            if (servaddr != null) {
               Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
               if (serv != null) {
                  serv.sendMessage((byte) 15, (byte) 3);
               }
            }
         }
         TDSOutputMessage omsg = new TDSOutputMessage((byte) 19, this, (byte) 0);

         for (int i = 1; i < TDSMain.cu.busses.length; i++) {
            if (TDSMain.cu.busses[i] != null && TDSMain.cu.busses[i].getBusNr() < 5) {
               TDSMain.cu.busses[i].send(omsg);
            }
         }
         NewHour = false;
      }
      // Each minute, displays that currently show this clock are queued for an update.
      for (int i = 0; i < parents.size(); i++) {
         TTDevice dev = (TTDevice) parents.get(i);
         if (dev instanceof DisplayBase) {
            if (((DisplayBase) dev).mActDev == this) {
               TDSUpdateQueue.pushDirect(dev);
            }
         }
      }
   }


// Ethernet Functions

   @Override
   protected void updateCentralUnits() {
      // Only the owning CPU reports, so each other central unit hears one source for the regime.
      if (mLock == TDSMain.cu.getCpu()) {
         for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
            centralUnit.report(adr);
         }
      }
   }

   @Override
   public byte[] getEthernetReport() {
/*     Regime (=remote regime); Special(0/nz); CPU; NrOfClocklines(2); Clocklines(list of 2 byte nr)   */
      synchronized (this) {
      // Layout follows the comment above: 5 header bytes, then 2 bytes per own clock line; three
      // lines give an 11-byte report. The nested lock is on the same object and re-entrant.
      byte result[] = new byte[5 + (2 * mList.size())];
      result[0] = mActReg;
      byte spec = 0;
      if (mSpecial)
         spec = 1;
      result[1] = spec;
      result[2] = TDSMain.cu.getCpu();
      synchronized (this) {
         System.arraycopy(UByte.ShortToByteArray((short) mList.size()), 0, result, 3, 2);
         for (int i = 0; i < mList.size(); i++) {
            ClockLine cl = (ClockLine) mList.get(i);
            System.arraycopy(UByte.ShortToByteArray(cl.adr.number), 0, result, 5 + (2 * i), 2);
         }
      }
      return result;
      }
   }

   @Override
   public int procesEthernetMessage(byte[] buff, int start, byte report) {
      // Regime and special are applied only when the report's CPU byte equals the owner mLock, and
      // listeners are notified even if the values didn't change.
      if (mLock == buff[start + 2]) // = CPU
      {
         byte oldreg = mActReg;
         mActReg = buff[start];
         if (buff[start + 1] == 0) mSpecial = false;
         else mSpecial = true;
         UpdateParentsWithRegime(oldreg);
      }
      // Line numbers are read big-endian from offset 5; lines of that CPU in mOtherLines whose
      // number is absent are dropped.
      short aantal = UByte.BytesToShort(buff[start + 3], buff[start + 4]);
      ArrayList nrs = new ArrayList();
      for (int i = 0; i < aantal; i++) {
         nrs.add(new Short(UByte.BytesToShort(buff[start + 5 + 2 * i], buff[start + 5 + 2 * i + 1])));
      }
      synchronized (this) {
         for (int i = 0; i < mOtherLines.size(); i++) {
            ClockLine cl = (ClockLine) mOtherLines.get(i);
            // The index is stepped back after a removal so the next line isn't skipped.
            if ((cl.adr.centrale == buff[start + 2]) && !nrs.contains(new Short(cl.adr.number)))
               mOtherLines.remove(i--);
         }
      }
      // Returns the offset just past this record, start plus 5 plus 2 per line; start 10 with two
      // lines gives 19.
      return (start + 5 + 2 * aantal);
   }

   @Override
   public byte[] getCCTOutputReport(byte info) {
      // 8 bytes: marker, central unit, function, number high and low byte, error, regime, then
      // special as 0xff or 0.
      byte mess[] = new byte[8];
      mess[0] = (byte) 0x10;
      mess[1] = adr.centrale;
      mess[2] = adr.function;
      mess[3] = (byte) ((adr.number & 0XFF00) >> 8);
      mess[4] = (byte) (adr.number & 0XFF);
      mess[5] = getError();
      mess[6] = mActReg;
      if (mSpecial) mess[7] = (byte) 0xff;
      else mess[7] = (byte) 0x00;
      return mess;
   }

   /**
    * A null address matches every line; the result is a new list of own lines followed by other
    * central units' lines.
    */
   public ArrayList getClocks(TTAddress address) {
      ArrayList list;
      synchronized (this) {
         list = getClocks(address, mList);
         list.addAll(getClocks(address, mOtherLines));
      }
      return list;
   }

   private ArrayList getClocks(TTAddress address, ArrayList fullList) {
      ArrayList list = new ArrayList();
      Iterator i = fullList.iterator();
      while (i.hasNext()) {
         try {
            ClockLine cl = (ClockLine) i.next();
            if (address == null || cl.mFncSet.mOutp.adr.equals(address)) {
               list.add(cl);
            }
         }
         catch (Exception e) {
            TDSMain.cu.log.error("Failed to get Clockline for " + address);
         }
      }
      return list;
   }

   /**
    * Only lines whose list equals the regime byte and that allow user changes, from both lists,
    * sorted by ClockLine ordering.
    */
   public ArrayList getClocks(byte regime) {
      ArrayList list;
      synchronized (this) {
         list = getClocks(regime, mList);
         list.addAll(getClocks(regime, mOtherLines));
         try {
            Collections.sort(list);
         }
         catch (ClassCastException e) {
            TDSMain.cu.log.warn("Clock sorting problem");
         }
      }
      return list;
   }

   private ArrayList getClocks(byte regime, ArrayList fullList) {
      ArrayList list = new ArrayList();
      Iterator i = fullList.iterator();
      while (i.hasNext()) {
         try {
            ClockLine cl = (ClockLine) i.next();
            if (cl.mLijst == regime && cl.getAllowUserChanges()) {
               list.add(cl);
            }
         }
         catch (Exception e) {
            TDSMain.cu.log.error("Failed to get Clockline for regime " + regime);
         }
      }
      return list;
   }

   /**
    * Returns the live mList that the clock thread reads under the lock on this Clock, not a copy.
    */
   public ArrayList getCPUClocks() {
      return mList;
   }

   public short GetNextClockNr() {
      synchronized (this) {
         // Returns the smallest number from 1 to 29999 not used by any line of any central unit,
         // or 0 when all are taken; the full list is rebuilt for each candidate.
         for (short i = 1; i < 30000; i++) {
            boolean ok = true;
            ArrayList allClocks = getClocks((TTAddress) null);
            Iterator it = allClocks.iterator();
            while (it.hasNext()) {
               ClockLine cl = (ClockLine) it.next();
               if (cl.adr.number == i) {
                  ok = false;
                  break;
               }
            }
            if (ok)
               return i;
         }
         return (short) 0;
      }
   }

   public void AddClockLine(ClockLine cl) {
      synchronized (this) {
         // An existing line with the same address is removed first, so adding acts as a replace;
         // the new line is appended and the list isn't sorted here.
         RemoveClockLine(cl.adr);
         if (cl.adr.centrale == TDSMain.cu.getCpu())
            mList.add(cl);
         else
            mOtherLines.add(cl);
      }
   }

   public ClockLine ProcessClockLineChange(byte[] data) {
      // The clock address comes from bytes 0 to 2; byte 8 equal to 255 deletes the line, otherwise
      // bytes 3 to 17 build the function set and the line, byte 3 counting years from 2000.
      TTAddress clkAdr = new TTAddress(data[2], UByte.BytesToShort(data[0], data[1]));
      if (data[8] == (byte) 255) {
         RemoveClockLine(clkAdr);
         return null;
      } else {
         TTAddress outpAdr = new TTAddress(data[13], UByte.BytesToShort(data[14], data[15]));
         OptFncSet fs = new OptFncSet(TDSMain.cu.getDevice(outpAdr), data[9], data[10], data[11]);
         ClockLine cl = new ClockLine(data[3] + 2000, data[4], data[5], data[6], data[7], data[8], data[16], data[17], fs, clkAdr.centrale, clkAdr.number, data[12], true, "");
         AddClockLine(cl);
         return cl;
      }
   }

   /**
    * An address with no matching line is ignored.
    */
   public void RemoveClockLine(TTAddress clkAdr) {
      synchronized (this) {
         ClockLine cl = GetClock(clkAdr);
         if (cl != null)
            RemoveClockLine(cl);
      }
   }

   public void RemoveClockLine(ClockLine cl) {
      synchronized (this) {
         if (cl != null) {
            if (cl.adr.centrale == TDSMain.cu.getCpu())
               mList.remove(cl);
            else
               mOtherLines.remove(cl);
         } else TDSMain.cu.log.warn("Failed to remove clock: NULL");
      }
   }

   /**
    * Searches mList or mOtherLines depending on whether the address's central unit is this CPU;
    * returns null when none matches.
    */
   public ClockLine GetClock(TTAddress clkAdr) {
      synchronized (this) {
         ArrayList clocks = mList;
         if (clkAdr.centrale != TDSMain.cu.getCpu()) {
            clocks = mOtherLines;
         }
         // find matching clock line
         Iterator i = clocks.iterator();
         while (i.hasNext()) {
            ClockLine line = (ClockLine) i.next();
            if (line.adr.equals(clkAdr)) {
               return line;
            }
         }
      }
      return null;
   }

   public void AddChartDevice(TTDevice dev) {
      // Added without the lock on this Clock; entries must be Sensor instances.
      mChartDevs.add(dev);
   }

   private void LogChartData(GregorianCalendar timestamp) {
      for (int i = 0; i < mChartDevs.size(); i++) {
         ((Sensor) mChartDevs.get(i)).logChartData(timestamp);
      }
   }

   private void CheckLogChartData(GregorianCalendar timestamp) {
      for (int i = 0; i < mChartDevs.size(); i++) {
         ((Sensor) mChartDevs.get(i)).checkLogChartData(timestamp);
      }
   }

   /* Shuttle overridings */
   @Override
   public String getLine(byte index) {
      // Index 1 gives the time line and any other index the date line, each 16 characters wide.
      if (index == 1) return getTime();
      else return getDate();
   }
}
