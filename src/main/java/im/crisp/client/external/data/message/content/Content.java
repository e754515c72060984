package im.crisp.client.external.data.message.content;

/**
 * Base of the content carried by a chat message.
 */
public abstract class Content {
}
