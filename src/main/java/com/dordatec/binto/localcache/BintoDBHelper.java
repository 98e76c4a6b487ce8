package com.dordatec.binto.localcache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the cache tables; an outdated database is dropped and created anew, since it only
 * holds data the server can send again.
 */
public class BintoDBHelper extends SQLiteOpenHelper {

	public BintoDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BintoDB.Users.CREATE_TABLE);
		db.execSQL(BintoDB.Photos.CREATE_TABLE);
		db.execSQL(BintoDB.Messages.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change, up or down, drops all three tables. onCreate then builds them as the
		// current schema, with all cached rows lost.
		db.execSQL(BintoDB.Users.DELETE_TABLE);
		db.execSQL(BintoDB.Photos.DELETE_TABLE);
		db.execSQL(BintoDB.Messages.DELETE_TABLE);
		onCreate(db);
	}
}
