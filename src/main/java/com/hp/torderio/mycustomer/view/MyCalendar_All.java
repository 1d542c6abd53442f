/*
 * Shows a scrollable year, month, day, hour and minute picker and reports the chosen value as a
 * formatted string. The picker is built from four endlessly cycling lists and a year label.
 * Construction inflates the layout, and initView seeds the selection from the current time before
 * initData fills each list; setData can later replace that seed with a parsed "yyyy-MM-dd HH:mm"
 * string and a callback. The data_* fields hold the shared selection: scroll listeners update them
 * when a list comes to rest, rebuild the day list for the chosen month, and pass getDate's string
 * to the callback if it is a LuaFunction. Each adapter wraps positions modulo its label count, and
 * each list starts near block model so it can scroll far both ways.
 */
package com.hp.torderio.mycustomer.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyCalendar_All extends LinearLayout {
    MyListView month, day, hours, minute;
    TextView year;
    String[] items_month, items_day, items_hours, items_minute;

    /**
     * Month numbers, counted from 1, that have 31 and 30 days; initDate looks up month + 1 in
     * their list views, and a month in neither is treated as February.
     */
    String[] months_big = new String[]{"1", "3", "5", "7", "8", "10", "12"};
    String[] months_little = new String[]{"4", "6", "9", "11"};

    final List<String> list_big = Arrays.asList(months_big);
    final List<String> list_little = Arrays.asList(months_little);

    /**
     * Current selection; data_month counts from 0 and data_day from 1, as Calendar does.
     */
    int data_year;
    int data_month;
    int data_day;
    int data_hours;
    int data_minute;

    /**
     * Year that block 300 of the month list stands for; the month listener adds the number of
     * twelve-row blocks scrolled away from block 300, so scrolling past December moves the year.
     */
    int oldYear;

    View child_content;

    int oldday;
    /**
     * items_date_1 to items_date_4 cache the 31, 30, 29 and 28 day label arrays, so a month change
     * reuses an array instead of rebuilding it.
     */
    String[] items_date_1 = null;
    String[] items_date_2 = null;
    String[] items_date_3 = null;
    String[] items_date_4 = null;
    String[] items_date_5 = null;

    /**
     * Row layout set on every label in getView: full width and 60 dp tall.
     */
    AbsListView.LayoutParams alp;

    /**
     * The pattern is 16 characters long when formatted, which is the length setData requires, as
     * in 2016-11-22 10:45.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public MyCalendar_All(Context context) {
        super(context);
        // Inflated without a parent and then added, so that initView's findViewById calls can find
        // the lists inside it; the order matters.
        child_content = LayoutInflater.from(getContext()).inflate(R.layout.can_lists_all, null);
        this.addView(child_content);
        initView();
    }

    public MyCalendar_All(Context context, AttributeSet attrs) {
        super(context, attrs);
        child_content = LayoutInflater.from(getContext()).inflate(R.layout.can_lists_all, null);
        this.addView(child_content);
        initView();

    }

    public MyCalendar_All(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        child_content = LayoutInflater.from(getContext()).inflate(R.layout.can_lists_all, null);
        this.addView(child_content);
        initView();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }



    int oldyear;

    public void initView() {
        month = (MyListView) findViewById(R.id.month);
        day = (MyListView) findViewById(R.id.day);
        hours = (MyListView) findViewById(R.id.hours);
        minute = (MyListView) findViewById(R.id.second);
        year = (TextView) findViewById(R.id.year_text);

        addScrollListener(month);
        addScrollListener(day);
        addScrollListener(hours);
        addScrollListener(minute);

        // -1 is MATCH_PARENT for the width; the height is 60 dp converted to pixels.
        alp = new AbsListView.LayoutParams(-1, dip2px(getContext(), 60));

        Calendar calendar = Calendar.getInstance();
        data_year = calendar.get(Calendar.YEAR);
        data_month = calendar.get(Calendar.MONTH);//默认是从0开始  需要根据自身情况调整数
        data_day = calendar.get(Calendar.DAY_OF_MONTH);
        data_hours = calendar.get(Calendar.HOUR_OF_DAY);
        data_minute = calendar.get(Calendar.MINUTE);

        oldYear = data_year;
        year.setText(data_year + "年");

        initData();
    }

    /**
     * Callback from setData; only a LuaFunction is called, with getDate's string, and any other
     * object is ignored.
     */
    Object success;

    @UIThread
    public void setData(String data, Object success) {
        // Stored before the empty check, so an empty string still replaces the callback while the
        // previous selection stays.
        this.success=success;
        if(data==null||"".equals(data)){
            Toast.makeText(getContext(),"时间设置不能为空",1000).show();
            return;
        }
//        2016-11-22 10:45

        if(data.length()!=16){
            // Reached for any length other than 16, such as "2016-11-22": the current time is used
            // and no message is shown.
            Calendar calendar = Calendar.getInstance();
            data_year = calendar.get(Calendar.YEAR);
            data_month = calendar.get(Calendar.MONTH);//默认是从0开始  需要根据自身情况调整数
            data_day = calendar.get(Calendar.DAY_OF_MONTH);
            data_hours = calendar.get(Calendar.HOUR_OF_DAY);
            data_minute = calendar.get(Calendar.MINUTE);

        }else{
            try {
                Date date = this.sdf.parse(data);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                data_year = c.get(Calendar.YEAR);
                data_month = c.get(Calendar.MONTH);//默认是从0开始  需要根据自身情况调整数
                data_day = c.get(Calendar.DAY_OF_MONTH);
                data_hours = c.get(Calendar.HOUR_OF_DAY);
                data_minute = c.get(Calendar.MINUTE);
            } catch (ParseException e) {
                // A 16-character string that fails to parse, such as "2016/11/22 10:45", also
                // falls back to the current time but shows a toast.
                e.printStackTrace();
                Calendar c = Calendar.getInstance();
                data_year = c.get(Calendar.YEAR);
                data_month = c.get(Calendar.MONTH);//默认是从0开始  需要根据自身情况调整数
                data_day = c.get(Calendar.DAY_OF_MONTH);
                data_hours = c.get(Calendar.HOUR_OF_DAY);
                data_minute = c.get(Calendar.MINUTE);
                Toast.makeText(getContext(),"日期格式错误",1000).show();
            }
        }

        // Reset because initData puts the month list back at block 300, which the month listener's
        // year arithmetic treats as oldYear.
        oldYear = data_year;
        year.setText(data_year + "年");
        initData();
    }

    /**
     * Rounds to the nearest pixel: 60 dp at density 2.0 gives 120.5, truncated to 120.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Builds the value from the labels the lists currently show, except the year, which comes from
     * data_year. Each select_number is reduced modulo its array length because adapter positions
     * run far past the label count. For example, a month select_number of 3610 gives 3610 % 12 =
     * 10 and the label "11月". With day "5日", hour "09" and minute "30", the result is "2016年11月5日
     * 09:30".
     */
    public String getDate(){
        HashMap result=new HashMap();


        String s=data_year+"年"+items_month[month.select_number % items_month.length]+items_day[day.select_number % items_day.length]+" "+items_hours[
                hours.select_number % items_hours.length] + ":"+items_minute[minute.select_number % items_minute.length];
        return s;

    }

    /**
     * Month labels get a new adapter on each call, while days, hours and minutes reuse theirs; the
     * callback then fires 500 ms after the lists are repositioned.
     */
    private void initData() {
        items_month = new String[12];
        for(int n = 0; n < 12 ; n++){
            if(n+1<10){
                items_month[n]="0"+(n + 1) + "月";
            }else{
                items_month[n]=(n + 1) + "月";
            }
        }
        month.setAdapter(new MyListAdapter(items_month));
        // Places the chosen month two rows below the top visible row, inside block 300: for
        // data_month 10 the top row is 10 - 2 + 3600 = 3608.
        month.setSelection(data_month - 2 + items_month.length * model);

        initDate(data_month, data_year);
        initHours();
        initminute();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (success != null && success instanceof LuaFunction) {
                    ((LuaFunction) success).executeWithoutReturnValue(getDate());
                }
            }
        }, 500);
    }


    /**
     * month counts from 0. The day list's length follows the month. An existing adapter is given
     * the new array and notified rather than replaced. Every branch re-selects so that day index
     * data_day - 1 sits two rows below the top, hence data_day - 3.
     */
    public void initDate(int month, int year) {
        if (list_big.contains(String.valueOf(month + 1))) {
            if (items_date_1 == null) {
                items_day = new String[31];
                for (int n = 0; n < 31; n++) {
                    items_day[n] = (n + 1) + "日";
                }
                items_date_1 = items_day;
            } else {
                items_day = items_date_1;
            }

            if (day.getAdapter() == null) {
                day.setAdapter(new MyListAdapter(items_day));
            } else {
                ((MyListAdapter) day.getAdapter()).reSet(items_day);
                ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
            }
            day.setSelection(data_day - 3 + items_day.length * model);

        } else if (list_little.contains(String.valueOf(month + 1))) {
            if (items_date_2 == null) {
                items_day = new String[30];
                for (int n = 0; n < 30; n++) {
                    items_day[n] = (n + 1) + "日";
                }
                items_date_2 = items_day;
            } else {
                items_day = items_date_2;
            }
            if (day.getAdapter() == null) {
                day.setAdapter(new MyListAdapter(items_day));
            } else {
                ((MyListAdapter) day.getAdapter()).reSet(items_day);
                ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
            }
            day.setSelection(data_day - 3 + items_day.length * model);

        } else {
            // && binds tighter than ||, so the test is (divisible by 4 and not by 100) or
            // divisible by 400: 2016 and 2000 give 29 days, 1900 gives 28.
            if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
                if (items_date_3 == null) {
                    items_day = new String[29];
                    for (int n = 0; n < 29; n++) {
                        items_day[n] = (n + 1) + "日";
                    }
                    items_date_3 = items_day;
                } else {
                    items_day = items_date_3;
                }
                if (day.getAdapter() == null) {
                    day.setAdapter(new MyListAdapter(items_day));
                } else {
                    ((MyListAdapter) day.getAdapter()).reSet(items_day);
                    ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
                }
                day.setSelection(data_day - 3 + items_day.length * model);
            } else {
                if (items_date_4 == null) {
                    items_day = new String[28];
                    for (int n = 0; n < 28; n++) {
                        items_day[n] = (n + 1) + "日";
                    }
                    items_date_4 = items_day;
                } else {
                    items_day = items_date_4;
                }
                if (day.getAdapter() == null) {
                    day.setAdapter(new MyListAdapter(items_day));
                } else {
                    ((MyListAdapter) day.getAdapter()).reSet(items_day);
                    ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
                }
                day.setSelection(data_day - 3 + items_day.length * model);
            }
        }
    }

    /**
     * Hour labels 00 to 23 are built once and kept; each call re-selects so the chosen hour sits
     * two rows below the top.
     */
    public void initHours() {
        if (items_hours == null) {
            items_hours = new String[24];
            for (int n = 0; n < 24; n++) {
                if (n < 10) {
                    items_hours[n] = "0" + n;
                } else {
                    items_hours[n] = n + "";
                }
            }
        }
        if (hours.getAdapter() == null) {
            hours.setAdapter(new MyListAdapter(items_hours));
        } else {
            ((MyListAdapter) hours.getAdapter()).reSet(items_hours);
            ((MyListAdapter) hours.getAdapter()).notifyDataSetChanged();
        }
        hours.setSmoothScrollbarEnabled(true);
        hours.setSelection(data_hours - 2 + items_hours.length * model);
    }


    /**
     * Same pattern as initHours, with minute labels 00 to 59.
     */
    public void initminute(){
        if (items_minute == null) {
            items_minute = new String[60];
            for (int n = 0; n < 60; n++) {
                if (n < 10) {
                    items_minute[n] = "0" + n;
                } else {
                    items_minute[n] = n + "";
                }
            }
        }
        if (minute.getAdapter() == null) {
            minute.setAdapter(new MyListAdapter(items_minute));
        } else {
            ((MyListAdapter) minute.getAdapter()).reSet(items_minute);
            ((MyListAdapter) minute.getAdapter()).notifyDataSetChanged();
        }
        minute.setSmoothScrollbarEnabled(true);
        minute.setSelection(data_minute - 2 + items_minute.length * model);
    }



    /**
     * Block each list starts at; with cycling adapters, starting far from position 0 leaves room
     * to scroll backwards. The month listener uses the literal 300, so the two must change
     * together.
     */
    public static int model = 300;

    /**
     * Adapter over a label array that repeats endlessly: every position maps to index position %
     * length.
     */
    public class MyListAdapter extends BaseAdapter {
        String[] is;

        public MyListAdapter(String[] items) {
            is = items;
        }

        @Override
        public Object getItem(int i) {
            // For example, position 3613 in a twelve-label list returns is[1].
            return is[i % is.length];
        }

        @Override
        public long getItemId(int i) {
            return i % is.length;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String s = is[i % is.length];
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
            }
            // The tag records the absolute position, not the wrapped label index.
            view.setTag(i);
            // The cast requires the root of list_item to be a TextView.
            TextView textView = (TextView) view;

            textView.setLayoutParams(alp);
            textView.setText(s);
            return view;
        }

        /**
         * Swaps the labels in place; callers follow it with notifyDataSetChanged so visible rows
         * redraw with the new array.
         */
        public void reSet(String[] items) {
            is = items;
        }

        @Override
        public int getCount() {
            // Reports an effectively endless list, so positions keep wrapping through the labels
            // on both sides of the starting block.
            return Integer.MAX_VALUE;
        }

    }

    /**
     * Each list gets its own listener state. When the list comes to rest, the listener reads the
     * chosen value back into the data_* fields and reports it. It also snaps the list so a whole
     * row is aligned at the top.
     */
    public void addScrollListener(final MyListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            // endfirst is the first visible position from the latest onScroll. startfirst is
            // copied from it when a drag begins, and flag marks a drag whose snap has not happened
            // yet.
            int startfirst, endfirst;
            boolean flag = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // 1 is SCROLL_STATE_TOUCH_SCROLL and 0 is SCROLL_STATE_IDLE; a fling (2) changes
                // nothing here.
                if (i == 1) {
                    startfirst = endfirst;
                    flag = true;
                } else if (i == 0) {

                    // Lists are told apart by their tag strings, so those tags must match the ones
                    // set on the views.
                    if ("month".equals(absListView.getTag())) {
                        data_month = month.select_number % items_month.length;
                        // With select_number 3612, the month is 0 and the year is oldYear + (301 -
                        // 300) = oldYear + 1; with 3599, the month is 11 and the year is oldYear -
                        // 1.
                        data_year = oldYear + (month.select_number / items_month.length - 300);
                        year.setText(data_year + "年");
                        Calendar cal = Calendar.getInstance();
                        cal.set(data_year, data_month, 1);
                        // Clamps the day to the new month's length, so 31 January moved to
                        // February 2017 becomes 28; without this, data_day - 3 would aim past the
                        // shorter list's last label.
                        data_day = Math.min(data_day, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        initDate(data_month, data_year);
                    } else if ("day".equals(absListView.getTag())) {
                        // +1 turns the zero-based label index into a day of the month.
                        oldday = data_day = day.select_number % (items_day.length) + 1;
                        initDate(data_month, data_year);
                    } else if ("hours".equals(absListView.getTag())) {
                        data_hours = hours.select_number % items_hours.length;
                        initHours();
                    }  else if ("second".equals(absListView.getTag())) {
                        data_minute = minute.select_number % items_minute.length;
                        initminute();
                    }

                    // Posted, so it runs after this callback returns. It reports the new value and
                    // then snaps if a drag's snap is still pending. An unchanged top row snaps
                    // back to itself, a downward drag moves to the next row, and an upward drag
                    // keeps endfirst.
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success != null && success instanceof LuaFunction) {
                                ((LuaFunction) success).executeWithoutReturnValue(getDate());
                            }
                            if (startfirst == endfirst && flag) {
                                // On SDK levels up to 11 the list jumps with setSelection instead
                                // of the 200 ms smooth scroll.
                                if (Build.VERSION.SDK_INT > 11) {
                                    list.smoothScrollToPositionFromTop(endfirst, 0, 200);
                                } else {
                                    list.setSelection(endfirst);
                                }

                            } else if (startfirst < endfirst && flag) {
                                if (Build.VERSION.SDK_INT > 11) {
                                    list.smoothScrollToPositionFromTop(endfirst + 1, 0, 200);
                                } else {
                                    list.setSelection(endfirst + 1);
                                }

                            } else if (startfirst > endfirst && flag) {
                                if (Build.VERSION.SDK_INT > 11) {
                                    list.smoothScrollToPositionFromTop(endfirst, 0, 200);
                                } else {
                                    list.setSelection(endfirst);
                                }
                            }
                            // Cleared whether or not a snap ran, so the next snap needs a new
                            // drag.
                            flag = false;
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // During a pending drag, the first callback whose top row is unchanged, or has
                // moved by exactly one, snaps at once and clears flag, so the idle handler skips
                // its own snap. A one-row move in either direction goes to endfirst + 1.
                endfirst = i;
                if (endfirst == startfirst && flag) {
                    flag = false;
                    if (Build.VERSION.SDK_INT > 11) {
                        list.smoothScrollToPositionFromTop(endfirst, 0, 200);
                    } else {
                        list.setSelection(endfirst);
                    }

                } else if (Math.abs(endfirst - startfirst) == 1 && flag) {
                    flag = false;
                    if (Build.VERSION.SDK_INT > 11) {
                        list.smoothScrollToPositionFromTop(endfirst + 1, 0, 200);
                    } else {
                        list.setSelection(endfirst + 1);
                    }
                }
            }
        });
    }
}
