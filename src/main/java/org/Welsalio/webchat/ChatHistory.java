/*
 * Keeps a bounded, shared list of recent chat messages and drops the oldest once the limit is
 * exceeded.
 */
package org.Welsalio.webchat;

import java.util.ArrayList;
import java.util.List;

final class ChatHistory {
    private final int limit;
    private final List<ChatMessage> messages = new ArrayList<>();

    ChatHistory(int limit) {
        this.limit = limit;
    }

    synchronized void add(ChatMessage message) {
        messages.add(message);
        // With a limit of 10, the eleventh add drops the oldest entry.
        while (messages.size() > limit) {
            messages.removeFirst();
        }
        notifyAll();
    }

    synchronized List<ChatMessage> snapshot() {
        return List.copyOf(messages);
    }
}
