/*
 * Keeps JDBC connections in two lists, free and busy, guarded by the instance lock of its
 * synchronized methods. createPool loads the driver class and opens two free connections;
 * getConnection moves one from free to busy, opening a new one when none is free or every free one
 * fails its check; returnConnection moves it back; closeConnectionPool empties both lists and
 * closes each connection.
 */
package com.jalnovia.commonutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A small JDBC connection pool: connections are opened on demand and handed
 * back with returnConnection.
 */
public class ConnectionPool
{
    private static final int INITIAL_CONNECTIONS = 2;

    private String driver;

    private String url;

    private String user;

    private String password;

    private final List<Connection> freeConnections = new ArrayList<Connection>();

    private final List<Connection> busyConnections = new ArrayList<Connection>();

    public ConnectionPool(String driver, String url, String user, String password)
    {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Loads the driver and opens the first connections.
     */
    public synchronized void createPool() throws Exception
    {
        Class.forName(driver);
        for (int i = 0; i < INITIAL_CONNECTIONS; i++)
        {
            freeConnections.add(DriverManager.getConnection(url, user, password));
        }
    }

    /**
     * Hands out a free connection, opening another when none is free.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        Connection conn = null;
        // Takes from the end of the free list; a connection that fails isValid within 5 seconds is
        // closed and dropped, so this loop can empty the list.
        while (conn == null && !freeConnections.isEmpty())
        {
            conn = freeConnections.remove(freeConnections.size() - 1);
            if (!conn.isValid(5))
            {
                conn.close();
                conn = null;
            }
        }
        if (conn == null)
        {
            // Nothing caps the pool: with nothing free, each call opens one more connection.
            conn = DriverManager.getConnection(url, user, password);
        }
        busyConnections.add(conn);
        return conn;
    }

    public synchronized void returnConnection(Connection conn)
    {
        // Only a connection that is still in the busy list goes back to free; an unknown or
        // twice-returned connection is ignored.
        if (busyConnections.remove(conn))
        {
            freeConnections.add(conn);
        }
    }

    public synchronized void closeConnectionPool() throws SQLException
    {
        List<Connection> all = new ArrayList<Connection>(freeConnections);
        all.addAll(busyConnections);
        freeConnections.clear();
        busyConnections.clear();
        // Every connection gets a close attempt even if some fail; the last failure is rethrown
        // after both lists are already empty.
        SQLException failure = null;
        for (Connection conn : all)
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                failure = e;
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }
}
