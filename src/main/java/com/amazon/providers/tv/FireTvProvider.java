/*
 * Serves scheduled recordings, recording rules and recorded programs through a content provider
 * backed by FireTvDbHelper. Each call maps the URI to a match code with TableType, finds that
 * type's TableSchema, and builds its WHERE clause through buildQuery before touching the database.
 * Change notifications go through notifyUriChanged, which either sends them at once or, inside
 * applyBatch and bulkInsert, adds them to a per-thread set that is flushed after the single
 * transaction ends. Deletes and updates of scheduled recordings notify URIs derived from row data
 * or query parameters rather than the request URI.
 */
package com.amazon.providers.tv;

import amazon.media.tv.AmazonTvContract;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FireTvProvider extends ContentProvider {
    
    private static final String TAG = "FTP_FireTvProvider";
    /**
     * Non-null only on a thread running applyBatch or bulkInsert, from before its transaction
     * starts until it ends; being a HashSet, a URI changed many times in one batch is notified
     * once.
     */
    private static final ThreadLocal<Set<Uri>> pendingUris = new ThreadLocal<Set<Uri>>();
    /**
     * The columns delete reads from scheduled recordings to build one notification URI per row.
     */
    @NonNull
    private static final String[] NOTIFICATION_KEY_COLUMNS = new String[]{"program_id", "start_time_utc_millis", "end_time_utc_millis"};
    /**
     * Set in onCreate; it stays null if the context was null, and every data method then throws
     * IllegalStateException.
     */
    @Nullable
    private FireTvDbHelper dbHelper = null;
    
    /**
     * Starts from the caller's selection and arguments, adds an _id condition taken from the last
     * path segment for single-row match codes, then lets the table set the table name and any
     * conditions of its own. For example, a URI ending in scheduled_recording/42 matches an odd
     * code, so _id=? is added with the argument "42".
     */
    private static SelectionBuilder buildQuery(@NonNull Uri uri, String selection, String[] selectionArgs, int code, @NonNull TableSchema table) {
        SelectionBuilder builder = new SelectionBuilder(selection, selectionArgs);
        if (TableType.isItemId(code)) {
            String rowId = uri.getLastPathSegment();
            builder.addSelection("_id=?", rowId);
        }
        table.prepareQuery(uri, builder);
        return builder;
    }
    
    private static Set<Uri> getPendingUris() {
        return pendingUris.get();
    }
    
    private void notifyUriChanged(Uri uri) {
        if (uri == null) {
            Log.e(TAG, "Not notifying change because given Uri is null.");
        } else {
            // Inside a batch, changes are collected and notified once the transaction ends.
            Set<Uri> uris = getPendingUris();
            if (uris != null) {
                uris.add(uri);
            } else {
                this.getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }
    
    /**
     * Runs every operation inside one transaction; the base class applies each operation by
     * calling this provider's insert, update or delete on the same thread, so their writes join
     * the transaction and their notifications land in the pending set. If any operation throws,
     * the transaction ends without being marked successful, so the batch's writes roll back and
     * the exception propagates.
     */
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        Context context = this.getContext();
        if (context != null && this.dbHelper != null) {
            ContentProviderResult[] results = new ContentProviderResult[0];
            pendingUris.set(new HashSet<Uri>());
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();
            
            try {
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                Set<Uri> uris = getPendingUris();
                // Cleared before notifying so this thread stops collecting once the batch is over.
                // The loop sits in finally, so URIs collected before a throwing operation are
                // still notified even though their writes were rolled back.
                pendingUris.set(null);
                
                for (Uri uri : uris) {
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
            
            return results;
        } else {
            throw new IllegalStateException("applyBatch:null context or db");
        }
    }
    
    /**
     * Follows the same pattern as applyBatch: the base class inserts each ContentValues through
     * this provider's insert, all inside one transaction, and notifications go out once per
     * distinct URI after it ends.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        Context context = this.getContext();
        if (context != null && this.dbHelper != null) {
            int count = 0;
            pendingUris.set(new HashSet<Uri>());
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();
            
            try {
                count = super.bulkInsert(uri, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                Set<Uri> uris = getPendingUris();
                pendingUris.set(null);
                
                for (Uri pendingUri : uris) {
                    context.getContentResolver().notifyChange(pendingUri, null);
                }
            }
            
            return count;
        } else {
            throw new IllegalStateException("bulkInsert:null context or db:" + uri);
        }
    }
    
    /**
     * For scheduled recording URIs, first queries the matching rows to collect notification keys,
     * then deletes with the same selection. Returns the number of deleted rows, or 0 without
     * deleting anything when the pre-read cursor is null or reading it throws
     * IllegalArgumentException.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Deleting rows in FireTvProvider");
        }
        
        Context context = this.getContext();
        if (context != null) {
            if (this.dbHelper != null) {
                int code = TableType.matchUri(uri);
                TableType type = TableType.forId(code);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown URI:" + uri);
                } else {
                    TableSchema table = this.dbHelper.getTable(type);
                    if (table == null) {
                        throw new IllegalArgumentException("Cannot delete URI:" + uri);
                    } else {
                        // A substring test on the path, so any URI whose path contains
                        // scheduled_recording, with or without a row id, takes this branch.
                        boolean isScheduledRecording = uri.getPath().contains("scheduled_recording");
                        ArrayList<Uri> keyedUris = new ArrayList<Uri>();
                        
                        // The recordings' programs and times must be read before the delete,
                        // because the rows are gone afterwards and these values form the
                        // notification URIs.
                        if (isScheduledRecording) {
                            try {
                                // Goes through this provider's own query, so the same URI,
                                // selection and arguments select the rows the delete below
                                // targets; try-with-resources closes the cursor before the delete
                                // runs.
                                try (Cursor cursor = this.query(uri, NOTIFICATION_KEY_COLUMNS, selection, selectionArgs, null)) {
                                    if (cursor == null) {
                                        Log.e(TAG, "delete: cursor is null." + "Unable to get scheduled recordings; uri=" + uri);
                                        return 0;
                                    }
                                    
                                    int startTimeColumn = cursor.getColumnIndex("start_time_utc_millis");
                                    int endTimeColumn = cursor.getColumnIndex("end_time_utc_millis");
                                    int programIdColumn = cursor.getColumnIndex("program_id");
                                    
                                    // Each row with a program id gives one keyed URI.
                                    while (cursor.moveToNext()) {
                                        long startTime = cursor.getLong(startTimeColumn);
                                        long endTime = cursor.getLong(endTimeColumn);
                                        String programId = cursor.getString(programIdColumn);
                                        if (!TextUtils.isEmpty(programId)) {
                                            String path = UriHelper.concatenate(programId, String.valueOf(startTime), String.valueOf(endTime));
                                            keyedUris.add(UriHelper.buildPathUri(AmazonTvContract.ScheduledRecording.CONTENT_URI, path));
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException illegalArgumentException) {
                                Log.e(TAG, "An error occurred while reading data from scheduled recordings; uri=" + uri, illegalArgumentException);
                                return 0;
                            }
                        }
                        
                        SelectionBuilder builder = buildQuery(uri, selection, selectionArgs, code, table);
                        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                        // db.delete returns the number of removed rows; when it is 0, nothing is
                        // notified.
                        int count = db.delete(builder.tableName, builder.selection, builder.selectionArgs);
                        if (count > 0) {
                            // Observers of scheduled recordings receive, for each deleted row, a
                            // URI whose path is built from the program id and both times, not the
                            // request URI. For example, program "p1" from 1000 to 2000 gives a
                            // path built from "p1", "1000" and "2000".
                            if (isScheduledRecording && !keyedUris.isEmpty()) {
                                for (Uri keyedUri : keyedUris) {
                                    this.notifyUriChanged(keyedUri);
                                }
                            } else {
                                // Reached for the other tables, or for scheduled recordings when
                                // no row yielded a key (no rows were read, or every program id was
                                // empty); the request URI is then notified instead.
                                if (isScheduledRecording) {
                                    Log.e(TAG, "ScheduledRecording uri path not created. programId is null");
                                }
                                
                                this.notifyUriChanged(uri);
                            }
                            if (Log.isLoggable(TAG, Log.INFO)) {
                                Log.i(TAG, "Successfully deleted URI :" + uri);
                            }
                        }
                        
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Finished deleting rows in FireTvProvider. Count:" + count);
                        }
                        
                        return count;
                    }
                }
            } else {
                throw new IllegalStateException("delete:null context or db:" + uri);
            }
        } else {
            throw new IllegalStateException("delete:null context or db:" + uri);
        }
    }
    
    /**
     * Returns the item MIME type for single-row URIs and the directory type otherwise; an
     * unmatched URI makes TableType throw IllegalArgumentException.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return TableType.getMimeType(uri);
    }
    
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Inserting URI: " + uri);
        }
        
        Context context = this.getContext();
        if (context != null && this.dbHelper != null) {
            int code = TableType.matchUri(uri);
            // Row URIs have odd match codes and are refused, because the new row's id comes from
            // the database.
            if (!TableType.isItemId(code)) {
                TableType type = TableType.forId(code);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown table URI:" + uri);
                } else {
                    TableSchema table = this.dbHelper.getTable(type);
                    if (table == null) {
                        throw new IllegalArgumentException("Cannot insert URI:" + uri);
                    } else {
                        // The calling package is stored as package_name, replacing any value the
                        // caller supplied; the result is the table's URI for the new row id, or
                        // null when SQLite reports failure.
                        Uri insertUri = table.insertRow(this.getCallingPackage(), this.dbHelper.getWritableDatabase(), values);
                        if (insertUri != null) {
                            // Notifies the new row's URI, not the table URI the caller passed.
                            this.notifyUriChanged(insertUri);
                            if (Log.isLoggable(TAG, Log.INFO)) {
                                Log.i(TAG, "Successfully inserted requested URI. Result URI: " + insertUri);
                            }
                        } else {
                            Log.e(TAG, "Failed to insert requested URI: " + uri);
                        }
                        
                        return insertUri;
                    }
                }
            } else {
                throw new IllegalArgumentException("Cannot insert into row URI:" + uri);
            }
        } else {
            throw new IllegalStateException("insert:null context or db:" + uri);
        }
    }
    
    @Override
    public boolean onCreate() {
        Log.i(TAG, "Creating FireTvProvider");
        Context context = this.getContext();
        if (context != null) {
            // Only constructs the helper; the database file is opened or created on the first
            // getReadableDatabase or getWritableDatabase call.
            this.dbHelper = new FireTvDbHelper(context);
            Log.i(TAG, "Finished creating FireTvProvider");
            return true;
        } else {
            Log.e(TAG, "ERROR creating FireTvProvider, null context");
            return false;
        }
    }
    
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Querying FireTvProvider with uri=" + uri);
        }
        
        Context context = this.getContext();
        if (context != null) {
            if (this.dbHelper != null) {
                int code = TableType.matchUri(uri);
                TableType type = TableType.forId(code);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown URI:" + uri);
                } else {
                    TableSchema table = this.dbHelper.getTable(type);
                    if (table == null) {
                        throw new IllegalArgumentException("Cannot query URI:" + uri);
                    } else {
                        SelectionBuilder builder = buildQuery(uri, selection, selectionArgs, code, table);
                        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                        queryBuilder.setTables(builder.tableName);
                        // With a projection map set, each requested column is rewritten to its
                        // mapped name, for example _id becomes recorded_programs._id for recorded
                        // programs, and a column missing from the map makes SQLiteQueryBuilder
                        // throw IllegalArgumentException.
                        queryBuilder.setProjectionMap(table.projectionMap);
                        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
                        // A null or empty sortOrder falls back to the table's default; for
                        // recorded programs that default is empty, so no ORDER BY clause is added.
                        String order = TextUtils.isEmpty(sortOrder) ? table.defaultOrder : sortOrder;
                        Cursor cursor = queryBuilder.query(db, projection, builder.selection, builder.selectionArgs, null, null, order);
                        // Ties the cursor to the request URI, so a later notifyChange on that URI
                        // marks it for reload.
                        cursor.setNotificationUri(context.getContentResolver(), uri);
                        Log.i(TAG, "Finished querying FireTvProvider");
                        return cursor;
                    }
                }
            } else {
                throw new IllegalStateException("query:null context or db:" + uri);
            }
        } else {
            throw new IllegalStateException("query:null context or db:" + uri);
        }
    }
    
    /**
     * Applies values to the rows buildQuery selects and returns the changed-row count; a
     * notification is sent only when that count is positive.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Updating rows in FireTvProvider");
        }
        
        Context context = this.getContext();
        if (context != null) {
            if (this.dbHelper != null) {
                int code = TableType.matchUri(uri);
                TableType type = TableType.forId(code);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown URI:" + uri);
                } else {
                    TableSchema table = this.dbHelper.getTable(type);
                    if (table == null) {
                        throw new IllegalArgumentException("Cannot update URI:" + uri);
                    } else {
                        SelectionBuilder builder = buildQuery(uri, selection, selectionArgs, code, table);
                        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                        int count = db.update(builder.tableName, values, builder.selection, builder.selectionArgs);
                        if (count > 0) {
                            Uri notificationUri = uri;
                            // For scheduled recordings, the notified URI is built by
                            // UriHelper.buildPathUri from the request URI and the
                            // scheduled_recording_id query parameter, so observers keyed by that
                            // id hear of the change.
                            if (uri.getPath().contains("scheduled_recording")) {
                                String id = uri.getQueryParameter("scheduled_recording_id");
                                notificationUri = UriHelper.buildPathUri(uri, id);
                            }
                            
                            this.notifyUriChanged(notificationUri);
                        }
                        
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Finished updating rows in FireTvProvider:" + count);
                        }
                        
                        return count;
                    }
                }
            } else {
                throw new IllegalStateException("update:null context or db:" + uri);
            }
        } else {
            throw new IllegalStateException("update:null context or db:" + uri);
        }
    }
}
