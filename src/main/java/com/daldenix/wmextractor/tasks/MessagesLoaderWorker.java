/*
 * Background task that loads one conversation's messages and builds a display row for each, in the
 * order getMessages returns them. Every message becomes an HBox holding a BubbledLabel with the
 * text and a tooltip with the formatted date. Whether the message was sent decides the fill
 * colour, the side of the bubble tail and the row alignment. The rows are only built here and are
 * returned for the caller to place.
 */
package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.db.sqlite.ChatStorageParser;
import com.daldenix.wmextractor.models.AbstractChatStorageRecord;
import com.daldenix.wmextractor.models.Message;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.ui.utils.bubble.BubbleSpec;
import com.daldenix.wmextractor.ui.utils.bubble.BubbledLabel;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Task in charge of querying Whatsapp 'Chat storage' for a list of Messages
 *
 */
public class MessagesLoaderWorker extends AbstractWMTask<List<HBox>> {

    private final ChatStorageParser chatStorageParser;
    private final long conversationId;
    /**
     * Each row's maximum width is this value minus 20, so 400 gives 380.
     */
    private final double maxWidth;

    public MessagesLoaderWorker(ChatStorageParser chatStorageParser, long conversationId, double maxWidth) {
        this.chatStorageParser = chatStorageParser;
        this.conversationId = conversationId;
        this.maxWidth = maxWidth;
    }

    @Override
    protected List<HBox> call() throws Exception {
        // Progress goes from 0 straight to 100, with no steps reported per message.
        updateProgress(0,100);
        List<HBox> messages = new ArrayList<>();
        updateMessage("Loading conversation #" + conversationId);
        List<Message> msgs = chatStorageParser.getMessages(conversationId);
        // Timing starts after the database query, so the logged duration covers only building the
        // rows.
        Instant start = Instant.now();
        for (Message msg: msgs) {
            HBox box = new HBox();
            BubbledLabel bubbledLabel = new BubbledLabel();
            bubbledLabel.setText(msg.getText());
            // Sent messages get a light green fill and a bubble facing right, while received ones
            // get white and face left.
            bubbledLabel.setBackground(new Background(new BackgroundFill(msg.isSent() ? Color.LIGHTGREEN : Color.WHITE, null, null)));
            bubbledLabel.setBubbleSpec(msg.isSent() ? BubbleSpec.FACE_RIGHT_CENTER : BubbleSpec.FACE_LEFT_CENTER);
            // The tooltip shows the message's parsed date formatted with the shared SDF.
            bubbledLabel.setTooltip(new Tooltip(AbstractChatStorageRecord.SDF.format(msg.getParsedDate())));
            box.getChildren().add(bubbledLabel);
            box.setAlignment(msg.isSent() ? Pos.TOP_RIGHT : Pos.TOP_LEFT);
            box.setMaxWidth(maxWidth - 20);
            messages.add(box);
        }
        updateProgress(100,100);
        App.LOG.info("Parsing took " + Duration.between(start, Instant.now()));
        return messages;
    }

}
