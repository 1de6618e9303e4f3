/*
 * Immutable chat entry holding a source label, sender name, text and epoch-millisecond timestamp.
 */
package org.Welsalio.webchat;

record ChatMessage(String source, String username, String message, long timestamp) {
}
