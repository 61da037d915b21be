package com.daldenix.wmextractor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldenix.wmextractor.TestSupport;
import com.daldenix.wmextractor.db.sqlite.ChatStorageParser;
import com.daldenix.wmextractor.models.Conversation;
import com.daldenix.wmextractor.models.Message;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat window's rules: which conversations and messages it reads, and how contacts, texts and
 * dates come out of ChatStorage.sqlite.
 */
class ChatStorageParserTest {

    @TempDir
    Path temp;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.start();
    }

    @Test
    void readsConversationsAndMessagesAsTheChatWindowShowsThem() throws Exception {
        File file = TestSupport.chatStorage(temp.resolve("ChatStorage.sqlite").toFile());
        // 40 words, 199 characters. Lines of at most 70 hold 14 words (69 characters), so it wraps
        // to 14, 14 and 12 words.
        String longText = "word ".repeat(40).trim();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            connection.createStatement().execute("INSERT INTO ZWAMESSAGE (ZCHATSESSION, ZGROUPEVENTTYPE, ZTEXT, ZISFROMME, ZMESSAGEDATE) "
                    + "VALUES (2, 0, '" + longText + "', 2, 719000001)");
            // With these rows chat 2 has 27 text messages, but only 20 are read.
            for (int i = 0; i < 25; i++) {
                connection.createStatement().execute("INSERT INTO ZWAMESSAGE (ZCHATSESSION, ZGROUPEVENTTYPE, ZTEXT, ZISFROMME) VALUES (2, 0, 'n', 1)");
            }
            // Group event type 2 is a group event, not a text.
            connection.createStatement().execute("INSERT INTO ZWAMESSAGE (ZCHATSESSION, ZGROUPEVENTTYPE, ZTEXT, ZISFROMME) VALUES (1, 2, 'joined', 0)");
            // Bob's last date is the oldest, so he comes last; his id is too short to trim.
            connection.createStatement().execute("INSERT INTO ZWACHATSESSION VALUES (4, '12@s.whatsapp.net', 'Bob', 690000000)");
        }
        ChatStorageParser parser = new ChatStorageParser(file);

        List<Conversation> conversations = parser.getConversations();
        // Newest last message first: 720000000, 700000000, 690000000. The status pseudo-chat is
        // left out.
        assertEquals(List.of("Family", "Alice", "Bob"), conversations.stream().map(Conversation::getTitle).collect(Collectors.toList()));
        // a group's id holds a '-' and shows no number; a person's loses the first two digits and the last,
        // unless it is too short for that
        assertEquals("", conversations.get(0).getContact());
        // "39333123456" loses "39" and the final "6".
        assertEquals("33312345", conversations.get(1).getContact());
        assertEquals("12", conversations.get(2).getContact());
        // 978307200 is the offset in seconds from the Unix epoch to the 2001 epoch.
        assertEquals((978307200L + 720000000L) * 1000, conversations.get(0).getParsedDate().getTime());

        // text only: media items and group events are left out
        List<Message> alice = parser.getMessages(1);
        assertEquals(List.of("Hi Bob", "Hi Alice"), alice.stream().map(Message::getText).collect(Collectors.toList()));
        assertFalse(alice.get(0).isSent());
        assertTrue(alice.get(1).isSent());

        List<Message> family = parser.getMessages(2);
        assertEquals(20, family.size());
        // only 1 means sent, and text is wrapped to 70 columns
        assertFalse(family.get(1).isSent());
        // Wrapping only turns spaces into newlines, so the length is unchanged.
        assertEquals(longText.length(), family.get(1).getText().replace('\n', ' ').length());
        assertTrue(family.get(1).getText().lines().allMatch(line -> line.length() <= 70) && family.get(1).getText().lines().count() == 3);
    }
}
