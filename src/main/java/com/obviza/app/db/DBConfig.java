/*
 * Holds the database file name, schema version and CREATE TABLE statements for the four tables
 * DBUtils builds. Changing DATABASE_VERSION makes DatabaseHelper drop and recreate every table, so
 * stored rows are lost.
 */
package com.obviza.app.db;

public interface DBConfig {

    public static final String DATABASE_NAME = "zeo_m.db";
    public static final int DATABASE_VERSION = 2;
    public static final String TBL_CALL_LOG_EVERYCALL = "contacts_log";
    public static final String TBL_CALL_LOG_MASTER = "master_contacts_log";
    public static final String TBL_CALL_LOG_CHILD = "child_contacts_log";
    public static final String TBL_OPCODE = "opcode";

    public static final int MAXIMUM_LIST = 50;

    /**
     * lastCalledTime and time hold System.currentTimeMillis values, and totalTime is text such as
     * "0:00".
     */
    public static final String CALL_LOG_EVERYCALL = "create table "+TBL_CALL_LOG_EVERYCALL+" (_id integer primary key autoincrement,contact_id text, lastCalledTime long,totalTime text, noOfTimes integer, contactName text, flag integer);";
    public static final String CALL_LOG_MASTER = "create table "+TBL_CALL_LOG_MASTER+" (_id integer primary key autoincrement,contact_id text, lastCalledTime long, noOfTimes integer, contactName text, flag integer);";
    public static final String CALL_LOG_CHILD = "create table "+TBL_CALL_LOG_CHILD+" (_id integer primary key autoincrement,contact_id text, time long, totalTime text, typeOfCall integer, loggedHost text);";
    public static final String OPCODE = "create table "+TBL_OPCODE+"(_id integer primary key autoincrement, opcode text,userName text, serverSent text, time long)";

}
