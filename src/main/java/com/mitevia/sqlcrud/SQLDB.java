/*
 * Holds the MariaDB URL and credentials and hands out prepared statements on one cached
 * connection, reopened when it is found closed.
 */
package com.mitevia.sqlcrud;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.mariadb.jdbc.Connection;

public class SQLDB {
    private static final String JDBC_URL = "jdbc:mariadb://";

    private final String dbUrl;
    private final String user;
    private final String pswd;
    private Connection connection;

    public SQLDB(String dbUrl, String user, String pswd) {
        this.user = user;
        this.pswd = pswd;
        this.dbUrl = JDBC_URL + dbUrl;
    }

    public Connection getConnection() throws SQLException {
        // Opens a fresh connection on every call; only prepareStatement keeps one for reuse.
        return (Connection) DriverManager.getConnection(dbUrl, user, pswd);
    }

    public PreparedStatement prepareStatement(String query) throws SQLException {
        // Statements share one connection, opened on first use and again once it is closed.
        if (connection == null || connection.isClosed()) {
            connection = this.getConnection();
        }
        return connection.prepareStatement(query);
    }
}
