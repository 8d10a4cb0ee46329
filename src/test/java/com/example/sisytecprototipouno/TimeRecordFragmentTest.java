/*
 * Tests the records tab against the stub server: the period tabs with their totals and ranges, the
 * custom-range picker, load errors, new-record and rectification requests, how pending and open
 * rows are shown, and how answers are parsed. A session is stored before every test, open builds
 * the home screen on that tab, and loaded waits for each answer. The helpers reach child dialogs
 * by tag, force the list to lay out so rows exist, and read records back from the stub to check
 * what was sent.
 */
package com.example.sisytecprototipouno;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.material.R.id;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import api.ApiException;
import api.NetworkResponse;
import app.model.TimeRecord;
import app.ui.*;
import dialog.RectificationScreen;

@RunWith(RobolectricTestRunner.class)
public class TimeRecordFragmentTest extends StubServerTest {
    /**
     * Monday of the previous week: with(MONDAY) moves to the Monday of the current
     * Monday-to-Sunday week, so on a Wednesday it goes back 2 days and then 7 more.
     */
    private static final LocalDate LAST_MONDAY = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1);
    private String token;

    @Before
    public void logInAna() throws Exception {
        // Kept so that tests can also call the stub directly as this session.
        token = logIn("ana@example.com", "secreto1");
    }

    private TimeRecordFragment open() throws Exception {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomRecords);
        idle();
        TimeRecordFragment f = (TimeRecordFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        loaded(f);
        return f;
    }

    private static void loaded(TimeRecordFragment f) throws InterruptedException {
        // The loading view is hidden once an answer has been handled, whether it succeeded or
        // failed.
        waitFor("the records answer", () -> f.loadingView.getVisibility() == GONE);
    }

    private static void tab(TimeRecordFragment f, int i) throws InterruptedException {
        f.tabLayout.getTabAt(i).select();
        loaded(f);
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void awaitToast(String message) throws InterruptedException {
        waitFor(message, () -> message.equals(toast()));
    }

    private static long utc(LocalDate day) {
        // Date-picker selections are UTC midnights in milliseconds, so the listener is given
        // values of the same form.
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** A day as the range text shows it. */
    private static String shown(LocalDate day) {
        // Uses the fragment's own format and capitalization at local midnight, so the expected
        // text follows the same locale and zone.
        return TimeRecordFragment.capitalize(TimeRecordFragment.displayDateFormat.format(
                Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())));
    }

    private static View row(TimeRecordFragment f, int i) {
        RecyclerView list = (RecyclerView) f.contentView;
        // Under Robolectric the list has no child views until it is measured and laid out, so it
        // is forced to 1080×1080; only rows that fit are available.
        int spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 1080, 1080);
        return list.getChildAt(i);
    }

    @SuppressWarnings("unchecked")
    private static <T> T tagged(Fragment host, String tag) {
        // Idles first so that pending dialog shows have been committed; returns null when no
        // fragment carries the tag.
        idle();
        return (T) host.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static MaterialDatePicker<?> rangePicker(TimeRecordFragment f) {
        // Tab 4 is the custom tab, and selecting it opens the range picker.
        f.tabLayout.getTabAt(4).select();
        return tagged(f, "rango_personalizado");
    }

    /** Sets one end of the dialog to today at hour:minute through the dialog's own pickers. */
    private static void pick(EntryRangeDialogFragment d, boolean start, int hour, int minute) {
        (start ? d.startDateText : d.endDateText).performClick();
        MaterialDatePicker<?> day = tagged(d, "date_picker");
        // Confirms without choosing a day, which keeps the picker's preselected day.
        day.requireView().findViewById(id.confirm_button).performClick();
        (start ? d.startTimeText : d.endTimeText).performClick();
        MaterialTimePicker p = tagged(d, "time_picker");
        p.setHour(hour);
        p.setMinute(minute);
        p.requireView().findViewById(id.material_timepicker_ok_button).performClick();
        // Lets the picker results reach the dialog's fields.
        idle();
    }

    /** The stub's newest record of a day. */
    private JSONObject stubRecord(LocalDate day) throws Exception {
        return call("ch.registros", new JSONObject().put("token", token).put("periodo", "personalizado")
                .put("fdi", day).put("fdf", day)).getJSONObject("data").getJSONArray("registros").getJSONObject(0);
    }

    @Test
    public void periodTabsLoadTheirRecordsAndTotals() throws Exception {
        TimeRecordFragment f = open();
        assertEquals("Total esta semana", text(f.totalLabelView));
        assertEquals(app.getString(R.string.records_empty), text(f.emptyView));
        assertEquals(GONE, f.contentView.getVisibility());

        f.tabLayout.getTabAt(1).select();
        // The request is asynchronous, so right after the tab is selected and before idling, only
        // the loader is showing.
        assertEquals(VISIBLE, f.loadingView.getVisibility());
        loaded(f);
        assertEquals(2, f.adapter.getItemCount());
        assertEquals("08:00 - 14:00", text(row(f, 0).findViewById(R.id.recordTimes)));
        assertEquals("14h 00m", text(f.totalHoursView));
        assertEquals("2", text(f.recordCountView));
        assertEquals("Total semana anterior", text(f.totalLabelView));
        // Shows the previous Monday through Sunday, 6 days later.
        assertEquals(shown(LAST_MONDAY) + "  —  " + shown(LAST_MONDAY.plusDays(6)), text(f.rangeView));
        assertEquals(VISIBLE, f.contentView.getVisibility());
    }

    @Test
    public void customTabAsksForARangeAndFallsBackWithoutOne() throws Exception {
        TimeRecordFragment f = open();
        // Dismissing the picker, and later pressing its cancel button, while no custom range
        // exists yet must both fall back to the first tab.
        rangePicker(f).requireDialog().cancel();
        idle();
        assertEquals(0, f.tabLayout.getSelectedTabPosition());
        loaded(f);
        rangePicker(f).requireView().findViewById(id.cancel_button).performClick();
        idle();
        assertEquals(0, f.tabLayout.getSelectedTabPosition());
        loaded(f);

        MaterialDatePicker<?> picker = rangePicker(f);
        // Day 10 of the previous month, which always exists.
        LocalDate day = LocalDate.now().withDayOfMonth(1).minusMonths(1).withDayOfMonth(10);
        // Calls the listener as the picker's positive button would, for a one-day range.
        new DateRangeSelectionListener(f).onPositiveButtonClick(Pair.create(utc(day), utc(day)));
        loaded(f);
        assertEquals("Total del periodo", text(f.totalLabelView));
        assertEquals(shown(day) + "  —  " + shown(day), text(f.rangeView));

        // Closes the first picker before reopening it, so that the tag lookup finds the new one.
        picker.dismiss();
        rangePicker(f).requireDialog().cancel();
        idle();
        // Once a custom range is loaded, cancelling a new picker keeps the custom tab and its
        // totals.
        assertEquals(4, f.tabLayout.getSelectedTabPosition());
        assertEquals("Total del periodo", text(f.totalLabelView));
    }

    @Test
    public void loadErrorsReplaceTheListWithTheirMessage() throws Exception {
        TimeRecordFragment f = open();
        tab(f, 1);
        LocalDate today = LocalDate.now();
        // A range that ends before it starts is refused, and its message replaces the list.
        new DateRangeSelectionListener(f).onPositiveButtonClick(Pair.create(utc(today), utc(today.minusDays(1))));
        loaded(f);
        assertEquals("Rango personalizado no válido.", text(f.emptyView));
        assertEquals(GONE, f.contentView.getVisibility());

        // Ends the session directly on the stub, so the next tab load gets the expired-session
        // message, and stopping the stub then gives the generic load error.
        call("usuario.logout.log", new JSONObject().put("token", token));
        tab(f, 2);
        assertEquals("Sesión expirada. Vuelve a iniciar sesión.", text(f.emptyView));
        stub.stop();
        tab(f, 3);
        assertEquals("No se pudieron cargar los registros.", text(f.emptyView));
    }

    @Test
    public void newRecordRequestIsSentAndReloads() throws Exception {
        TimeRecordFragment f = open();
        f.requireView().findViewById(R.id.newRecordButton).performClick();
        EntryRangeDialogFragment d = tagged(f, "form_rectificacion_alta");
        d.saveButton.performClick();
        // Saving with nothing picked is stopped before any request.
        assertEquals(app.getString(R.string.toast_new_record_no_date_time), toast());

        pick(d, true, 10, 0);
        // An end of 9:30 before a start of 10:00 gives the invalid-range toast.
        pick(d, false, 9, 30);
        d.saveButton.performClick();
        assertEquals(app.getString(R.string.toast_invalid_range), toast());

        pick(d, false, 12, 30);
        d.notesField.setText(" olvidé fichar ");
        // Surrounding spaces in the notes are trimmed before sending, as the obs check below
        // shows.
        d.saveButton.performClick();
        awaitToast(app.getString(R.string.ctr_rectify_success));
        loaded(f);
        assertEquals(1, f.records.size());

        LocalDate today = LocalDate.now();
        JSONObject r = stubRecord(today), rect = r.getJSONObject("rectificacion");
        assertEquals(1, r.getInt("val"));
        assertEquals(today + " 10:00:00", rect.getString("ent"));
        assertEquals(today + " 12:30:00", rect.getString("sal"));
        assertEquals("olvidé fichar", rect.getString("obs"));
    }

    @Test
    public void rectificationErrorsGiveTheirMessage() throws Exception {
        TimeRecordFragment f = open();
        String day = LocalDate.now().toString();
        // Calls the static save path directly: first with a record id the stub does not know, then
        // with no record and an empty start time.
        TimeRecordFragment.saveRecord(f, 999L, day, "09:00", day, "10:00", "", false);
        awaitToast("El registro no existe o no te pertenece.");
        TimeRecordFragment.saveRecord(f, null, day, "", day, "10:00", "", false);
        awaitToast("Faltan la fecha o la hora de entrada o de salida.");

        RectificationCallback callback = new RectificationCallback(f, new RectificationScreen(f));
        String other = "No se pudo registrar la solicitud. Inténtalo de nuevo.";
        String[][] cases = {{"{\"error\":\"ERCH001\"}", "Error de configuración del dispositivo."},
                {"{\"error\":\"ERT540\"}", "Sesión caducada. Vuelve a iniciar sesión."}, {"no json", other}, {null, other}};
        for (String[] c : cases) {
            // Resetting the toasts makes each check see only the toast of its own case.
            ShadowToast.reset();
            // Covers JSON bodies carrying a known error code, a body that is not JSON and no
            // response at all; the last two fall back to the generic message.
            callback.onError(new ApiException("x", null,
                    c[0] == null ? null : new NetworkResponse(400, c[0].getBytes(StandardCharsets.UTF_8))));
            assertEquals(c[1], toast());
        }
        // An answer without a top-level ok true counts as not registered, while ok true with
        // data.ok false counts as rejected.
        callback.onSuccess(new JSONObject("{'data':{'ok':true}}"));
        assertEquals("No se pudo registrar la solicitud.", toast());
        callback.onSuccess(new JSONObject("{'ok':true,'data':{'ok':false}}"));
        assertEquals("La solicitud fue rechazada.", toast());
    }

    @Test
    public void tappingAClosedRowSendsItsRectification() throws Exception {
        TimeRecordFragment f = open();
        tab(f, 1);
        long recordId = f.records.get(0).id;
        // Row 0 of the previous week is its Thursday record from 08:00 to 14:00, which the form
        // shows with days as dd/MM/yyyy.
        row(f, 0).performClick();
        EntryRangeDialogFragment d = tagged(f, "form_rectificacion_edit");
        LocalDate thursday = LAST_MONDAY.plusDays(3);
        String shownDay = thursday.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals(shownDay + " 08:00", text(d.startDateText) + " " + text(d.startTimeText));
        assertEquals(shownDay + " 14:00", text(d.endDateText) + " " + text(d.endTimeText));

        // Saving it unchanged still sends a rectification, after which the reloaded row has state
        // 1 and the stub holds the request on that same record id.
        d.saveButton.performClick();
        awaitToast(app.getString(R.string.ctr_rectify_success));
        loaded(f);
        assertEquals(1, f.records.get(0).state);
        JSONObject r = stubRecord(thursday);
        assertEquals(recordId, r.getLong("id"));
        assertEquals(1, r.getInt("val"));
        assertEquals(thursday + " 14:00:00", r.getJSONObject("rectificacion").getString("sal"));
    }

    @Test
    public void datePickerOpensOnTheStoredLocalDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // 00:30 local time in a zone ahead of UTC falls on the previous UTC day, so the picker
        // must confirm the stored local day and not the UTC one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            TimeRecordFragment f = open();
            EntryRangeDialogFragment d = new EntryRangeDialogFragment();
            Date start = Date.from(LocalDateTime.of(2025, 3, 3, 0, 30).atZone(ZoneId.of("Europe/Madrid")).toInstant());
            // Ends one hour later: 3,600,000 ms.
            d.entry = new TimeRecord(7, start, new Date(start.getTime() + 3_600_000), null, null, 0, null);
            d.show(f.getChildFragmentManager(), "form_rectificacion_edit");
            idle();
            d.startDateText.performClick();
            MaterialDatePicker<?> day = tagged(d, "date_picker");
            day.requireView().findViewById(id.confirm_button).performClick();
            assertEquals("03/03/2025 00:30", text(d.startDateText) + " " + text(d.startTimeText));
        } finally {
            // Restored in finally so that the zone change cannot leak into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pendingRowsAreReadOnlyAndOpenRowsLocked() throws Exception {
        LocalDate tuesday = LAST_MONDAY.plusDays(1);
        // Sends a pending rectification for Tuesday's record with eliminar 1, then calls
        // ch.entrada, so the current week gains a row that tapping reports as locked.
        call("ch.rectificacion", new JSONObject().put("token", token)
                .put("idr", stubRecord(tuesday).getLong("id")).put("fd_ent", tuesday)
                .put("h_ent", "10:00").put("fd_sal", tuesday).put("h_sal", "16:15").put("obs", "médico").put("eliminar", 1));
        call("ch.entrada", new JSONObject().put("token", token));
        TimeRecordFragment f = open();
        row(f, 0).performClick();
        assertNull(tagged(f, "form_rectificacion_edit"));
        assertEquals(app.getString(R.string.toast_record_locked), toast());

        tab(f, 1);
        row(f, 1).performClick();
        // Row 1 of the previous week is the pending one: it opens read-only with the save button
        // hidden, a close label, the requested times and notes, the box checked, and time pickers
        // that no longer open.
        EntryRangeDialogFragment d = tagged(f, "form_rectificacion_edit");
        assertEquals(app.getString(R.string.entry_range_title_pending), text(d.titleText));
        assertEquals(GONE, d.saveButton.getVisibility());
        assertEquals(app.getString(R.string.close), text(d.cancelButton));
        assertEquals("10:00 - 16:15", text(d.startTimeText) + " - " + text(d.endTimeText));
        assertEquals("médico", text(d.notesField));
        assertTrue(d.optionCheckBox.isChecked());
        d.startTimeText.performClick();
        assertNull(tagged(d, "time_picker"));
    }

    @Test
    public void answersAreParsedByTheirRules() throws Exception {
        TimeRecordFragment f = open();
        // Records 3 (no ent) and 4 (an ent in another format) are dropped, which leaves 1, 2, 5
        // and 6; record 1 with val 0 keeps no rectification, while record 5 with val 1 keeps its
        // delete flag.
        String rows = "[{'id':1,'ent':'2025-03-03 09:00:00','val':0,'rectificacion':{'eliminar':1}},"
                + "{'id':2,'ent':'2025-03-03 13:00:00'},{'id':3},{'id':4,'ent':'3/3/25 9:00'},"
                + "{'id':5,'ent':'2025-03-05 09:00:00','val':1,'rectificacion':{'eliminar':1}},"
                + "{'id':6,'ent':'2025-03-06 09:00:00','val':2,'rectificacion':{}}]";
        new TimeRecordsCallback(f).onSuccess(new JSONObject("{'ok':true,'data':{'registros':" + rows
                + ",'total_horas':7.76,'periodo':'otro'}}"));
        StringBuilder ids = new StringBuilder();
        for (TimeRecord r : f.records) ids.append(r.id);
        assertEquals("1256", ids.toString());
        assertNull(f.records.get(0).rectification);
        assertTrue(f.records.get(2).rectification.delete);
        assertEquals("2", text(f.recordCountView));
        // 7.76 h is 7 h plus 0.76 × 60 = 45.6 min, shown as 45m, so the minutes are cut and not
        // rounded; the unknown periodo gives the plain "Total" label.
        assertEquals("7h 45m", text(f.totalHoursView));
        assertEquals("Total", text(f.totalLabelView));
        assertEquals(VISIBLE, f.contentView.getVisibility());

        // Without a top-level ok true the answer counts as refused, and the list gives way to the
        // message.
        new TimeRecordsCallback(f).onSuccess(new JSONObject("{'data':{'registros':" + rows + "}}"));
        assertEquals("La API rechazó la consulta.", text(f.emptyView));
        assertEquals(GONE, f.contentView.getVisibility());
    }
}
