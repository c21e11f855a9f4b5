/*
 * Abstract content provider base whose only member is a per-thread Boolean flag.
 */
package com.mivorio.dev665279.app798772;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
