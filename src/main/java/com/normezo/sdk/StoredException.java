/*
 * Keeps one logged exception (name, message, class name, stack frames, timestamp and tag) as a row
 * of the local SQLite database and reads such rows back. A new record is built from a Throwable
 * and given its tag through setValue. isReady then looks for an existing row with the same name,
 * class and tag, and bindTo writes the fields into a statement the caller compiled. The static
 * methods work on batches: loadExceptions pages one tag's rows into an array, while deleteAll and
 * insertAll run one statement per keyed record inside a single transaction.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;

final class StoredException implements Bindable
{
    private String key;
    private String name;
    private String message;
    private String className;
    private StackTraceElement[] stackTrace;
    private StringBuilder stackTraceBuilder;
    private long timestamp;
    private String tag;

    public StoredException()
    {
        key = null;
        name = null;
        className = null;
        stackTrace = null;
        stackTraceBuilder = null;
        timestamp = 0;
    }

    /**
     * The first argument is stored as name, not tag; the tag field stays null until setTag or
     * setValue. A null throwable leaves message, class name and stack frames null.
     */
    StoredException(String tag, Throwable throwable)
    {
        this.timestamp = ConfigValueParser.currentTime();
        this.name = tag;
        if(throwable != null)
        {
            this.stackTrace = throwable.getStackTrace();
            this.message = throwable.getMessage();
            this.className = throwable.getClass().getName();
        }
    }


    String getKey()
    {
        return key;
    }

    void setKey(String key)
    {
        this.key = key;
    }

    String getName()
    {
        return name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    long getTimestamp()
    {
        return timestamp;
    }

    void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    String getStackTraceText()
    {
        return stackTraceBuilder == null ? null : stackTraceBuilder.toString();
    }

    void setStackTraceText(String exceptionText)
    {
        if(exceptionText == null)
        {
            stackTraceBuilder = null;
        }
        else
        {
            stackTraceBuilder = new StringBuilder(exceptionText);
        }
    }

    /**
     * Returns true only when no row with this name, tag and class (or with no class) exists; any
     * exception is logged and yields false, and the cursor is closed either way.
     */
    @Override
    public boolean isReady()
    {
        Cursor logCursor = null;

        try
        {
            // The name is trimmed the same way bindTo trims it, so the lookup matches what gets
            // stored. tag must already be set, because a null selection argument makes rawQuery
            // throw, which ends in the catch and returns false.
            if (name == null) name = "";
            if (name.length() > 200) name = name.substring(0, 200);
            if (className == null)
            {
                logCursor = LocalDatabase.getInstance()
                        .getDatabase().rawQuery(SqlQueries.EXCEPTION_EXISTS_WITHOUT_CLASS, new String[]{name, tag});
            }
            else
            {
                logCursor = LocalDatabase.getInstance()
                        .getDatabase().rawQuery(SqlQueries.EXCEPTION_EXISTS_WITH_CLASS, new String[]{name, className, tag});
            }

            return !(logCursor != null && logCursor.getCount() > 0); //Exception already logged, do not add.
        }
        catch (Throwable t)
        {
            ErrorLogger.logException(t);
            return false;
        }
        finally
        {
            LocalDatabase.closeCursor(logCursor);
        }
    }

    void setTag(String tag)
    {
        this.tag = tag;
    }

    @Override
    public void setValue(String tag)
    {
        setTag(tag);
    }

    @Override
    public void reset(){}

    @Override
    public boolean isEmpty(){return false;} //Never empty.

    @Override
    public byte getType()
    {
        return 2;
    }

    @Override
    public boolean bindTo(SQLiteStatement statement)
    {
        try
        {
            if (name == null) name = "";
            if (name.length() > 200) name = name.substring(0, 200);

            // Example: class "java.io.IOException", message "timeout" and a non-empty trace give
            // "java.io.IOException-timeout-[frames]"; when all three are absent, column 3 is bound
            // as NULL. The message is cut to 200 characters and the trace text to 1000, and both
            // cut values are written back into the fields.
            StringBuilder messageBuilder = new StringBuilder();
            if(className != null)
            {
                messageBuilder.append(className).append('-');
            }

            if (message != null)
            {
                if (message.length() > 200) message = message.substring(0, 200);
                messageBuilder.append(message).append('-');
            }

            // When frames exist, Arrays.toString turns them into one bracketed, comma-separated
            // list, replacing any text set through setStackTraceText.
            if (stackTrace != null && stackTrace.length > 0)
            {
                stackTraceBuilder = new StringBuilder(Arrays.toString(stackTrace));
                if (stackTraceBuilder.length() > 1000)
                {
                    //Clip it.
                    stackTraceBuilder.setLength(1000);
                }
                messageBuilder.append(stackTraceBuilder);
            }

            if(messageBuilder.length() == 0) messageBuilder = null;

            // Positions 1 to 5 are tag, name, message text, class name and timestamp, so the
            // statement must take its parameters in that order. A null tag makes bindString throw,
            // and the catch logs it and returns false.
            statement.bindString(1, this.tag);
            statement.bindString(2, this.name);

            if(messageBuilder == null)
            {
                statement.bindNull(3);
            }
            else
            {
                statement.bindString(3, messageBuilder.toString());
            }

            if (className == null)
            {
                statement.bindNull(4);
            }
            else
            {
                statement.bindString(4, className);
            }

            statement.bindLong(5, timestamp);

            return true;
        }
        catch (Throwable t)
        {
            ErrorLogger.logError(t);
            return false;
        }
    }


    /**
     * Null or empty input returns before the database is touched. One compiled statement is reused
     * for each record (bind its key, execute, clear), and keyless records are skipped.
     * setTransactionSuccessful is reached only if the loop finishes, so endTransaction commits all
     * the deletions or none. Errors are logged, not thrown, and the statement is closed either
     * way.
     */
    static void deleteAll(StoredException[] set)
    {
        SQLiteStatement sqlStatement = null;

        try
        {
            if (set == null) return;
            if (set.length == 0) return;

            LocalDatabase.getInstance().getDatabase().beginTransaction();

            try
            {
                sqlStatement = LocalDatabase.getInstance()
                        .getDatabase().compileStatement(SqlQueries.DELETE_EXCEPTION_BY_KEY);
                for (StoredException se : set)
                {
                    if (se.getKey() == null) continue;
                    sqlStatement.bindString(1, se.getKey());
                    LocalDatabase.getInstance().executeStatementIndexed(sqlStatement, 1);
                    sqlStatement.clearBindings();
                }
                LocalDatabase.getInstance().getDatabase().setTransactionSuccessful();
            }
            finally
            {
                LocalDatabase.getInstance().getDatabase().endTransaction();
            }
        }
        catch (Throwable t)
        {
            ErrorLogger.logException(t);
        }
        finally
        {
            LocalDatabase.getInstance().closeStatement(sqlStatement);
        }
    }

    /**
     * numToGet and numToSkip reach SELECT_EXCEPTIONS as strings; if either is null, toString
     * throws inside the try and the method returns null. No rows give an empty array and a failure
     * gives null, so callers must handle both.
     */
    static StoredException[] loadExceptions(String tag, Integer numToGet, Integer numToSkip)
    {
        Cursor cursor = null;
        StoredException[] set = null;

        try
        {
            cursor = LocalDatabase.getInstance()
                    .getDatabase().rawQuery(SqlQueries.SELECT_EXCEPTIONS,
                                            new String[]{tag,
                                                         numToGet.toString(),
                                                         numToSkip.toString()});

            if (cursor == null || cursor.getCount() <= 0)
            {
                set = new StoredException[0];
                return set;
            }

            cursor.moveToFirst();

            // Sized from getCount, and the index advances once per row along with the cursor, so
            // each slot is filled in cursor order.
            set = new StoredException[cursor.getCount()];
            int index = 0;

            //Columns used: 0 key, 1 name, 2 stack trace text, 5 timestamp.
            while(cursor.isAfterLast() == false)
            {
                // Only key, name, stack trace text, tag and timestamp are restored; message, class
                // name and stack frames stay null.
                StoredException ex = new StoredException();

                ex.setKey(LocalDatabase.getStringColumn(cursor, 0));
                ex.setName(LocalDatabase.getStringColumn(cursor, 1));
                ex.setStackTraceText(LocalDatabase.getStringColumn(cursor, 2));
                ex.setTag(tag);
                ex.setTimestamp(LocalDatabase.getLongColumn(cursor, 5));
                set[index] = ex;
                cursor.moveToNext();
                index++;
            }

            return set;
        }
        catch(Throwable t)
        {
            ErrorLogger.logQueryFailure(tag, t);
            return null;
        }
        finally
        {
            LocalDatabase.closeCursor(cursor);
        }
    }

    /**
     * Runs INSERT_EXCEPTION once per record with only the key bound, all in one transaction;
     * records without a key are skipped. Null or empty input returns true. Any throw rolls back
     * the whole batch and the method returns false.
     */
    static boolean insertAll(StoredException[] set)
    {
        SQLiteStatement statement = null;
        long now = ConfigValueParser.currentTime();
        boolean result = true;

        try
        {
            if(set == null) return result;
            if(set.length == 0) return result;

            LocalDatabase.getInstance().getDatabase().beginTransaction();

            try
            {
                statement = LocalDatabase.getInstance().getDatabase().compileStatement(SqlQueries.INSERT_EXCEPTION);

                for (StoredException se : set)
                {
                    if (se.key != null)
                    {
                        statement.bindString(1, se.key);

                        LocalDatabase.getInstance().executeStatementIndexed(statement, 1);
                    }

                    statement.clearBindings();
                }

                LocalDatabase.getInstance().getDatabase().setTransactionSuccessful();
            }
            finally
            {
                LocalDatabase.getInstance().getDatabase().endTransaction();
            }

        }
        catch (Throwable t)
        {
            ErrorLogger.logException(t);
            result = false;
        }
        finally
        {
            LocalDatabase.getInstance().closeStatement(statement);
        }

        // Reached after both success and failure, but the early returns for null or empty input
        // skip it; now was taken before any database work.
        ErrorLogger.logTiming("deleteExceptions", now);

        return result;
    }
}
