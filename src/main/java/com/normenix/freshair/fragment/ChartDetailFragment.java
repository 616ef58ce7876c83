/*
 * Shows a device's PM2.5 history as a line chart plus max, min and average for indoor and outdoor
 * readings, over the last 24 hours or the last 30 days. onCreateView binds the views and calls
 * getOutDoorPm25, which fetches the city's outdoor readings and turns each into a row of string
 * values in chartList. Whether that fetch succeeds or fails, it then calls getIndoorData, which
 * asks the cloud service for the device's averages, merges them into matching rows by timestamp,
 * and computes and displays the six figures. city and type must be set before the view is created.
 */
package com.normenix.freshair.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPM25;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.DeviceChartActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.BaseFragment;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.view.Pm25LineChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 空气质量
 */

public class ChartDetailFragment extends BaseFragment implements android.view.View.OnClickListener {

    private TextView tv_indoor_pm25_max, tv_indoor_pm25_min;
    private TextView tv_indoor_pm25_avg;
    private TextView tv_outdoor_pm25_max, tv_outdoor_pm25_min;
    private TextView tv_outdoor_pm25_avg;
    private Pm25LineChartView pm25LineChartView;
    /**
     * The hosting activity; onCreate casts getActivity() to it, so hosting this fragment in any
     * other activity throws ClassCastException. Its device supplies the deviceId for the indoor
     * query.
     */
    private DeviceChartActivity mContext;
    /**
     * One row per outdoor reading, each a map of string values under outPm25, indoorPm25, co2,
     * date and timestamp; rows are appended by getOutDoorPm25 and never removed here, and
     * getIndoorData fills indoorPm25 and co2 in place.
     */
    private List<Map<String, String>> chartList = null;

    /**
     * The extremes start at opposite sentinels, so the first parsed value replaces both. With no
     * rows, the text views show 0.
     */
    private int indoorPm25Max = -99999, indoorPm25Min = 99999, indoorPm25Avg;
    /**
     * Averages have no sentinel and stay 0 until a non-empty list is summed. These are fields, not
     * locals, so a later run compares against extremes left by an earlier one.
     */
    private int outdoorPm25Max = -99999, outdoorPm25Min = 99999, outdoorPm25Avg;
    /**
     * 0天  1月
     */
    private int type = 0;

    /**
     * Must be a non-null city name set before onCreateView; an empty string makes getOutDoorPm25
     * skip both queries, so the chart and figures are never filled, and null throws on length().
     */
    public String city = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = (DeviceChartActivity) getActivity();
        chartList = new ArrayList<Map<String, String>>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart, null);
        tv_indoor_pm25_avg = (TextView) view.findViewById(R.id.tv_indoor_pm25_avg);
        tv_indoor_pm25_max = (TextView) view.findViewById(R.id.tv_indoor_pm25_max);
        tv_indoor_pm25_min = (TextView) view.findViewById(R.id.tv_indoor_pm25_min);

        tv_outdoor_pm25_avg = (TextView) view.findViewById(R.id.tv_outdoor_pm25_avg);
        tv_outdoor_pm25_max = (TextView) view.findViewById(R.id.tv_outdoor_pm25_max);
        tv_outdoor_pm25_min = (TextView) view.findViewById(R.id.tv_outdoor_pm25_min);
        pm25LineChartView = (Pm25LineChartView) view.findViewById(R.id.pm25LineChartView);
        initEvents();
        // Starts the outdoor-then-indoor request chain; results arrive in callbacks after the view
        // has been returned.
        getOutDoorPm25();
        return view;
    }

    private void initChart() {
        // Called before the indoor request goes out, so at this point every row still carries the
        // "0" placeholders for indoorPm25 and co2 set in getOutDoorPm25.
        pm25LineChartView.setValue(chartList);
    }

    /**
     * Requests the device's indoor averages for the period chosen by type, writes each into the
     * chartList row whose timestamp matches, then derives and shows max, min and average for both
     * series. type 0 queries the day list; any other value queries the month list.
     */
    private void getIndoorData() {
        initChart();
        if (getType() == 0) {
            ACMsg req = new ACMsg();
            req.setName("queryChartForDayListData");
            req.put("deviceId", mContext.device.getDeviceId());
            AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req, new PayloadCallback<ACMsg>() {

                @Override
                public void success(ACMsg resp) {
                    List<ACObject> objectList = resp.get("actionData");
                    Logger.w("objectList", objectList + "");
                    // A missing actionData list leaves the rows and the text views untouched.
                    if (objectList != null) {
                        for (int i = 0; i < objectList.size(); i++) {
                            for (int j = 0; j < chartList.size(); j++) {
                                // Matches on the row timestamp with dashes and spaces removed, so
                                // the service's time must be the same digits run together; a row
                                // with no match keeps its "0" indoor value, and a reading matching
                                // several rows is written to each.
                                if (objectList.get(i).get("time").toString().equals(chartList.get(j).get("timestamp").replace("-", "").replace(" ", ""))) {
                                    Logger.w("date", chartList.get(j).get("timestamp").replace("-", "").replace(" ", ""));
                                    // String.valueOf turns a missing field into the text "null",
                                    // which makes the parseInt below throw NumberFormatException.
                                    chartList.get(j).put("indoorPm25", "" + String.valueOf((Object) objectList.get(i).get("avgIndoorPm25")));
                                    chartList.get(j).put("co2", "" + String.valueOf((Object) objectList.get(i).get("avgCo2")));
                                }
                            }
                        }
                        int _sumInPm25 = 0;
                        int _sumOutPm25 = 0;
                        for (int i = 0; i < chartList.size(); i++) {
                            // parseInt requires both values in every row to be integer text; a
                            // decimal such as "12.5" throws NumberFormatException inside the
                            // callback.
                            _sumInPm25 = _sumInPm25 + Integer.parseInt(chartList.get(i).get("indoorPm25").toString());
                            _sumOutPm25 = _sumOutPm25 + Integer.parseInt(chartList.get(i).get("outPm25").toString());
                            indoorPm25Max = Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) > indoorPm25Max ? Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) : indoorPm25Max;
                            outdoorPm25Max = Integer.parseInt(chartList.get(i).get("outPm25").toString()) > outdoorPm25Max ? Integer.parseInt(chartList.get(i).get("outPm25").toString()) : outdoorPm25Max;
                            indoorPm25Min = Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) < indoorPm25Min ? Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) : indoorPm25Min;
                            outdoorPm25Min = Integer.parseInt(chartList.get(i).get("outPm25").toString()) < outdoorPm25Min ? Integer.parseInt(chartList.get(i).get("outPm25").toString()) : outdoorPm25Min;
                        }
                        // the outdoor query may have failed and left the list empty
                        if (chartList.size() > 0) {
                            // Integer division truncates: indoor values 10 and 15 sum to 25 over 2
                            // rows, giving 12.
                            indoorPm25Avg = _sumInPm25 / chartList.size();
                            outdoorPm25Avg = _sumOutPm25 / chartList.size();
                        } else {
                            indoorPm25Max = indoorPm25Min = outdoorPm25Max = outdoorPm25Min = 0;
                        }
                        tv_indoor_pm25_avg.setText("" + indoorPm25Avg);
                        tv_indoor_pm25_max.setText("" + indoorPm25Max);
                        tv_indoor_pm25_min.setText("" + indoorPm25Min);

                        tv_outdoor_pm25_avg.setText("" + outdoorPm25Avg);
                        tv_outdoor_pm25_max.setText("" + outdoorPm25Max);
                        tv_outdoor_pm25_min.setText("" + outdoorPm25Min);
                    }
                }

                @Override
                public void error(ACException e) {
                    // Only logged; the text views keep whatever they showed before.
                    Logger.w("ERROR", "获取设备数据错误：" + e.getErrorCode() + " " + e.getMessage());
                }
            });
        } else {
            ACMsg req = new ACMsg();
            req.setName("queryChartForMonthListData");
            req.put("deviceId", mContext.device.getDeviceId());
            AC.sendToService("100", "freshair", AppConfig.SERVICE_NAME_VERSION, req, new PayloadCallback<ACMsg>() {
                @Override
                public void success(ACMsg resp) {
                    List<ACObject> objectList = resp.get("actionData");
                    Logger.w("objectList", objectList + "");
                    if (objectList != null) {
                        for (int i = 0; i < objectList.size(); i++) {
                            for (int j = 0; j < chartList.size(); j++) {
                                // Unlike the day branch, only dashes are removed before comparing,
                                // so a space in the timestamp must also appear in the service's
                                // time.
                                if (objectList.get(i).get("time").toString().equals(chartList.get(j).get("timestamp").replace("-", ""))) {
                                    Logger.w("date", chartList.get(j).get("timestamp").replace("-", "").replace(" ", ""));
                                    chartList.get(j).put("indoorPm25", "" + String.valueOf((Object) objectList.get(i).get("avgIndoorPm25")));
                                    chartList.get(j).put("co2", "" + String.valueOf((Object) objectList.get(i).get("avgCo2")));
                                }
                            }
                        }
                        int _sumInPm25 = 0;
                        int _sumOutPm25 = 0;
                        for (int i = 0; i < chartList.size(); i++) {
                            _sumInPm25 = _sumInPm25 + Integer.parseInt(chartList.get(i).get("indoorPm25").toString());
                            _sumOutPm25 = _sumOutPm25 + Integer.parseInt(chartList.get(i).get("outPm25").toString());
                            indoorPm25Max = Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) > indoorPm25Max ? Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) : indoorPm25Max;
                            outdoorPm25Max = Integer.parseInt(chartList.get(i).get("outPm25").toString()) > outdoorPm25Max ? Integer.parseInt(chartList.get(i).get("outPm25").toString()) : outdoorPm25Max;
                            indoorPm25Min = Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) < indoorPm25Min ? Integer.parseInt(chartList.get(i).get("indoorPm25").toString()) : indoorPm25Min;
                            outdoorPm25Min = Integer.parseInt(chartList.get(i).get("outPm25").toString()) < outdoorPm25Min ? Integer.parseInt(chartList.get(i).get("outPm25").toString()) : outdoorPm25Min;
                        }
                        // the outdoor query may have failed and left the list empty
                        if (chartList.size() > 0) {
                            indoorPm25Avg = _sumInPm25 / chartList.size();
                            outdoorPm25Avg = _sumOutPm25 / chartList.size();
                        } else {
                            indoorPm25Max = indoorPm25Min = outdoorPm25Max = outdoorPm25Min = 0;
                        }
                        tv_indoor_pm25_avg.setText("" + indoorPm25Avg);
                        tv_indoor_pm25_max.setText("" + indoorPm25Max);
                        tv_indoor_pm25_min.setText("" + indoorPm25Min);

                        tv_outdoor_pm25_avg.setText("" + outdoorPm25Avg);
                        tv_outdoor_pm25_max.setText("" + outdoorPm25Max);
                        tv_outdoor_pm25_min.setText("" + outdoorPm25Min);
                    }
                }

                @Override
                public void error(ACException e) {
                    Logger.w("ERROR", "获取设备数据错误：" + e.getErrorCode() + " " + e.getMessage());
                }
            });
        }


    }


    /**
     * Fetches outdoor PM2.5 for city, 24 hourly readings when type is 0 and 30 daily readings
     * otherwise, appends one row per reading, then calls getIndoorData. Does nothing when city is
     * empty, so the indoor query is not sent either.
     */
    public void getOutDoorPm25() {
        Logger.w("city", city);
        if (city.length() >= 1) {
            if (getType() == 0) {
                AC.weatherMgr().getLastHoursPM25(city, 24, new PayloadCallback<List<ACPM25>>() {

                    @Override
                    public void error(ACException arg0) {
                        // On failure no rows are added; getIndoorData still runs, and with no
                        // earlier rows it shows zeros.
                        getIndoorData();
                    }

                    @Override
                    public void success(List<ACPM25> list) {
                        Logger.w("list", list.toString());
                        for (int i = 0; i < list.size(); i++) {
                            String date = list.get(i).getTimestamp();
                            // The chart label is the last two characters of the timestamp plus
                            // ":00", so a timestamp ending in "08" is labelled "08:00"; a
                            // timestamp shorter than two characters throws.
                            date = date.substring(date.length() - 2, date.length()) + ":00";
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("outPm25", list.get(i).getAvg() + "");
                            // Indoor and co2 start as "0" so every row parses even when the indoor
                            // query finds no match.
                            map.put("indoorPm25", "0");
                            map.put("co2", "0");
                            map.put("date", date);
                            map.put("timestamp", list.get(i).getTimestamp());
                            chartList.add(map);
                        }
                        getIndoorData();
                    }
                });
            } else {
                AC.weatherMgr().getLastDaysPM25(city, 30, new PayloadCallback<List<ACPM25>>() {

                    @Override
                    public void error(ACException arg0) {
                        getIndoorData();
                    }

                    @Override
                    public void success(List<ACPM25> list) {
                        Logger.w("list", list.toString());
                        for (int i = 0; i < list.size(); i++) {
                            String date = list.get(i).getTimestamp();
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("outPm25", list.get(i).getAvg() + "");
                            map.put("indoorPm25", "0");
                            map.put("co2", "0");
                            map.put("timestamp", list.get(i).getTimestamp());
                            // Daily rows use the full timestamp as their label.
                            map.put("date", date);
                            chartList.add(map);
                        }
                        getIndoorData();
                    }
                });
            }

        }
    }


    private void initEvents() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }


    public int getType() {
        return type;
    }

    /**
     * Both queries read type when they run, so setType must be called before onCreateView.
     */
    public void setType(int type) {
        this.type = type;
    }

}
