/*
 * Background task that fetches the conversation list from the given ChatStorageParser in one call
 * and returns it.
 */
package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.db.sqlite.ChatStorageParser;
import com.daldenix.wmextractor.models.Conversation;

import java.util.List;

/**
 * Task in charge of querying Whatsapp 'Chat storage' for a list of Conversations
 *
 */
public class ConversationsLoaderWorker  extends AbstractWMTask<List<Conversation>> {

    private final ChatStorageParser chatStorageParser;

    public ConversationsLoaderWorker(ChatStorageParser chatStorageParser) {
        this.chatStorageParser = chatStorageParser;
    }

    @Override
    protected List<Conversation> call() throws Exception {
        List<Conversation> conversations = chatStorageParser.getConversations();
        // Progress jumps straight to complete once the single query has returned, because there
        // are no steps in between to report.
        updateProgress(100,100);
        return conversations;
    }

}
