/*
 * Integration tests for a generic CRUD controller, run against a live database reached through
 * SQLDB. Before each test the books table is dropped, recreated and seeded with rows b1 and b2, so
 * every test starts from the same two rows. Book supplies its column values through setValues. The
 * tests check the rows by reading the returned ResultSets, mostly through the ids helper.
 */
package com.mitevia.sqlcrud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLControllerTest {
    /**
     * Keys put into values in setValues must match the column names created in createTable; a null
     * field is put as null, and the last test expects it to be stored as SQL NULL.
     */
    static class Book extends SQLModel {
        String title;
        String author;

        Book(String id, String title, String author) {
            super(id);
            this.title = title;
            this.author = author;
        }

        @Override
        public void setValues() {
            values.put("title", title);
            values.put("author", author);
        }
    }

    private final SQLDB db = new SQLDB("localhost:3306/test", "root", "");
    private final SQLController<Book> books = new SQLController<>(db, "books");

    /**
     * Dropping before creating keeps rows added by earlier tests from leaking in. Seeding goes
     * through books.add, so a broken add fails every test here.
     */
    @BeforeEach
    void createTable() throws SQLException {
        try (Connection connection = db.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS books");
            statement.execute("CREATE TABLE books (id VARCHAR(20) PRIMARY KEY, title VARCHAR(100), author VARCHAR(100))");
        }
        books.add(new Book("b1", "Dune", "Herbert"));
        books.add(new Book("b2", "Emma", "Austen"));
    }

    /**
     * Drains the result set in the order the rows are returned, so the List.of("b1", "b2")
     * assertions also depend on the row order that all returns.
     */
    private static List<String> ids(ResultSet rs) throws SQLException {
        List<String> ids = new ArrayList<>();
        while (rs.next()) {
            ids.add(rs.getString("id"));
        }
        return ids;
    }

    /**
     * SHOW STATUS returns a name/value row, so column 2 is the server's count of open client
     * connections.
     */
    private static int connectedThreads(Connection connection) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
            rs.next();
            return rs.getInt(2);
        }
    }

    /**
     * Equal thread counts before and after the calls mean none of the controller's calls left an
     * extra connection open. The check on the closed ResultSet expects its statement to be closed
     * with it.
     */
    @Test
    void connectsOnceForAllCalls() throws SQLException {
        try (Connection connection = db.getConnection()) {
            assertTrue(connection.isValid(2));
            int before = connectedThreads(connection);
            books.add(new Book("b3", "Ulysses", "Joyce"));
            books.update(new Book("b3", "Ulysses", "J. Joyce"));
            ResultSet rs = books.find("b3");
            rs.close();
            assertTrue(rs.getStatement().isClosed());
            books.filter("author", "J").close();
            books.all().close();
            books.delete("b3");
            assertEquals(before, connectedThreads(connection));
        }
    }

    @Test
    void addsAndFindsById() throws SQLException {
        books.add(new Book("b3", "Ulysses", "Joyce"));
        // getString is called without next, so find is expected to return a ResultSet already
        // positioned on the matching row.
        ResultSet rs = books.find("b3");
        assertEquals("Ulysses", rs.getString("title"));
        assertEquals("Joyce", rs.getString("author"));
        assertThrows(NoSuchElementException.class, () -> books.find("nope"));
    }

    @Test
    void updatesAllButIdAndRefusesUnknownId() throws SQLException {
        Book book = new Book("b1", "Dune Messiah", "F. Herbert");
        books.update(book);
        ResultSet rs = books.find("b1");
        assertEquals("Dune Messiah", rs.getString("title"));
        assertEquals("F. Herbert", rs.getString("author"));

        // The failed update must leave the table unchanged, which the id list after it confirms.
        assertThrows(NoSuchElementException.class, () -> books.update(new Book("nope", "X", "Y")));
        assertEquals(List.of("b1", "b2"), ids(books.all()));
    }

    @Test
    void deletesAndRefusesUnknownId() throws SQLException {
        books.delete("b1");
        assertEquals(List.of("b2"), ids(books.all()));
        assertThrows(NoSuchElementException.class, () -> books.delete("nope"));
        assertEquals(List.of("b2"), ids(books.all()));
    }

    @Test
    void filtersWithLike() throws SQLException {
        assertEquals(List.of("b2"), ids(books.filter("author", "ust")));
        assertEquals(List.of(), ids(books.filter("author", "Joyce")));
    }

    @Test
    void listsAllRows() throws SQLException {
        assertEquals(List.of("b1", "b2"), ids(books.all()));
    }

    @Test
    void storesNullFieldsAsSqlNull() throws SQLException {
        books.add(new Book("b3", "Anonymous Tales", null));
        assertNull(books.find("b3").getString("author"));
        // An empty pattern is expected to match every non-null author as a substring. b3's NULL
        // author fails the comparison, so only b1 and b2 come back.
        assertEquals(List.of("b1", "b2"), ids(books.filter("author", "")));

        books.update(new Book("b1", "Dune", null));
        assertNull(books.find("b1").getString("author"));
    }
}
