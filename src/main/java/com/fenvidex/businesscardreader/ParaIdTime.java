package com.fenvidex.businesscardreader;

import java.util.Calendar;

/**
 * Tracks the current request id and the longest gap seen between its setTime calls. getMaxDif
 * reports that gap or the time since the last call, whichever is larger.
 */
public class ParaIdTime {
    private static final String LOG_TAG = "ParaIdTime";
    private int id=-1;
    private long time;
    private long maxDif=0;


    public ParaIdTime (int id, long time) {
        this.id = id;
        this.time = time;
    }

    public void setId(int newId) {
        // Setting the same id again keeps the timer and the recorded maximum.
        if (id != newId) {
            Log.d(LOG_TAG, String.format("old Id = %d; maxDif = %d", id, maxDif));
            time = Calendar.getInstance().getTimeInMillis();
            maxDif = 0;
            id = newId;
        }

    }



    public int getId() {
        return id;
    }
    public long getTime() {
        return time;
    }

    public long getMaxDif() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        long dif = curTime - time;
        // With time 1000, maxDif 3000 and now 5000, the elapsed 1000 gives way to 3000.
        if (dif < maxDif)
            dif = maxDif;
        return dif;
    }

    public void setTime() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        // Records the gap since the previous call if it is the longest yet, then restarts the
        // timer.
        if ((curTime - time) > maxDif)
          maxDif = curTime - time;
        time = curTime;
    }


}
