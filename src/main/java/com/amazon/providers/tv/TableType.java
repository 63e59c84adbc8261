/*
 * Maps provider URIs under the amazon.media.tv authority to table types and MIME types. Each type
 * owns two UriMatcher codes: an even one for the whole table and the next odd one for a single
 * numeric row. Both the type and the row-or-table choice are therefore recovered from the code
 * alone.
 */
package com.amazon.providers.tv;

import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

enum TableType {
    SCHEDULED_RECORDINGS_TABLE("vnd.amazon.cursor.dir/scheduledrecording", "vnd.amazon.cursor.item/scheduledrecording"),
    RECORDING_RULES_TABLE("vnd.amazon.cursor.dir/recordingrule", "vnd.amazon.cursor.item/recordingrule"),
    RECORDED_PROGRAMS_TABLE("vnd.amazon.cursor.dir/recordedprogram", "vnd.amazon.cursor.item/recordedprogram");
    
    private static final TableType[] ALL_TYPES = values();
    /**
     * Declared before the static block that fills it, so it is initialized first.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    @NonNull
    private final String dirMimeType;
    @NonNull
    private final String itemMimeType;
    
    static {
        uriMatcher.addURI("amazon.media.tv", "scheduled_recording", SCHEDULED_RECORDINGS_TABLE.getBaseId());
        uriMatcher.addURI("amazon.media.tv", "scheduled_recording/#", SCHEDULED_RECORDINGS_TABLE.getBaseId() + 1);
        uriMatcher.addURI("amazon.media.tv", "recording_rule", RECORDING_RULES_TABLE.getBaseId());
        uriMatcher.addURI("amazon.media.tv", "recording_rule/#", RECORDING_RULES_TABLE.getBaseId() + 1);
        uriMatcher.addURI("amazon.media.tv", "recorded_program", RECORDED_PROGRAMS_TABLE.getBaseId());
        uriMatcher.addURI("amazon.media.tv", "recorded_program/#", RECORDED_PROGRAMS_TABLE.getBaseId() + 1);
    }
    
    TableType(@NonNull String dirMimeType, @NonNull String itemMimeType) {
        this.dirMimeType = dirMimeType;
        this.itemMimeType = itemMimeType;
    }
    
    static int count() {
        return ALL_TYPES.length;
    }
    
    /**
     * Undoes getBaseId: code 7 gives 7 >> 1 = 3, minus 1 gives index 2, which is
     * RECORDED_PROGRAMS_TABLE. UriMatcher.NO_MATCH (-1) gives -1 >> 1 = -1, index -2, so the
     * result is null.
     */
    @Nullable
    static TableType forId(int id) {
        int index = (id >> 1) - 1;
        return index >= 0 && index < ALL_TYPES.length ? ALL_TYPES[index] : null;
    }
    
    /**
     * Throws IllegalArgumentException for an unmatched URI rather than returning null.
     */
    @Nullable
    static String getMimeType(@NonNull Uri uri) {
        int code = uriMatcher.match(uri);
        TableType type = forId(code);
        if (type == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        } else {
            return isItemId(code) ? type.itemMimeType : type.dirMimeType;
        }
    }
    
    // Match codes are (ordinal + 1) << 1; the low bit marks a single-row URI.
    private int getBaseId() {
        return (this.ordinal() + 1) << 1;
    }
    
    static int matchUri(@NonNull Uri uri) {
        return uriMatcher.match(uri);
    }
    
    /**
     * True for odd codes; NO_MATCH (-1) also counts as odd, since -1 & 1 is 1.
     */
    static boolean isItemId(int id) {
        return (id & 1) == 1;
    }
}
