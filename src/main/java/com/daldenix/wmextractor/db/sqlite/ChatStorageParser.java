/*
 * Reads conversations and recent text messages directly from an extracted WhatsApp chat database,
 * using JDBC over SQLite. A single connection is opened lazily and shared by both query methods.
 * getConversations checks database integrity before reading, and getMessages takes a conversation
 * key taken from the Z_PK values that getConversations returns. Both queries add 978307200 to the
 * stored time and multiply by 1000, which yields integer milliseconds that are read back as a
 * date.
 */
package com.daldenix.wmextractor.db.sqlite;

import com.daldenix.wmextractor.models.Conversation;
import com.daldenix.wmextractor.models.Message;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.exceptions.MalformedManifestException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class ChatStorageParser {

    private final File file;
    /**
     * Caps how many rows getMessages returns. The message query sets no order, so these are the
     * first rows SQLite yields.
     */
    private static final int MESSAGES_LIMIT = 20;
    /**
     * Skips the '0@status' session, converts the last-message time (a stored 0 becomes
     * 978307200000) and lists the newest conversation first.
     */
    private static final String QUERY_CONVERSATIONS = "SELECT DISTINCT Z_PK, " +
            "ZCONTACTJID, " +
            "ZPARTNERNAME, " +
            "CAST((978307200 + ZLASTMESSAGEDATE)*1000 AS INTEGER) AS ZLASTMESSAGE " +
            "FROM ZWACHATSESSION " +
            "WHERE ZCONTACTJID!='0@status' " +
            "ORDER BY ZWACHATSESSION.ZLASTMESSAGEDATE DESC";
    /**
     * Only plain messages match: those with no group event and no media item. The two ? slots are
     * bound in getMessages to the conversation key and MESSAGES_LIMIT.
     */
    private static final String QUERY_MESSAGES = "SELECT Z_PK, " +
            "ZGROUPEVENTTYPE, " +
            "ZTEXT, " +
            "ZISFROMME, " +
            "ZGROUPMEMBER, " +
            "CAST((978307200 + ZMESSAGEDATE)*1000 AS INTEGER) AS ZMESSAGEDATE, " +
            "ZPUSHNAME " +
            "FROM ZWAMESSAGE " +
            "WHERE ZGROUPEVENTTYPE=0 AND ZMEDIAITEM IS NULL " +
            "AND ZCHATSESSION = ? " +
            "LIMIT ?";
    /**
     * Created on first use by getConnection and kept for all later calls.
     */
    private Connection connection;

    public ChatStorageParser(File file) {
        this.file = file;
    }

    private Connection getConnection() throws Exception {
        if (connection != null) {
            return connection;
        }

        String url = "jdbc:sqlite:" + file.getAbsolutePath();
        connection = DriverManager.getConnection(url);
        return connection;
    }

    /**
     * The returned ResultSet belongs to stmt and closes with it, so callers must read it inside
     * the statement's try block.
     */
    private ResultSet execute(Statement stmt, String query) throws SQLException {
        Instant start = Instant.now();
        ResultSet rs = stmt.executeQuery(query);
        App.LOG.info("Query took " + Duration.between(start, Instant.now()));
        return rs;
    }

    private void executeWithoutResult(Statement stmt, String query) throws SQLException {
        Instant start = Instant.now();
        stmt.executeUpdate(query);
        App.LOG.info("Query took " + Duration.between(start, Instant.now()));
    }

    public List<Conversation> getConversations() throws Exception {

        if (!file.exists() || !file.canRead()) {
            throw new Exception("iPhone archive not found or  readable at " + file.getAbsolutePath());
        }

        Connection connection = getConnection();

        // Aborts with MalformedManifestException unless SQLite's integrity check returns the
        // single row "ok".
        try (PreparedStatement integrityStmt = connection.prepareStatement("PRAGMA integrity_check")) {
            ResultSet irs = integrityStmt.executeQuery();
            irs.next();
            String result = irs.getString(1);
            if (!result.equals("ok")) {
                throw new MalformedManifestException("iTunes backup is damaged (malformed) - kindly delete and perform a new one, or contact us for manual fix at https://www.support.example/contact");
            }
        }

        App.LOG.info("Retrieving conversations");

        List<Conversation> conversations = new ArrayList<Conversation>();

        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = execute(stmt, QUERY_CONVERSATIONS);

            Instant start = Instant.now();
            App.LOG.info("Parsing conversations");
            // getDate reads the millisecond column computed in the query.
            while (rs.next()) {
                Conversation conversation = new Conversation(
                        rs.getLong("Z_PK"),
                        rs.getString("ZCONTACTJID"),
                        rs.getString("ZPARTNERNAME"),
                        rs.getDate("ZLASTMESSAGE"));
                conversations.add(conversation);
            }
            App.LOG.info("Execution took " + Duration.between(start, Instant.now()));
        }

        // An empty result counts as a failure instead of being returned as an empty list.
        if (conversations.isEmpty()) {
            throw new Exception("No conversation found");
        }

        App.LOG.info("Retrieved " + conversations.size() + " records");
        return conversations;
    }

    public List<Message> getMessages(long conversationId) throws Exception {

        App.LOG.info("Retrieving messages for conversation #" + conversationId);

        // Unlike getConversations, this method runs no integrity check.
        if (!file.exists() || !file.canRead()) {
            throw new Exception("iPhone archive not found or  readable at " + file.getAbsolutePath());
        }

        Connection connection = getConnection();

        App.LOG.info("Retrieving messages");

        List<Message> messages = new ArrayList<Message>();

        try (PreparedStatement stmt = connection.prepareStatement(QUERY_MESSAGES)) {
            stmt.setLong(1, conversationId);
            stmt.setInt(2, MESSAGES_LIMIT);
            ResultSet rs = stmt.executeQuery();

            Instant start = Instant.now();
            App.LOG.info("Parsing messages");
            while (rs.next()) {
                Message message = new Message(
                        rs.getLong("Z_PK"),
                        rs.getString("ZPUSHNAME"),
                        rs.getString("ZTEXT"),
                        rs.getDate("ZMESSAGEDATE"),
                        rs.getInt("ZISFROMME"));
                messages.add(message);
            }
            App.LOG.info("Execution took " + Duration.between(start, Instant.now()));
        }

        App.LOG.info("Retrieved " + messages.size() + " messages");
        return messages;
    }
}
