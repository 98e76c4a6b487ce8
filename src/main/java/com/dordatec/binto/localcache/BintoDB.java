/*
 * Holds the database name and version, along with the create and drop statements for the users,
 * photos and messages tables. For each table it also gives every column's name and its cursor
 * index. The repository builds all of its queries and where clauses from these names. Each INDEX
 * value gives the column's position in its CREATE_TABLE statement.
 */
package com.dordatec.binto.localcache;

public class BintoDB {

    /**
     * The name and version are passed together to the helper when the repository is constructed.
     */
    protected static final String DATABASE_NAME = "binto.db";
    protected static final int DATABASE_VERSION = 5;

    /**
     * Users table: one row per group member, holding profile images, the last known location and
     * an in-group flag.
     */
    public class Users {

        public static final String TABLE_NAME = "users";

        /**
         * Only _id has a declared type. The other columns are declared without one, so SQLite
         * keeps each value with the type it was written with.
         */
        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " (" +
                          COLUMNS.DB_ID.NAME + " integer primary key autoincrement, " +
                          COLUMNS.ID.NAME + ", " +
                          COLUMNS.POSITION.NAME + ", " +
                          COLUMNS.DISPLAY_NAME.NAME + ", " +
                          COLUMNS.PROFILE_IMAGE_URL.NAME + ", " +
                          COLUMNS.PROFILE_IMAGE_THUMBNAIL_URL.NAME + ", " +
                          COLUMNS.LOCATION_LAT.NAME + ", " +
                          COLUMNS.LOCATION_LONG.NAME + ", " +
                          COLUMNS.LOCATION_TIME.NAME + ", " +
                          COLUMNS.IS_IN_GROUP.NAME + ")";

        /**
         * Drops the table only when it exists, so the statement can run on a database that lacks
         * it.
         */
        public static final String DELETE_TABLE = "drop table if exists " + TABLE_NAME;

        /**
         * Each nested class pairs a column name with its INDEX, which is its position in
         * CREATE_TABLE. Adding or reordering a column there means changing these indexes as well.
         */
        public class COLUMNS {

            /**
             * _id is the row key that Android's CursorAdapter expects. SQLite assigns it, and it
             * is separate from the id stored in userid.
             */
            public class DB_ID {
                public static final String NAME = "_id";
                public static final int INDEX = 0;
            }

            /**
             * This is the id used in every user where clause of the repository, and the schema
             * does not make it unique.
             */
            public class ID {
                public static final String NAME = "userid";
                public static final int INDEX = 1;
            }

            public class POSITION {
                public static final String NAME = "position";
                public static final int INDEX = 2;
            }

            public class DISPLAY_NAME {
                public static final String NAME = "displayname";
                public static final int INDEX = 3;
            }

            public class PROFILE_IMAGE_URL {
                public static final String NAME = "profileImageUrl";
                public static final int INDEX = 4;
            }

            public class PROFILE_IMAGE_THUMBNAIL_URL {
                public static final String NAME = "profileImageThumbnailUrl";
                public static final int INDEX = 5;
            }

            public class LOCATION_LAT {
                public static final String NAME = "lat";
                public static final int INDEX = 6;
            }

            public class LOCATION_LONG {
                public static final String NAME = "long";
                public static final int INDEX = 7;
            }

            /**
             * Among the repository's methods, only updateUserLocation writes this column.
             */
            public class LOCATION_TIME {
                public static final String NAME = "locationtime";
                public static final int INDEX = 8;
            }

            /**
             * removeUser writes 0 here, and the user readers keep only rows where the value equals
             * 1.
             */
            public class IS_IN_GROUP {
                public static final String NAME = "isingroup";
                public static final int INDEX = 9;
            }
        }

    }

    /**
     * Photos table: one row per photoid, written by savePhoto.
     */
    public class Photos {

        public static final String TABLE_NAME = "photos";

        /**
         * Follows the same layout as users: a typed _id key, then untyped columns in INDEX order.
         */
        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " (" +
                COLUMNS.DB_ID.NAME + " integer primary key autoincrement, " +
                COLUMNS.ID.NAME + ", " +
                COLUMNS.USER_ID.NAME + ", " +
                COLUMNS.URL.NAME + ", " +
                COLUMNS.THUMBNAIL_URL.NAME + ", " +
                COLUMNS.DATETIME.NAME + ")";

        public static final String DELETE_TABLE = "drop table if exists " + TABLE_NAME;

        public class COLUMNS {

            public class DB_ID {
                public static final String NAME = "_id";
                public static final int INDEX = 0;
            }

            public class ID {
                public static final String NAME = "photoid";
                public static final int INDEX = 1;
            }

            /**
             * Uses the same column name as in users, but no foreign key links the two tables.
             */
            public class USER_ID {
                public static final String NAME = "userid";
                public static final int INDEX = 2;
            }

            public class URL {
                public static final String NAME = "url";
                public static final int INDEX = 3;
            }

            public class THUMBNAIL_URL {
                public static final String NAME = "thumbnailurl";
                public static final int INDEX = 4;
            }

            /**
             * Holds milliseconds since the epoch from Date.getTime(), and getPhotosCursor sorts on
             * it.
             */
            public class DATETIME {
                public static final String NAME = "datetimeutc";
                public static final int INDEX = 5;
            }

        }

    }

    /**
     * Messages table, holding both user messages and system messages, which have messageid -1.
     */
    public class Messages {

        public static final String TABLE_NAME = "messages";

        public static final String CREATE_TABLE = "create table " + TABLE_NAME + " (" +
                COLUMNS.DB_ID.NAME + " integer primary key autoincrement, " +
                COLUMNS.ID.NAME + ", " +
                COLUMNS.USER_ID.NAME + ", " +
                COLUMNS.TEXT.NAME + ", " +
                COLUMNS.DATETIME.NAME + ")";

        public static final String DELETE_TABLE = "drop table if exists " + TABLE_NAME;

        public class COLUMNS {

            public class DB_ID {
                public static final String NAME = "_id";
                public static final int INDEX = 0;
            }

            /**
             * System messages all share the value -1, so this column can hold duplicates, and
             * getOldestMessageId skips them.
             */
            public class ID {
                public static final String NAME = "messageid";
                public static final int INDEX = 1;
            }

            public class USER_ID {
                public static final String NAME = "userid";
                public static final int INDEX = 2;
            }

            public class TEXT {
                public static final String NAME = "text";
                public static final int INDEX = 3;
            }

            /**
             * Holds milliseconds since the epoch; the column name is the same as in photos, and
             * getMessagesCursor sorts on it.
             */
            public class DATETIME {
                public static final String NAME = "datetimeutc";
                public static final int INDEX = 4;
            }

        }

    }
}
