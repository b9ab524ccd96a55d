/*
 * Exercises DatePickerDialogTools under Robolectric by building each dialog against a resumed
 * Activity and a TextView, setting the picker values, pressing its buttons, and then checking the
 * text written into the view, the callbacks and the picker's min and max bounds. Every button
 * press is followed by idling the main looper, so the dialog's posted handlers run before any
 * assertion. For date-then-time chains, the time dialog only appears after the date dialog's
 * positive button, so each dialog is fetched as the latest one shown.
 */
package org.alralix.tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogToolsTest {

	/**
	 * Calendar months are zero-based, so month 5 is June and this instant is 2020-06-09 08:30
	 * local time; dialogs built from it are expected to open on year 2020, month index 5, day 9.
	 */
	private final Date past = new GregorianCalendar(2020, 5, 9, 8, 30).getTime();
	private Activity activity;
	private TextView text;

	@Before
	public void setUp() {
		// setup() drives the activity through its lifecycle so dialogs can be shown on it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		text = new TextView(activity);
		// Seeding "old" lets the cancel and negative-button tests prove the view is overwritten
		// with an empty string rather than left as it was.
		text.setText("old");
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without idling, the click and dismiss handlers queued on the main looper would not have
		// run and the TextView would still hold its earlier text.
		shadowOf(getMainLooper()).idle();
	}

	private static void pick(DatePickerDialog dialog) {
		// Month index 2 is March, so a confirmed pick is expected as "2024-03-05": the month is
		// shifted by one and both month and day are padded to two digits.
		dialog.getDatePicker().updateDate(2024, 2, 5);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static void assertOpensOn(DatePickerDialog dialog, int year, int month, int day) {
		DatePicker picker = dialog.getDatePicker();
		assertEquals(Arrays.asList(year, month, day),
				Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
	}

	private static void assertNear(long expected, long actual) {
		// A tolerance of 60000 ms (one minute) absorbs the time between the dialog reading the
		// clock and the test reading it.
		assertTrue(Math.abs(expected - actual) < 60000);
	}

	@Test
	public void maxDatePickWritesPaddedDateAndCallsBack() {
		final List<String> got = new ArrayList<String>();
		DatePickerDialog dialog = DatePickerDialogTools.setMaxDateDialog(activity, text, past,
				got::add);
		assertOpensOn(dialog, 2020, 5, 9);
		assertNear(System.currentTimeMillis(), dialog.getDatePicker().getMaxDate());
		pick(dialog);
		assertEquals("2024-03-05", text.getText().toString());
		assertEquals(Arrays.asList("2024-03-05"), got);

		DatePickerDialog end = DatePickerDialogTools.setEndTimeDatePickerDialog(activity, text, past);
		assertTrue(end.isShowing());
		assertOpensOn(end, 2020, 5, 9);
		assertNear(System.currentTimeMillis(), end.getDatePicker().getMaxDate());
		// Single-digit strings gain a leading zero ("7" becomes "07"), while two-digit strings
		// pass through unchanged.
		assertEquals("07", DatePickerDialogTools.datePickerStringUtil("7"));
		assertEquals("12", DatePickerDialogTools.datePickerStringUtil("12"));
	}

	@Test
	public void birthdayConfirmWritesAndCancelEmpties() {
		DatePickerDialog dialog = DatePickerDialogTools.setBirthdayDatePickerDialog(activity, text, past);
		// Checks that the positive button carries the expected label rather than the platform
		// default.
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertNear(System.currentTimeMillis(), dialog.getDatePicker().getMaxDate());
		pick(dialog);
		assertEquals("2024-03-05", text.getText().toString());

		dialog = DatePickerDialogTools.setBirthdayDatePickerDialog(activity, text, past);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", text.getText().toString());
	}

	@Test
	public void boundedPickersKeepTheirLowestDate() {
		Date future = new GregorianCalendar(2100, 0, 2).getTime();
		DatePickerDialog dialog = DatePickerDialogTools.setFutureDateDialog(activity, text, future, past);
		// With an explicit lower bound, the minimum equals past exactly; the overload without one
		// is expected to use the current time instead.
		assertEquals(past.getTime(), dialog.getDatePicker().getMinDate());
		assertOpensOn(dialog, 2100, 0, 2);
		dialog.dismiss();
		dialog = DatePickerDialogTools.setFutureDateDialog(activity, text, future);
		assertNear(System.currentTimeMillis(), dialog.getDatePicker().getMinDate());
		dialog.dismiss();

		// 86400000 ms is one day, so the minimum sits one day before past.
		long min = past.getTime() - 86400000L;
		dialog = DatePickerDialogTools.setMinTimeDatePickerDialog(activity, text, past, future.getTime(), min);
		assertEquals(min, dialog.getDatePicker().getMinDate());
	}

	@Test
	public void dismissWithoutPickEmptiesAndAfterPickKeeps() {
		DatePickerDialog dialog = DatePickerDialogTools.setAnyDateDialog(activity, text, past);
		assertOpensOn(dialog, 2020, 5, 9);
		dialog.cancel();
		shadowOf(getMainLooper()).idle();
		assertEquals("", text.getText().toString());

		pick(DatePickerDialogTools.setAnyDateDialog(activity, text, past));
		assertEquals("2024-03-05", text.getText().toString());

		// Even when the dialog opens on its own minimum date, cancelling without a pick clears the
		// view.
		dialog = DatePickerDialogTools.setFutureDateDialog(activity, text, past, past);
		dialog.cancel();
		shadowOf(getMainLooper()).idle();
		assertEquals("", text.getText().toString());
	}

	@Test
	public void timePickerWritesHourMinuteAndResetEmpties() {
		TimePickerDialog dialog = DatePickerDialogTools.setTimeDialog(activity, text, past);
		dialog.updateTime(9, 5);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// 9:05 becomes "09:05", with the hour padded to two digits.
		assertEquals("09:05", text.getText().toString());

		dialog = DatePickerDialogTools.setTimeDialog(activity, text, past);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", text.getText().toString());
	}

	@Test
	public void dateThenTimePickersWriteBoth() {
		Calendar next = Calendar.getInstance();
		// A date one year ahead, computed at run time, always lies after now, so the future-only
		// picker accepts it.
		next.add(Calendar.YEAR, 1);
		String year = String.valueOf(next.get(Calendar.YEAR));
		DatePickerDialogTools.setDateTimeDialog(activity, text, past);
		// Month index 5 is written as "06", and the date and time are joined as "yyyy-MM-dd
		// HH:mm".
		assertEquals("2020-06-09 09:05", pickDateThenTime(2020, 5, 9));
		DatePickerDialogTools.setMaxCurrentDateDialog(activity, text, past);
		assertEquals("2020-06-09 09:05", pickDateThenTime(2020, 5, 9));
		DatePickerDialogTools.setFutureDateFullDialog(activity, text, next.getTime());
		assertEquals(year + "-01-02 09:05", pickDateThenTime(next.get(Calendar.YEAR), 0, 2));
	}

	private String pickDateThenTime(int year, int month, int day) {
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.getDatePicker().updateDate(year, month, day);
		click(date, DialogInterface.BUTTON_POSITIVE);
		// After the date dialog's positive click and the looper idle, the newly shown time dialog
		// is the latest dialog.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		click(time, DialogInterface.BUTTON_POSITIVE);
		return text.getText().toString();
	}
}
