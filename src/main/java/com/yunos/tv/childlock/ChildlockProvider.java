/*
 * Content provider whose one matched URI returns a MatrixCursor built afresh on each query. The
 * cursor holds LoginManager's current account and the first row SqlChildLockDao lists for it.
 * onCreate builds the authority and the UriMatcher that query and getType depend on; insert,
 * delete and update change nothing and report nothing done.
 */
package com.yunos.tv.childlock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.yunos.tv.childlock.entity.LockItem;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.childlock.utils.LoginManager;

import java.util.List;

/**
 * Read-only lock state for the payment part: content://<package>.childlock.ChildlockProvider/applock/item
 * gives the current account's applock row (columns account, islock), or no row.
 */
public class ChildlockProvider extends ContentProvider {
    private static final String TAG = "ChildlockProvider";

    private static final int APPLOCK_ITEM = 1;

    private static final String[] COLUMNS = new String[] {
            "account", "islock"
    };

    private UriMatcher mUriMatcher;

    private String mAuthority;

    @Override
    public boolean onCreate() {
        // Derived from the package name at run time: package a.b gives authority
        // a.b.childlock.ChildlockProvider.
        mAuthority = getContext().getPackageName() + ".childlock.ChildlockProvider";
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(mAuthority, "applock/item", APPLOCK_ITEM);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An unmatched URI gets null rather than an empty cursor.
        if (mUriMatcher.match(uri) != APPLOCK_ITEM) {
            Global.Logger.debug(TAG, "query: unknown uri " + uri);
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String account = LoginManager.instance().getUserName(getContext());
        // A null or empty account yields an empty cursor that still has both columns, not null.
        if (account != null && account.length() > 0) {
            List<LockItem> items = SqlChildLockDao.getAccountList(account);
            if (items != null && items.size() > 0) {
                // Only the first listed item is reported, even when the DAO returns several.
                LockItem item = items.get(0);
                // islock goes out as 1 or 0.
                cursor.addRow(new Object[] {
                        item.account, item.islock ? 1 : 0
                });
            }
        }
        Global.Logger.debug(TAG, "query: rows=" + cursor.getCount());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (mUriMatcher.match(uri) == APPLOCK_ITEM) {
            // For package a.b this is
            // vnd.android.cursor.item/vnd.a.b.childlock.ChildlockProvider.applock.
            return "vnd.android.cursor.item/vnd." + mAuthority + ".applock";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
