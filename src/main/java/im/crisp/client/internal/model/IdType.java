/*
 * Groups the Kind enum, whose constants each carry a fixed lowercase string that getValue returns.
 */
package im.crisp.client.internal.model;

/**
 * Kinds of locally built identifiers.
 */
public final class IdType {

    public enum Kind {
        SEARCH("search"),
        UPLOAD("upload");

        private final String value;

        Kind(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
