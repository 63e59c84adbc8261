/*
 * Drives the TV provider end to end through the application ContentResolver under Robolectric. It
 * checks the rows, default column values, returned URIs, notified URIs and MIME types the provider
 * produces. setUp fixes the calling package that the provider stamps into package_name. The
 * values, scheduled and rule helpers build insert rows, column reads one column from every row a
 * URI returns, and notified lists what the shadow resolver recorded. Tests that compare
 * notifications clear the shadow's list after their setup inserts, and the upgrade tests write an
 * old-schema database file before the provider first opens it.
 */
package com.amazon.providers.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Reaches FireTvProvider as other apps do: through a ContentResolver on "amazon.media.tv". */
@RunWith(RobolectricTestRunner.class)
public class FireTvProviderTest {
    /**
     * These are directory URIs; appending a row id or a query parameter narrows them. The recorded
     * path is singular, while the table checked in firstUseCreatesDatabaseAtVersion13 is
     * recorded_programs.
     */
    private static final Uri SCHEDULED = Uri.parse("content://amazon.media.tv/scheduled_recording");
    private static final Uri RULES = Uri.parse("content://amazon.media.tv/recording_rule");
    private static final Uri RECORDED = Uri.parse("content://amazon.media.tv/recorded_program");

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The provider sees this package as its caller and writes it into package_name on insert,
        // overriding any value the row carries, as scheduledRecordingsInsertAndQuery shows. The
        // client is closed by try-with-resources, but the shadow setting stays on the provider.
        try (ContentProviderClient client = resolver.acquireContentProviderClient("amazon.media.tv")) {
            shadowOf(client.getLocalContentProvider()).setCallingPackage("com.example.dvr");
        }
    }

    /**
     * pairs alternates column name and value, and every value is stored as a String through
     * String.valueOf, so values("channel_id", 1) puts "1". An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private static ContentValues scheduled(String id, String programId, long start) {
        // Fills the columns the scheduled table needs. The end time is always start plus 1000,
        // which shows up in keyed URIs: p1 with start 1000 becomes p110002000.
        ContentValues values = values("channel_id", 1, "input_id", "in", "version", "1",
                "scheduled_recording_id", id, "start_time_utc_millis", start,
                "end_time_utc_millis", start + 1000);
        // Without a program_id, insert returns a plain row-id URI instead of a keyed one.
        if (programId != null) {
            values.put("program_id", programId);
        }
        return values;
    }

    private static ContentValues rule(String id) {
        // Sets the five columns an insert is expected to need; leaving them out makes insert
        // return null, as errorPaths checks.
        return values("input_id", "in", "filters", "f", "recording_rule_id", id, "version", "1",
                "recording_options", "o");
    }

    private List<String> column(Uri uri, String column) {
        List<String> result = new ArrayList<>();
        // Projection, selection and sort order are all null, so the list follows the provider's
        // default order. getColumnIndexOrThrow throws IllegalArgumentException if the column is
        // not in the result.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return result;
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        // Kept in the order notifyChange was called, and cumulative until a test clears the
        // shadow's list.
        for (ShadowContentResolver.NotifiedUri notifiedUri : shadowOf(resolver).getNotifiedUris()) {
            uris.add(notifiedUri.uri);
        }
        return uris;
    }

    @Test
    public void firstUseCreatesDatabaseAtVersion13() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("firetv.db");
        // The file must not exist yet, so the query below is what creates the database.
        assertFalse(file.exists());
        assertEquals(0, column(RECORDED, "_id").size());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(13, db.getVersion());
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                    + " AND name IN ('scheduled_recording','recording_rule','recorded_programs')", null)) {
                assertEquals(3, cursor.getCount());
            }
        }
    }

    @Test
    public void scheduledRecordingsInsertAndQuery() {
        ContentValues keyed = scheduled("sr1", "p7", 5000);
        keyed.put("package_name", "com.other");
        // The keyed URI joins program_id, start and end: p7, 5000 and 6000 give p750006000.
        assertEquals(Uri.withAppendedPath(SCHEDULED, "p750006000"), resolver.insert(SCHEDULED, keyed));
        // With no program_id, the last segment is the row id, 2.
        assertEquals(Uri.withAppendedPath(SCHEDULED, "2"),
                resolver.insert(SCHEDULED, scheduled("sr2", null, 1000)));

        // sr2 starts at 1000 and comes before sr1 at 5000, although sr1 has row id 1, so results
        // are not in insertion order.
        assertEquals(List.of("sr2", "sr1"), column(SCHEDULED, "scheduled_recording_id"));
        // Both rows carry the caller set in setUp, including sr1, whose values asked for
        // com.other.
        assertEquals(List.of("com.example.dvr", "com.example.dvr"), column(SCHEDULED, "package_name"));
        assertEquals(List.of("sr1"), column(Uri.withAppendedPath(SCHEDULED, "1"), "scheduled_recording_id"));
        // A scheduled_recording_id query parameter filters rows as a selection would.
        assertEquals(List.of("5000"), column(SCHEDULED.buildUpon()
                .appendQueryParameter("scheduled_recording_id", "sr1").build(), "start_time_utc_millis"));
    }

    @Test
    public void recordingRulesInsertAndQueryWithDefaults() {
        assertEquals(Uri.withAppendedPath(RULES, "1"), resolver.insert(RULES, rule("r1")));
        resolver.insert(RULES, rule("r2"));
        Uri byRule = RULES.buildUpon().appendQueryParameter("recording_rule_id", "r2").build();
        assertEquals(List.of("2"), column(byRule, "_id"));
        // Columns the insert left out come back with these defaults.
        assertEquals(List.of("MANUAL"), column(byRule, "automatic_deletion_strategy"));
        assertEquals(List.of("NONE"), column(byRule, "filter_program_type"));
        assertEquals(List.of("-10000"), column(byRule, "filter_start_time_utc_millis"));
    }

    @Test
    public void recordedProgramsInsertAndQueryWithDefaults() {
        assertEquals(Uri.withAppendedPath(RECORDED, "1"), resolver.insert(RECORDED,
                values("input_id", "in", "internal_provider_channel_id", "c", "version", "1")));
        // A missing recording start time defaults to Long.MIN_VALUE, and browsable defaults to 1.
        assertEquals(List.of(String.valueOf(Long.MIN_VALUE)), column(RECORDED, "recording_start_time_utc_millis"));
        assertEquals(List.of("1"), column(RECORDED, "browsable"));
        assertEquals(List.of("com.example.dvr"), column(RECORDED, "package_name"));
    }

    @Test
    public void updateNotifiesChangedRowsOnly() {
        resolver.insert(RULES, rule("r1"));
        resolver.insert(SCHEDULED, scheduled("sr1", "p1", 1000));
        // Drops the insert notifications so that only the updates below are compared.
        shadowOf(resolver).getNotifiedUris().clear();

        Uri row = Uri.withAppendedPath(RULES, "1");
        // The selection combines with the row id; version 9 matches nothing, so 0 rows change and
        // nothing is notified.
        assertEquals(0, resolver.update(row, values("version", "2"), "version=?", new String[]{"9"}));
        assertEquals(1, resolver.update(row, values("version", "2"), "version=?", new String[]{"1"}));
        assertEquals(List.of("2"), column(RULES, "version"));

        Uri byId = SCHEDULED.buildUpon().appendQueryParameter("scheduled_recording_id", "sr1").build();
        assertEquals(1, resolver.update(byId, values("title", "t"), null, null));
        // Only the successful rule update notifies, with its row URI. The parameter-filtered
        // update notifies the filter URI with sr1 appended as a path segment and the query kept.
        assertEquals(List.of(row, byId.buildUpon().appendPath("sr1").build()), notified());
    }

    @Test
    public void deleteNotifiesKeyedScheduledRecordingUri() {
        resolver.insert(SCHEDULED, scheduled("sr1", "p1", 1000));
        resolver.insert(SCHEDULED, scheduled("sr2", "p2", 3000));
        resolver.insert(SCHEDULED, scheduled("sr3", "p3", 5000));
        resolver.insert(RULES, rule("r1"));
        shadowOf(resolver).getNotifiedUris().clear();

        // A delete that matches nothing returns 0 and adds no notification.
        assertEquals(0, resolver.delete(SCHEDULED, "scheduled_recording_id=?", new String[]{"none"}));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(SCHEDULED, "1"), null, null));
        assertEquals(2, resolver.delete(SCHEDULED, null, null));
        assertEquals(1, resolver.delete(RULES, null, null));
        // Scheduled rows notify their own keyed URI, one per deleted row, even when deleted
        // through the table URI. The rule delete notifies only the table URI.
        assertEquals(List.of(Uri.withAppendedPath(SCHEDULED, "p110002000"),
                Uri.withAppendedPath(SCHEDULED, "p230004000"),
                Uri.withAppendedPath(SCHEDULED, "p350006000"), RULES), notified());
        assertEquals(0, column(SCHEDULED, "_id").size());
    }

    @Test
    public void getTypeNamesDirectoryAndItemTypes() {
        assertEquals("vnd.amazon.cursor.dir/scheduledrecording", resolver.getType(SCHEDULED));
        assertEquals("vnd.amazon.cursor.item/recordingrule", resolver.getType(Uri.withAppendedPath(RULES, "3")));
        assertEquals("vnd.amazon.cursor.dir/recordedprogram", resolver.getType(RECORDED));
    }

    @Test
    public void bulkInsertNotifiesEachUriOnceAfterTheTransaction() {
        // Both rows share program_id and times, so they have the same key, p110002000, yet both
        // are stored.
        ContentValues[] values = {scheduled("sr1", "p1", 1000), scheduled("sr2", "p1", 1000)};
        assertEquals(2, resolver.bulkInsert(SCHEDULED, values));
        assertEquals(2, column(SCHEDULED, "_id").size());
        // The two identical URIs collapse into a single notification.
        assertEquals(List.of(Uri.withAppendedPath(SCHEDULED, "p110002000")), notified());
    }

    @Test
    public void applyBatchRunsInOneTransaction() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(RULES).withValues(rule("r1")).build());
        // An update without a selection changes every row.
        operations.add(ContentProviderOperation.newUpdate(RULES).withValues(values("version", "2")).build());
        operations.add(ContentProviderOperation.newUpdate(RULES).withValues(values("version", "3")).build());
        assertEquals(3, resolver.applyBatch("amazon.media.tv", operations).length);
        assertEquals(List.of("3"), column(RULES, "version"));
        // The insert notifies its row URI, and the two table updates share one RULES notification.
        assertEquals(List.of(Uri.withAppendedPath(RULES, "1"), RULES), notified());

        operations.clear();
        operations.add(ContentProviderOperation.newDelete(RULES).build());
        // This insert lacks required columns, so it returns null, which ContentProviderOperation
        // turns into OperationApplicationException.
        operations.add(ContentProviderOperation.newInsert(RULES).withValues(values("input_id", "in")).build());
        try {
            resolver.applyBatch("amazon.media.tv", operations);
            fail();
        } catch (OperationApplicationException expected) {
            // r1 survives, so the delete earlier in the failed batch was rolled back with it.
            assertEquals(List.of("r1"), column(RULES, "recording_rule_id"));
        }
    }

    @Test
    public void errorPaths() {
        // channel is under the provider's authority but is not one of its paths.
        Uri unknown = Uri.parse("content://amazon.media.tv/channel");
        // Each call must throw IllegalArgumentException: an unknown path, an insert on an item
        // URI, or a projection naming a column the table lacks.
        for (Runnable call : new Runnable[]{
                () -> resolver.getType(unknown),
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, rule("r1")),
                () -> resolver.insert(Uri.withAppendedPath(RULES, "1"), rule("r1")),
                () -> resolver.query(RULES, new String[]{"title"}, null, null, null)}) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // Missing required columns make insert return null rather than throw, and no failed call
        // notifies.
        assertNull(resolver.insert(RULES, values("input_id", "in")));
        assertTrue(notified().isEmpty());
    }

    /** Builds the tables a version-1 or version-3 database had; recorded_programs came at 3. */
    private void upgradeFrom(int version) {
        // Written before the provider first opens firetv.db, so that open sees the old version and
        // upgrades it to 13.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("firetv.db");
        // openOrCreateDatabase on a File needs the databases directory to exist already.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE scheduled_recording (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL, channel_id INTEGER NOT NULL,"
                    + "end_time_utc_millis INTEGER NOT NULL, episode_number TEXT, input_id TEXT NOT NULL,"
                    + "program_id TEXT, recording_options TEXT, recording_rule_id TEXT,"
                    + "scheduled_recording_id TEXT NOT NULL, season_number TEXT, show_id TEXT,"
                    + "start_time_utc_millis INTEGER NOT NULL, version TEXT NOT NULL)");
            db.execSQL("CREATE TABLE recording_rule (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL, input_id TEXT NOT NULL, filters TEXT NOT NULL,"
                    + "recording_rule_id TEXT NOT NULL, version TEXT NOT NULL,"
                    + "recording_options TEXT NOT NULL, recording_rule_priority INTEGER"
                    + (version > 1 ? ", recording_rule_title TEXT)" : ")"));
            if (version > 2) {
                db.execSQL("CREATE TABLE recorded_programs (_id INTEGER PRIMARY KEY,"
                        + "package_name TEXT NOT NULL, input_id TEXT NOT NULL,"
                        + "internal_provider_channel_id TEXT NOT NULL, program_id TEXT,"
                        + "recording_start_time_utc_millis INTEGER, recording_end_time_utc_millis INTEGER,"
                        + "rule_id TEXT, show_id TEXT, automatic_delete INTEGER,"
                        + "automatic_delete_after_utc_millis INTEGER, version TEXT NOT NULL,"
                        + "soft_removed INTEGER, watch_progress_millis INTEGER,"
                        + "closed_captioning INTEGER, release_year TEXT)");
            }
            // This row has no automatic_deletion_strategy column yet; it is checked after the
            // upgrade.
            db.execSQL("INSERT INTO recording_rule (package_name, input_id, filters, recording_rule_id,"
                    + " version, recording_options) VALUES ('old', 'in', 'f', 'r1', '1', 'o')");
            db.setVersion(version);
        }
        // Querying each URI opens the database and runs the upgrade. From version 1, querying
        // RECORDED also depends on the recorded_programs table the upgrade creates.
        for (Uri uri : new Uri[]{SCHEDULED, RULES, RECORDED}) {
            resolver.query(uri, null, null, null, null).close();
        }
        // The pre-existing rule gets MANUAL in the column the upgrade added.
        assertEquals(List.of("MANUAL"), column(RULES, "automatic_deletion_strategy"));
    }

    @Test
    public void upgradesVersion1() {
        // A version-1 database has neither recorded_programs nor recording_rule_title.
        upgradeFrom(1);
    }

    @Test
    public void upgradesVersion3() {
        upgradeFrom(3);
    }
}
