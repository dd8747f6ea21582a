package com.garletia.analytics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps one MapDB instance per cache name, so queues opened at start-up can be looked up by that
 * name later.
 */
public class AnalyticsCache
{
    private static final Logger LOGGER = Logger.getLogger(AnalyticsCache.class);
    /* EXT for the file where the queue maps its elements */
    private static final String CACHE_DATA_FILE_EXT = ".p";
    private Map<String,DB> dbMap = new HashMap<String, DB>();

    public AnalyticsCache()
    {
    }

    /**
     *  Opens or creates the file specified by cacheFile through a MapDB
     *  instance and registers it under cacheName.
     *
     * @param cacheFile The file where the MapDB queue will be stored
     */
    public DB createDB(int cacheCapacity, String cacheFile, String cacheName) throws IOException
    {
        DB db = null;
        try
        {
            db = getDBFile(cacheCapacity, cacheFile);
        }
        catch (Throwable e)
        {
            // If there was an error opening the DB or creating the map or queue is probably because it's corrupt.
            // Reset it to its factory settings
            LOGGER.warn("There was an error attempting to open analytics event queue. Resetting queue to its factory settings. Reason: " + e.getMessage());
            if (db != null)
            {
                db.close();
            }
            // Opening failed, so the DB file and its ".p" data file are deleted and the DB is
            // created again from scratch. Any events stored in it are lost, and a second failure
            // goes to the caller.
            FileUtils.deleteQuietly(new File(cacheFile));
            FileUtils.deleteQuietly(new File(cacheFile + CACHE_DATA_FILE_EXT));
            db = getDBFile(cacheCapacity, cacheFile);
        }
        // A later call with the same cacheName replaces this entry without closing the earlier DB.
        dbMap.put(cacheName, db);
        return db;
    }

    public DB getDB(String cacheName)
    {
        // Returns null for a name that createDB never registered.
        return dbMap.get(cacheName);
    }

    public void closeAll()
    {
        for (DB db : dbMap.values())
        {
            // Already-closed DBs are skipped, so calling this more than once is harmless.
            if (db != null && !db.isClosed())
            {
                db.close();
            }
        }
    }

    private DB getDBFile(int cacheCapacity, String fileName)
    {
        // Transactions are disabled, and the files are deleted once the DB is closed, so queued
        // events do not outlive a normal close.
        return DBMaker.newFileDB(new File(fileName))
                .cacheSize(cacheCapacity)
                .transactionDisable()
                .mmapFileEnable() // Don't synch io, Passes all job to particular filesystem.
                .asyncWriteEnable()
                .closeOnJvmShutdown()
                .deleteFilesAfterClose() // Will delete file when each and every instance will be closed
                .make();
    }
}
