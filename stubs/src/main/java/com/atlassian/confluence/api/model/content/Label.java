package com.atlassian.confluence.api.model.content;

/**
 * Stand-in for the Confluence API label, with the global prefix.
 */
public final class Label {

    private final String prefix;
    private final String label;

    private Label(String prefix, String label) {
        this.prefix = prefix;
        this.label = label;
    }

    public static LabelBuilder builder(String name) {
        return new LabelBuilder(name);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Builds a label.
     */
    public static final class LabelBuilder {
        private final String name;

        private LabelBuilder(String name) {
            this.name = name;
        }

        /**
         * The prefix is always global here, while Confluence's label builder can set another.
         */
        public Label build() {
            return new Label("global", name);
        }
    }
}
