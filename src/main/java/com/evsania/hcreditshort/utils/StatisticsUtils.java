/*
 * Keeps a local log of statistics events and hands them out as JSON in batches of up to 20.
 * addRecord stamps each event with the current time and saves it, then calls the shared static
 * listener once the row count reaches 20. getRecentRecords and clearRecords both select rows with
 * the same 20-id subquery, so a caller can read a batch and then delete it.
 */
package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.dao.StatisticsRecord;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsUtils {

    /**
     * A single shared slot: setting it replaces any earlier listener, and null turns off the limit
     * callback.
     */
    public static OnLimitReachedListener listener;

    public static JSONArray getRecentRecords(){
        // The subquery takes at most 20 ids; without ORDER BY, the database decides which rows
        // come back.
        List<StatisticsRecord> records = StatisticsRecord.find(StatisticsRecord.class,"id in (select id from Statistics limit 20)");
        JSONArray jsonArray = new JSONArray();
        if(records != null){
            for(StatisticsRecord r:records){
                jsonArray.put(toJson(r));
            }
        }
        
        Logger.info("StatisticsUtils",jsonArray.toString());
        
        return jsonArray;
        
    }

    private static JSONObject toJson(StatisticsRecord r) {

        JSONObject jsonObject = new JSONObject();

        // A JSONException is only printed, so the object can lack the fields after the failing
        // put.
        try {
            jsonObject.put("eventid",r.eventid);
            jsonObject.put("starttime",r.starttime);
            jsonObject.put("result",r.result);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static void addRecord(String eventId,String result){
        try {
            String startTime = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
            // An empty result is stored as an empty string.
            StatisticsRecord record = StringUtils.isNotEmpty(result)?
                                      new StatisticsRecord(eventId, startTime, result):
                    new StatisticsRecord(eventId, startTime, "");
            // The count is taken before saving, so newCount assumes the save adds one row; 19
            // stored rows give 20, which fires the listener.
            int count = (int) StatisticsRecord.count(StatisticsRecord.class);
            StatisticsRecord.save(record);
            int newCount = count + 1;
            Logger.info("StatisticsUtils","count>>>>>>"+newCount);
            // This fires on every add while the count is at or above 20, not only the first time.
            if (newCount >= 20 && listener != null) {
               listener.onLimitReached();
            }
        }catch (Exception e){
            Logger.error("StatisticsUtils",e.getMessage());
        }
    }

    public static void clearRecords() {
        // Deletes the rows chosen by the same subquery used for reading.
        StatisticsRecord.deleteAll(StatisticsRecord.class,"id in (select id from Statistics limit 20)");
    }

    public interface OnLimitReachedListener {
        void onLimitReached();
    }
    
}
