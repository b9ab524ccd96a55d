/*
 * Static helpers that build, show and return Android date and time picker dialogs bound to a
 * TextView. Each helper reads its starting year, month, day, hour and minute from
 * DateTools.getDateTime, and its listener writes the chosen value into the TextView as padded
 * text. The variants differ in the bounds they put on the DatePicker: none, up to now, from now or
 * from a given date, or caller-given millis. Some also chain a TimePickerDialog after the date is
 * picked. setFutureDateDialog and setAnyDateDialog share the static mSet flag to tell a confirmed
 * pick from a plain dismissal, and clear the TextView on the latter.
 */
package org.alralix.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Lint's API-level check is silenced for the whole class; of the helpers, only
 * setMinTimeDatePickerDialog tests the SDK version before calling the DatePicker bounds methods.
 */
@SuppressLint("NewApi")
public class DatePickerDialogTools {
    /**
     * Set to true by the date listeners in setFutureDateDialog and setAnyDateDialog and read by
     * their dismiss listeners; being static, this one flag serves every dialog those two methods
     * open, and the dismiss listener puts it back to false after a pick.
     */
    static boolean mSet =false;
    /**
     * 时间选择器，最多能选择到当前日期
     */
    public static DatePickerDialog setMaxDateDialog(final Activity activity, final TextView text, Date date) {
        return setMaxDateDialog(activity, text, date, null);
    }

    /**
     * Index 1 of getDateTime is treated as a 1-based month, so 1 is subtracted for
     * DatePickerDialog, which takes 0-11; the same string written to the TextView is handed to
     * callback when one is given, so callers get the text without reading the view back.
     */
    public static DatePickerDialog setMaxDateDialog(final Activity activity, final TextView text, Date date, final DateCallback callback) {
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear from the picker is 0-based, so January arrives as 0 and is
                        // written as month 1 before padding.
                        String date = year + "-" + (DateTools.pad(monthOfYear + 1)) + "-" + DateTools.pad(dayOfMonth);
                        text.setText(date);
                        if (callback != null) {
                            callback.callback(date);
                        }
                    }
                }, mYear, mMonth - 1, mDay);
        // Capping at the current instant blocks every later day; the bound is fixed when the
        // dialog is built, not when a date is chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Same as setMaxDateDialog with no callback, so only the TextView is updated.
     */
    public static DatePickerDialog setEndTimeDatePickerDialog(final Activity activity,
                                                              final TextView text, Date date) {
        return setMaxDateDialog(activity, text, date);
    }

    /**
     * 选择一个将来的日期
     */

    public static DatePickerDialog setFutureDateDialog(final Activity activity, final TextView text, Date date, Date minDate) {
        // A null minDate falls back to DateTools.getCurrtentTimes(); unlike setMaxDateDialog, the
        // picked text goes to no callback, and the mSet handshake below decides whether a
        // dismissal keeps it.
        final Date min = minDate == null ? DateTools.getCurrtentTimes() : minDate;
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];

        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                + "-" + DateTools.pad(dayOfMonth));
                        // Marks a confirmed pick for the dismiss listener below, which runs after
                        // this listener when the positive button sets a date.
                        mSet =true ;
                    }
                }, mYear, mMonth - 1, mDay);
        // A dismissal without a pick (back key, outside touch, negative button) empties the
        // TextView; after a pick the flag is reset instead, so the text stays and the next dialog
        // starts from false.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mSet) {
                    text.setText("");
                } else {
                    mSet = false;
                }
            }
        });
        // The Calendar round-trip yields the same epoch millis as min.getTime(); setMinDate takes
        // those millis, so days before min are disabled.
        Calendar d = Calendar.getInstance();
        d.setTime(min);
        dialog.getDatePicker().setMinDate(d.getTimeInMillis());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * 选择一个将来的日期，默认从当前日期开始
     */

    public static DatePickerDialog setFutureDateDialog(
            final Activity activity, final TextView text, Date date) {
        // Passes DateTools.getCurrtentTimes() explicitly, so minDate is never null on this path.
        return setFutureDateDialog(activity, text, date, DateTools.getCurrtentTimes());
    }

    /**
     * Date first, then a 24-hour TimePickerDialog opened from onDateSet and seeded with the hour
     * and minute of date. The TextView is written only in onTimeSet as year-month-day hour:minute,
     * so cancelling the time dialog leaves the old text. The lower bound is the Calendar taken at
     * entry and limits only the day; any time of day can still be chosen.
     */
    public static void setFutureDateFullDialog(final Activity activity,
                                               final TextView text, Date date) {
        Calendar d = Calendar.getInstance();
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        final int mHour = DateTools.getDateTime(date)[3];
        final int mMinute = DateTools.getDateTime(date)[4];
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        // year, monthOfYear and dayOfMonth are final parameters so this inner
                        // listener can capture them and join them with the picked time.
                        TimePickerDialog time = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                               text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                        + "-" + DateTools.pad(dayOfMonth) + " " + DateTools.pad(hour)
                                        + ":" + DateTools.pad(minute));
                            }
                        }, mHour, mMinute,true);
                        time.show();
                    }
                }, mYear, mMonth - 1, mDay);
        dialog.getDatePicker().setMinDate(d.getTimeInMillis());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 添加最大时间到当前时间
     */
    public static void setMaxCurrentDateDialog(final Activity activity, final TextView text, Date date) {
        // Same date-then-time chain as setFutureDateFullDialog, but the Calendar taken at entry is
        // used as the maximum, so days after today are disabled while the time picker itself stays
        // unbounded.
        Calendar d = Calendar.getInstance();
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        final int mHour = DateTools.getDateTime(date)[3];
        final int mMinute = DateTools.getDateTime(date)[4];
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        TimePickerDialog time = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                        + "-" + DateTools.pad(dayOfMonth) + " " + DateTools.pad(hour)
                                        + ":" + DateTools.pad(minute));
                            }
                        }, mHour, mMinute,true);
                        time.show();
                    }
                }, mYear, mMonth - 1, mDay);
        dialog.getDatePicker().setMaxDate(d.getTimeInMillis());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * 时间选择器数据处理 大于10的直接通过，否则一位的添加0
     * 例如1 变成01
     */
    public static String datePickerStringUtil(String str) {
        // Only a length of exactly 1 gets a leading '0': "7" becomes "07", while "12", "123" and
        // "" come back unchanged; a null str fails when the StringBuffer is built.
        StringBuffer strBuf = new StringBuffer(str);
        if (str.length() == 1) {
            strBuf.insert(0, '0');
        }
        return strBuf.toString();
    }

    /**
     * Same picking and mSet handshake as setFutureDateDialog, but with no minimum or maximum, so
     * any date the DatePicker allows can be chosen.
     */
    public static DatePickerDialog setAnyDateDialog(
            final Activity activity, final TextView text, Date date) {
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                + "-" + DateTools.pad(dayOfMonth));
                        mSet = true;
                    }
                }, mYear, mMonth - 1, mDay);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                if (!mSet) {
                    text.setText("");
                } else {
                    mSet = false;
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Takes a Context rather than an Activity and writes only hour:minute from the 24-hour picker.
     * setButton3 adds a neutral 取消 that just closes the dialog, and setButton2 installs the
     * negative button as 重置, which clears the TextView; the positive button still reports the time
     * through onTimeSet.
     */
    public static TimePickerDialog setTimeDialog(Context activity, final TextView text, Date date) {
        final int mHour = DateTools.getDateTime(date)[3];
        final int mMinute = DateTools.getDateTime(date)[4];
        TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
                text.setText(DateTools.pad(hourOfDay) + ":" + DateTools.pad(minute));
            }
        }, mHour, mMinute, true);
        dialog.setButton3("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.setButton2("重置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                text.setText("");
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Unbounded date-then-time chain: neither dialog is kept or returned, and the text changes
     * only once a time is set in the second dialog.
     */
    public static void setDateTimeDialog(final Activity activity, final TextView text, Date date) {
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        final int mHour = DateTools.getDateTime(date)[3];
        final int mMinute = DateTools.getDateTime(date)[4];
        new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                        + "-" + DateTools.pad(dayOfMonth) + " " + DateTools.pad(hour)
                                        + ":" + DateTools.pad(minute));
                            }
                        }, mHour, mMinute, true).show();
                    }
                }, mYear, mMonth - 1, mDay).show();
    }

    /**
     * 生日选择器，默认最大可以选择到当前日期
     */
    public static DatePickerDialog setBirthdayDatePickerDialog(final Activity activity, final TextView text, Date date) {
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                + "-" + DateTools.pad(dayOfMonth));
                    }
                }, mYear, mMonth - 1, mDay);
        // setButton replaces the positive button's listener, so this one forwards the click to
        // DatePickerDialog.onClick, which is what passes the picked date to the OnDateSetListener
        // above; without the forward, 确定 would close the dialog without setting the text.
        dialog.setButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialog.onClick(arg0, arg1);
            }
        });
        // The negative 取消 empties the TextView rather than leaving the earlier value in place.
        dialog.setButton2("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                text.setText("");
            }
        });
        // A birthday can be no later than the moment the dialog is built.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * min and max are applied only on API 11 and up, where setMinDate and setMaxDate exist; older
     * devices get no bounds.
     */
    public static DatePickerDialog setMinTimeDatePickerDialog(Activity activity, final TextView text, Date date, long max, long min) {
        int mYear = DateTools.getDateTime(date)[0];
        int mMonth = DateTools.getDateTime(date)[1];
        int mDay = DateTools.getDateTime(date)[2];
        DatePickerDialog dialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        text.setText(year + "-" + (DateTools.pad(monthOfYear + 1))
                                + "-" + DateTools.pad(dayOfMonth));
                    }
                }, mYear, mMonth - 1, mDay);
        // The empty listener means 取消 only closes the dialog; the text changes only through
        // onDateSet.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog.getDatePicker().setMinDate(min);
            dialog.getDatePicker().setMaxDate(max);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Receives the string setMaxDateDialog writes to the TextView, year, month and day joined by
     * hyphens.
     */
    public interface DateCallback {
        void callback(String date);
    }
}
