/*
 * Builds and runs SQL for one table through a shared SQLDB. It turns a model's values map into
 * INSERT and UPDATE column lists, and it reads rows back by id, by substring match or in full. add
 * and update call setValues first, so the map holds the model's current fields. update and delete
 * call find first, so a missing id throws NoSuchElementException before anything is written. The
 * read methods return open result sets that the caller must close.
 */
package com.mitevia.sqlcrud;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

public class SQLController<T extends SQLModel> {
    public SQLDB db;
    public String tableName;

    public SQLController(SQLDB db, String tableName)  {
        this.db = db;
        this.tableName = tableName;
    }

    public void add(T model) throws SQLException {
        model.setValues();
        StringBuilder sbKeys = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // Keys and parameters come from the same pass over the map, so the nth column always lines
        // up with the nth placeholder.
        for (Map.Entry<String, Object> column : model.values.entrySet()) {
            sbKeys.append(column.getKey() + ", ");
            sbValues.append("?, ");
            params.add(column.getValue());
        }

        // Each entry leaves a trailing ", " that these two cuts drop: columns name and age give
        // "name, age, " and then "name, age".
        String keys = sbKeys.substring(0, sbKeys.length() - 2);
        String values = sbValues.substring(0, sbValues.length() - 2);

        String QUERY = String.format("INSERT INTO %s (%s) VALUES (%s);", tableName, keys, values);

        try (PreparedStatement statement = db.prepareStatement(QUERY)) {
            for (int i = 0; i < params.size(); i++) {
                // Every value is bound as text, and a null value is passed as null rather than as
                // the string "null".
                statement.setString(i + 1, Objects.toString(params.get(i), null));
            }
            statement.executeQuery().close();
        }
    }

    public void update(T model) throws SQLException {
        model.setValues();
        StringBuilder sbUpdates = new StringBuilder();
        List<Object> params = new ArrayList<>();

        for (Map.Entry<String, Object> column : model.values.entrySet()) {
            if (column.getKey().equals("id")) {
                continue;
            }
            sbUpdates.append(column.getKey() + " = ?, ");
            params.add(column.getValue());
        }
        // If id is the only key, sbUpdates is empty and this substring throws
        // StringIndexOutOfBoundsException.
        String updates = sbUpdates.substring(0, sbUpdates.length() - 2);

        String QUERY = String.format("UPDATE %s SET %s WHERE id = ?;", tableName, updates);

        find(model.id).close();
        try (PreparedStatement statement = db.prepareStatement(QUERY)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, Objects.toString(params.get(i), null));
            }
            // The id is left out of SET and fills the WHERE placeholder after the SET ones, so
            // with two other columns it binds at index 3.
            statement.setString(params.size() + 1, String.valueOf(model.id));
            statement.executeUpdate();
        }
    }

    public void delete(String id) throws SQLException {
        String QUERY = String.format("DELETE FROM %s WHERE id = ?;", tableName);

        find(id).close();
        try (PreparedStatement statement = db.prepareStatement(QUERY)) {
            statement.setString(1, String.valueOf(id));
            statement.executeUpdate();
        }
    }

    public ResultSet find(String id) throws SQLException, NoSuchElementException {
        String QUERY = String.format("SELECT * FROM %s WHERE id = ?;", tableName);
        PreparedStatement statement = db.prepareStatement(QUERY);
        statement.setString(1, String.valueOf(id));
        // Closing the returned result set also closes its statement.
        statement.closeOnCompletion();
        ResultSet rs = statement.executeQuery();
        // The result set comes back already on its first row, so callers read columns without
        // calling next.
        if (!rs.next()) {
            rs.close();
            throw new NoSuchElementException(String.format("No %s with id %s found", tableName, id));
        }

        return rs;
    }

    public ResultSet filter(String column, String filter) throws SQLException {
        String QUERY = String.format("SELECT * FROM %s WHERE %s LIKE ?;", tableName, quoteIdentifier(column));
        PreparedStatement statement = db.prepareStatement(QUERY);
        // The text is wrapped in % for a contains match, and any % or _ inside it keeps its LIKE
        // meaning.
        statement.setString(1, "%" + filter + "%");
        return statement.executeQuery();
    }

    public ResultSet all() throws SQLException {
        String QUERY = String.format("SELECT * FROM %s;", tableName);
        return db.prepareStatement(QUERY).executeQuery();
    }

    private static String quoteIdentifier(String name) {
        // Quotes the name in backticks and doubles any inner backticks, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

}
