/*
 * Defines the recording_rule SQLite table. It holds the full schema for a new database, the ALTER
 * TABLE steps that bring an older database to the same column set, a map from bare to
 * table-qualified column names, row URIs, and a query-string filter on recording_rule_id. The
 * constructor gives the base class the table name, an empty string and the column map, and the
 * overridden methods supply the table-specific steps. createTable and upgradeTable are
 * alternatives for one database: the first builds everything at once, and the second adds only the
 * columns an older layout lacks. A new column therefore needs a create entry, an upgrade step and
 * a COLUMN_MAP entry to keep the three in line.
 */
package com.amazon.providers.tv;

import amazon.media.tv.AmazonTvContract;
import amazon.media.tv.dvr.rule.TvRecordingRuleOptions;
import amazon.media.tv.dvr.rule.filter.TvProgramFilter;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class RecordingRulesTable extends TableSchema {
    /**
     * Name of the MANUAL enum constant. It is spliced unquoted after DEFAULT in both the create
     * and the upgrade SQL, so new and upgraded tables share one default for
     * automatic_deletion_strategy.
     */
    private static final String DEFAULT_DELETION_STRATEGY =
            TvRecordingRuleOptions.AutomaticDeletionStrategy.MANUAL.name();
    /**
     * Name of the NONE program-filter type, shared in the same way by the create statement and
     * ADD_FILTER_PROGRAM_TYPE_SQL.
     */
    private static final String DEFAULT_FILTER_PROGRAM_TYPE = TvProgramFilter.Type.NONE.name();

    /**
     * Full current layout, used only for a fresh database; its 25 columns match the 25 COLUMN_MAP
     * keys. Its defaults equal those in upgradeTable, for example filter_channel_id -1 and
     * filter_new_episodes_only 1 in both, so new and upgraded tables give omitted columns the same
     * values.
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE recording_rule ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL,"
                    + "input_id TEXT NOT NULL,"
                    + "filters TEXT NOT NULL,"
                    + "recording_rule_id TEXT NOT NULL,"
                    + "version TEXT NOT NULL,"
                    + "recording_options TEXT NOT NULL,"
                    + "recording_rule_priority INTEGER,"
                    + "recording_rule_title TEXT,"
                    + "automatic_deletion_strategy TEXT DEFAULT " + DEFAULT_DELETION_STRATEGY
                    + ",automatic_deletion_strategy_limit INTEGER DEFAULT 0,"
                    + "end_padding_time_millis INTEGER DEFAULT 0,"
                    + "filter_channel_id INTEGER DEFAULT -1,"
                    + "filter_end_time_utc_millis INTEGER DEFAULT -10000,"
                    + "filter_internal_provider_channel_id TEXT,"
                    + "filter_new_episodes_only INTEGER DEFAULT 1,"
                    + "filter_program_genre TEXT,"
                    + "filter_program_id TEXT,"
                    + "filter_program_title TEXT,"
                    + "filter_program_type TEXT DEFAULT " + DEFAULT_FILTER_PROGRAM_TYPE + ","
                    + "filter_season_id TEXT,"
                    + "filter_show_id TEXT,"
                    + "filter_start_time_utc_millis INTEGER DEFAULT -10000,"
                    + "filter_video_quality TEXT,"
                    + "start_padding_time_millis INTEGER DEFAULT 0);";

    /**
     * Kept as a constant because its default is built from DEFAULT_DELETION_STRATEGY rather than
     * written inline like the other upgrade steps.
     */
    private static final String ADD_DELETION_STRATEGY_SQL =
            "ALTER TABLE recording_rule ADD COLUMN automatic_deletion_strategy TEXT "
                    + "DEFAULT " + DEFAULT_DELETION_STRATEGY;

    private static final String ADD_FILTER_PROGRAM_TYPE_SQL =
            "ALTER TABLE recording_rule ADD COLUMN filter_program_type TEXT DEFAULT "
                    + DEFAULT_FILTER_PROGRAM_TYPE;

    /**
     * Capacity 25 equals the number of entries put below, one per created column. Each value is
     * its key prefixed with "recording_rule.".
     */
    private static final Map<String, String> COLUMN_MAP = new HashMap<>(25);

    static {
        COLUMN_MAP.put("_id", "recording_rule._id");
        COLUMN_MAP.put("package_name", "recording_rule.package_name");
        COLUMN_MAP.put("input_id", "recording_rule.input_id");
        COLUMN_MAP.put("filters", "recording_rule.filters");
        COLUMN_MAP.put("recording_rule_id", "recording_rule.recording_rule_id");
        COLUMN_MAP.put("version", "recording_rule.version");
        COLUMN_MAP.put("recording_options", "recording_rule.recording_options");
        COLUMN_MAP.put("recording_rule_priority", "recording_rule.recording_rule_priority");
        COLUMN_MAP.put("recording_rule_title", "recording_rule.recording_rule_title");
        COLUMN_MAP.put("automatic_deletion_strategy",
                "recording_rule.automatic_deletion_strategy");
        COLUMN_MAP.put("automatic_deletion_strategy_limit",
                "recording_rule.automatic_deletion_strategy_limit");
        COLUMN_MAP.put("end_padding_time_millis",
                "recording_rule.end_padding_time_millis");
        COLUMN_MAP.put("filter_channel_id", "recording_rule.filter_channel_id");
        COLUMN_MAP.put("filter_end_time_utc_millis",
                "recording_rule.filter_end_time_utc_millis");
        COLUMN_MAP.put("filter_internal_provider_channel_id",
                "recording_rule.filter_internal_provider_channel_id");
        COLUMN_MAP.put("filter_new_episodes_only",
                "recording_rule.filter_new_episodes_only");
        COLUMN_MAP.put("filter_program_genre",
                "recording_rule.filter_program_genre");
        COLUMN_MAP.put("filter_program_id", "recording_rule.filter_program_id");
        COLUMN_MAP.put("filter_program_title",
                "recording_rule.filter_program_title");
        COLUMN_MAP.put("filter_program_type",
                "recording_rule.filter_program_type");
        COLUMN_MAP.put("filter_season_id", "recording_rule.filter_season_id");
        COLUMN_MAP.put("filter_show_id", "recording_rule.filter_show_id");
        COLUMN_MAP.put("filter_start_time_utc_millis",
                "recording_rule.filter_start_time_utc_millis");
        COLUMN_MAP.put("filter_video_quality",
                "recording_rule.filter_video_quality");
        COLUMN_MAP.put("start_padding_time_millis",
                "recording_rule.start_padding_time_millis");
    }

    /**
     * Passes the table name, an empty string and the column map to the base class; nothing else is
     * set here.
     */
    RecordingRulesTable() {
        super("recording_rule", "", COLUMN_MAP);
    }

    @Override
    @NonNull
    final Uri buildUri(long rowId) {
        return AmazonTvContract.buildRecordingRuleUri(rowId);
    }

    /**
     * Runs the create statement, then the package_name index, which must come second because it
     * refers to the table. CREATE TABLE has no IF NOT EXISTS, so execSQL throws if the table is
     * already there.
     */
    @Override
    final void createTable(SQLiteDatabase db) {
        Log.i("FTP_RecordingRulesTable", "Creating recording rules table schema.");
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL("CREATE INDEX recording_rule_package_name_index ON recording_rule("
                + "package_name);");
        Log.i("FTP_RecordingRulesTable",
                "Finished creating recording rules table schema.");
    }

    /**
     * Steps are cumulative by old version. From 1, both blocks run: the title column first, then
     * 16 more. From 2 to 5, only the second block runs, so recording_rule_title must already
     * exist. From 6 or above, nothing changes and only the log may run. Each ADD COLUMN throws if
     * the column exists, so this must run once on a table at the old layout and never on one made
     * by createTable.
     */
    @Override
    final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN recording_rule_title TEXT");
        }
        // Adds the 16 columns that, with recording_rule_title and the eight columns never added
        // here, make up the 25 in CREATE_TABLE_SQL.
        if (oldVersion <= 5) {
            db.execSQL(ADD_DELETION_STRATEGY_SQL);
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "automatic_deletion_strategy_limit INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "end_padding_time_millis INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_channel_id INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_end_time_utc_millis INTEGER DEFAULT -10000");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_internal_provider_channel_id TEXT");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_new_episodes_only INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_program_genre TEXT");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_program_id TEXT");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_program_title TEXT");
            db.execSQL(ADD_FILTER_PROGRAM_TYPE_SQL);
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_season_id TEXT");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_show_id TEXT");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_start_time_utc_millis INTEGER DEFAULT -10000");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "filter_video_quality TEXT");
            db.execSQL("ALTER TABLE recording_rule ADD COLUMN "
                    + "start_padding_time_millis INTEGER DEFAULT 0");
        }
        // The guard means the message string is built only when INFO logging is enabled for this
        // tag.
        if (Log.isLoggable("FTP_RecordingRulesTable", Log.INFO)) {
            Log.i("FTP_RecordingRulesTable",
                    "Successfully upgraded recording rules table from version "
                            + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Narrows a query to one rule when the URI carries recording_rule_id. For example,
     * ...?recording_rule_id=r9 ANDs "recording_rule_id=?" onto the builder's selection with
     * argument "r9". A present but empty parameter yields "" and still filters, while an absent
     * one leaves the builder unchanged.
     */
    @Override
    final void applySelection(@NonNull Uri uri, @NonNull SelectionBuilder selectionBuilder) {
        String recordingRuleId = uri.getQueryParameter("recording_rule_id");
        if (recordingRuleId != null) {
            selectionBuilder.addSelection("recording_rule_id=?", recordingRuleId);
        }
    }
}
