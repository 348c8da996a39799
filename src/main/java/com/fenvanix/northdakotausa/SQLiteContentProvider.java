/*
 * Declares an abstract ContentProvider base whose only state is a per-thread Boolean transaction
 * flag.
 */
package com.fenvanix.northdakotausa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    @SuppressWarnings("unused")
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>(); 

}
