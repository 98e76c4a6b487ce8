/*
 * Keeps a local SQLite copy of group users, chat messages and photos, building every statement
 * from the names in BintoDB. Each save method first counts the rows that carry the incoming id,
 * then inserts or updates, so each id keeps a single row even though the schema does not enforce
 * it. The single-object getters and list readers open a database through the shared helper and
 * close it before returning. The three cursor getters instead return a live query and leave
 * closing to the caller. No method deletes a user except clearCache; removal clears the in-group
 * flag, and the user readers filter on that flag.
 */
package com.dordatec.binto.localcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.objects.BintoUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class BintoCacheRepository {

    private static final String TAG = "BintoCacheRepository";
    /**
     * One helper serves every method. Each method asks it for a database and closes that database
     * before returning, except the cursor getters.
     */
    private BintoDBHelper dbHelper;

    public BintoCacheRepository(Context context) {
        this.dbHelper = new BintoDBHelper(context, BintoDB.DATABASE_NAME, null, BintoDB.DATABASE_VERSION);
    }

    /**
     * Empties all three tables but keeps their schema, because rows are deleted and the tables are
     * not dropped.
     */
    public void clearCache() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + BintoDB.Users.TABLE_NAME);
        db.execSQL("DELETE FROM " + BintoDB.Photos.TABLE_NAME);
        db.execSQL("DELETE FROM " + BintoDB.Messages.TABLE_NAME);
        db.close();
    }

    public void saveUser(BintoUser user) {
        boolean userExists = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // check if user exist
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + BintoDB.Users.TABLE_NAME + " WHERE " +
                        BintoDB.Users.COLUMNS.ID.NAME + "=" + user.getId(),
                null);

        // COUNT(*) yields one row even when nothing matches, so the count alone decides: 0 leads
        // to an insert, and 1 or more leads to an update.
        if (cursor.moveToFirst()) {
            userExists = cursor.getInt(0) > 0;
        }
        cursor.close();

        // insert or update user
        ContentValues values = new ContentValues();
        // The users table puts no unique constraint on userid, so the existence check above is
        // what keeps one row per user.
        values.put(BintoDB.Users.COLUMNS.ID.NAME, user.getId());
        values.put(BintoDB.Users.COLUMNS.POSITION.NAME, user.getPosition());
        values.put(BintoDB.Users.COLUMNS.DISPLAY_NAME.NAME, user.getDisplayName());
        values.put(BintoDB.Users.COLUMNS.PROFILE_IMAGE_URL.NAME, user.getProfileImageUrl());
        values.put(BintoDB.Users.COLUMNS.PROFILE_IMAGE_THUMBNAIL_URL.NAME, user.getProfileImageThumbnailUrl());
        values.put(BintoDB.Users.COLUMNS.LOCATION_LAT.NAME, user.getLocationLat());
        values.put(BintoDB.Users.COLUMNS.LOCATION_LONG.NAME, user.getLocationLong());
        // LOCATION_TIME is not set here. An update therefore keeps the stored location time, and
        // an insert leaves it empty.
        values.put(BintoDB.Users.COLUMNS.IS_IN_GROUP.NAME, user.getIsInGroup());

        if (!userExists) {
            long newId = db.insert(BintoDB.Users.TABLE_NAME, null, values);
            Log.d(TAG, "New user created. Id=" + newId);
        } else {
            String whereClause = BintoDB.Users.COLUMNS.ID.NAME + "=" + user.getId();
            // Every row with this userid receives the new values. The returned count of changed
            // rows is logged only as success or failure.
            long changedColumes = db.update(BintoDB.Users.TABLE_NAME, values, whereClause, null);
            Log.d(TAG, "User updated. Success=" + (changedColumes > 0));
        }

        db.close();
    }

    /**
     * Writes only the three location columns of an existing user. If no row has userId, nothing is
     * inserted and the log shows Success=false; null arguments store NULL.
     */
    public void updateUserLocation(int userId, Double latitude, Double longtitude, Long locationTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BintoDB.Users.COLUMNS.LOCATION_LAT.NAME, latitude);
        values.put(BintoDB.Users.COLUMNS.LOCATION_LONG.NAME, longtitude);
        values.put(BintoDB.Users.COLUMNS.LOCATION_TIME.NAME, locationTime);

        String where = BintoDB.Users.COLUMNS.ID.NAME + "=" + userId;
        long changedColumes = db.update(BintoDB.Users.TABLE_NAME, values, where, null);
        Log.d(TAG, "User location updated. Success=" + (changedColumes > 0));

        db.close();
    }

    /**
     * Marks the user as out of the group instead of deleting the row. getUser still finds the row,
     * while getUsersCursor and getUsersWithLocation skip it. Returns true when at least one row
     * matched userId.
     */
    public boolean removeUser(int userId){
        String where = BintoDB.Users.COLUMNS.ID.NAME + "=" + userId;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BintoDB.Users.COLUMNS.IS_IN_GROUP.NAME, 0);
        int rowsUpdated = db.update(BintoDB.Users.TABLE_NAME, values, where, null);
        db.close();
        return rowsUpdated > 0;
    }

    /**
     * Returns a live cursor over in-group users ordered by position. The database stays open for
     * the cursor, so the caller must close the cursor when done.
     */
    public Cursor getUsersCursor() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String where = BintoDB.Users.COLUMNS.IS_IN_GROUP.NAME + "=1";
        return db.query(BintoDB.Users.TABLE_NAME,
                null, where, null, null, null, BintoDB.Users.COLUMNS.POSITION.NAME);
    }

    public List<BintoUser> getUsersWithLocation() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String where = BintoDB.Users.COLUMNS.IS_IN_GROUP.NAME + "=1";
        Cursor cursor = db.query(
                BintoDB.Users.TABLE_NAME, null, where, null, null, null, BintoDB.Users.COLUMNS.POSITION.NAME);

        List<BintoUser> users = new ArrayList<BintoUser>();
        // Reads each in-group user in position order and keeps only those with both coordinates
        // set. For example, a user with latitude 52.1 and a null longitude is skipped.
        while (cursor.moveToNext()) {
            BintoUser user = new BintoUser(cursor);
            if (user.getLocationLat() != null && user.getLocationLong() != null) {
                users.add(user);
            }
        }

        cursor.close();
        db.close();

        return users;
    }

   public void saveMessage(BintoMessage message) {
       boolean messageExists = false;
       SQLiteDatabase db = dbHelper.getWritableDatabase();

       // check if message exist
       Cursor cursor = db.rawQuery(
               "SELECT COUNT(*) FROM " + BintoDB.Messages.TABLE_NAME + " WHERE " +
                       BintoDB.Messages.COLUMNS.ID.NAME + "=" + message.getId(),
               null);

       if (cursor.moveToFirst()) {
           messageExists = cursor.getInt(0) > 0;
       }
       cursor.close();

       // insert or update message
       ContentValues values = new ContentValues();
       values.put(BintoDB.Messages.COLUMNS.ID.NAME, message.getId());
       values.put(BintoDB.Messages.COLUMNS.USER_ID.NAME, message.getUserId());
       values.put(BintoDB.Messages.COLUMNS.TEXT.NAME, message.getText());
       // The time is stored as milliseconds since the epoch. If getTime() returns null, this line
       // throws before anything is written.
       values.put(BintoDB.Messages.COLUMNS.DATETIME.NAME, message.getTime().getTime());


       if (!messageExists) {
           long newId = db.insert(BintoDB.Messages.TABLE_NAME, null, values);
           Log.d(TAG, "New message created. Id=" + newId);
           db.close();
       } else {
           String whereClause = BintoDB.Messages.COLUMNS.ID.NAME + "=" + message.getId();
           long changedColumes = db.update(BintoDB.Messages.TABLE_NAME, values, whereClause, null);
           Log.d(TAG, "Message updated. Success=" + (changedColumes > 0));
           db.close();
       }
   }

    /**
     * Adds a chat line tied to no user: messageid is -1 and userid stays NULL. There is no
     * existence check, so each call inserts another row. A null date becomes the current time
     * minus one month, which sorts the line before any message from the last month in
     * getMessagesCursor.
     */
    public void systemChatMessage(Date when, String messageText) {

        if (when == null) {
            Calendar cal = new GregorianCalendar();
            cal.add(Calendar.MONTH, -1);
            when = cal.getTime();
        }

        ContentValues values = new ContentValues();
        values.put(BintoDB.Messages.COLUMNS.ID.NAME, -1);
        values.put(BintoDB.Messages.COLUMNS.TEXT.NAME, messageText);
        values.put(BintoDB.Messages.COLUMNS.DATETIME.NAME, when.getTime());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newId = db.insert(BintoDB.Messages.TABLE_NAME, null, values);
        Log.d(TAG, "New system message created. Id=" + newId);
        db.close();
    }


   public void savePhoto(BintoPhoto photo) {
       boolean photoExists = false;
       SQLiteDatabase db = dbHelper.getWritableDatabase();

       // check if photo exist
       Cursor cursor = db.rawQuery(
               "SELECT COUNT(*) FROM " + BintoDB.Photos.TABLE_NAME + " WHERE " +
                       BintoDB.Photos.COLUMNS.ID.NAME + "=" + photo.getId(),
               null);

       if (cursor.moveToFirst()) {
           photoExists = cursor.getInt(0) > 0;
       }
       cursor.close();

       // insert or update photo
       ContentValues values = new ContentValues();
       values.put(BintoDB.Photos.COLUMNS.ID.NAME, photo.getId());
       values.put(BintoDB.Photos.COLUMNS.USER_ID.NAME, photo.getUserId());
       values.put(BintoDB.Photos.COLUMNS.URL.NAME, photo.getUrl());
       values.put(BintoDB.Photos.COLUMNS.THUMBNAIL_URL.NAME, photo.getThumbnailUrl());
       // Stored as epoch milliseconds, the same as message times. A null getTime() throws here.
       values.put(BintoDB.Photos.COLUMNS.DATETIME.NAME, photo.getTime().getTime());


       if (!photoExists) {
           long newId = db.insert(BintoDB.Photos.TABLE_NAME, null, values);
           Log.d(TAG, "New photo created. Id=" + newId);
           db.close();
       } else {
           String whereClause = BintoDB.Photos.COLUMNS.ID.NAME + "=" + photo.getId();
           long changedColumes = db.update(BintoDB.Photos.TABLE_NAME, values, whereClause, null);
           Log.d(TAG, "Photo updated. Success=" + (changedColumes > 0));
           db.close();
       }
   }

   /**
    * Looks the user up by id regardless of the in-group flag. Returns the first matching row, or
    * null when none matches.
    */
   public BintoUser getUser(int userId) {
       BintoUser user = null;
       SQLiteDatabase db = dbHelper.getReadableDatabase();

       String where = BintoDB.Users.COLUMNS.ID.NAME + "=" + userId;

       Cursor cursor = db.query(BintoDB.Users.TABLE_NAME, null, where, null, null, null, null);

       if (cursor.moveToNext()) {
           user = new BintoUser(cursor);
       }
       cursor.close();
       db.close();

       return user;
   }

   /**
    * Returns the first row with this photoid, or null when none matches.
    */
   public BintoPhoto getPhoto(int photoId) {
       BintoPhoto photo = null;
       SQLiteDatabase db = dbHelper.getReadableDatabase();

       String where = BintoDB.Photos.COLUMNS.ID.NAME + "=" + photoId;

       Cursor cursor = db.query(BintoDB.Photos.TABLE_NAME, null, where, null, null, null, null);

       if (cursor.moveToNext()) {
           photo = new BintoPhoto(cursor);
       }
       cursor.close();
       db.close();

       return photo;
   }


    /**
     * Live cursor over all messages, system ones included, ordered oldest first by stored time.
     * The caller closes it.
     */
    public Cursor getMessagesCursor() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        return db.query(BintoDB.Messages.TABLE_NAME,
                null, null, null, null, null, BintoDB.Messages.COLUMNS.DATETIME.NAME);
    }

    public Integer getOldestMessageId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Integer messageId = null;

        // system messages are stored with id -1
        String where = BintoDB.Messages.COLUMNS.ID.NAME + "<>-1";
        // An aggregate with no GROUP BY returns a single row, which moveToNext takes. For stored
        // ids 12, 7 and -1, the filter drops -1 and the result is 7.
        Cursor cursor = db.query(BintoDB.Messages.TABLE_NAME,
                new String[] { "min(" + BintoDB.Messages.COLUMNS.ID.NAME +")"}, where, null, null, null, null);

        if (cursor.moveToNext()) {
            messageId = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return  messageId;
    }

    /**
     * Live cursor over all photos, oldest first by stored time. The caller closes it.
     */
    public Cursor getPhotosCursor() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        return db.query(BintoDB.Photos.TABLE_NAME,
                null, null, null, null, null, BintoDB.Photos.COLUMNS.DATETIME.NAME);
    }

    /**
     * Unlike getOldestMessageId, no id is filtered out, so the smallest photoid of all rows is
     * returned.
     */
    public Integer getOldestPhotoId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Integer photoId = null;

        Cursor cursor = db.query(BintoDB.Photos.TABLE_NAME,
                new String[] { "min(" + BintoDB.Photos.COLUMNS.ID.NAME +")"}, null, null, null, null, null);

        if (cursor.moveToNext()) {
            photoId = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return  photoId;
    }

    /**
     * Changes only the display name, then returns the user re-read through getUser, or null when
     * no row has userId.
     */
    public BintoUser updateUserDisplayName(int userId, String newDisplayName) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BintoDB.Users.COLUMNS.DISPLAY_NAME.NAME, newDisplayName);

        String whereClause = BintoDB.Users.COLUMNS.ID.NAME + "=" + userId;
        db.update(BintoDB.Users.TABLE_NAME, values, whereClause, null);
        db.close();

        return getUser(userId);
    }

    /**
     * Replaces both image URLs together, then returns the user re-read through getUser, or null
     * when no row has userId.
     */
    public BintoUser updateUserProfileImage(int userId, String newUrl, String thumbnailUrl) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BintoDB.Users.COLUMNS.PROFILE_IMAGE_URL.NAME, newUrl);
        values.put(BintoDB.Users.COLUMNS.PROFILE_IMAGE_THUMBNAIL_URL.NAME, thumbnailUrl);

        String whereClause = BintoDB.Users.COLUMNS.ID.NAME + "=" + userId;
        db.update(BintoDB.Users.TABLE_NAME, values, whereClause, null);
        db.close();

        return getUser(userId);

    }

}
