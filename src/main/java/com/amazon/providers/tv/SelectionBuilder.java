/*
 * Holds a WHERE clause with its bound arguments and lets callers AND further conditions onto it.
 */
package com.amazon.providers.tv;

import android.database.DatabaseUtils;
import android.support.annotation.Nullable;

final class SelectionBuilder {
    @Nullable
    String tableName = null;
    @Nullable
    String selection = null;
    @Nullable
    String[] selectionArgs = null;

    SelectionBuilder(@Nullable String selection,
            @Nullable String... selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    /**
     * Example: "channel_id=?" with ["5"], after adding "show_id=?" with "s2", becomes
     * "(channel_id=?) AND (show_id=?)" with ["5","s2"]. An empty side is dropped.
     */
    final void addSelection(@Nullable String additionalSelection,
            @Nullable String... additionalSelectionArgs) {
        this.selection = DatabaseUtils.concatenateWhere(this.selection,
                additionalSelection);
        this.selectionArgs = DatabaseUtils.appendSelectionArgs(
                this.selectionArgs, additionalSelectionArgs);
    }
}
