/*
 * Holds one voice box message and converts it to and from a single semicolon-separated line of
 * key=value pairs. serialize writes seven fields in a fixed order; parse splits a line back into
 * fields and hands each to parseField, which sets the matching member. recordId and extra are not
 * part of the line; RecordCache sets recordId from the store.
 */
package unnamed;

public final class VoiceBoxMessage {
    public int recordId;
    public String user = "";
    public boolean read = false;
    public String date;
    public String time;
    public String url;
    public String tag;
    public String description;
    public String extra = null;

    public VoiceBoxMessage(String user, boolean read, String url, String tag, String description, String date, String time) {
        this.user = user;
        this.read = read;
        this.url = url;
        this.tag = tag;
        this.description = description;
        this.date = date;
        this.time = time;
    }

    public VoiceBoxMessage() {
    }

    /**
     * Null fields are written as the text "null", which parseField skips, so after a round trip
     * such a field keeps whatever value the receiving object already had.
     */
    public final String serialize() {
        String readText = "false";
        if (this.read) {
            readText = "true";
        }

        return "usr=" + this.user + ";read=" + readText + ";url=" + this.url + ";tag=" + this.tag + ";desc=" + this.description + ";date=" + this.date + ";time=" + this.time;
    }

    public final void setTagAndDescription(String tag, String description) {
        this.tag = tag;
        this.description = description;
    }

    public final void parse(String line) {
        String remaining = line;

        // Splitting from the end lets a value keep '=' signs. A ';' at position 0 stops the loop,
        // and the rest is passed on whole.
        for(int separator = line.lastIndexOf(';'); separator > 0; separator = remaining.lastIndexOf(';')) {
            String field = remaining.substring(separator + 1);
            remaining = remaining.substring(0, separator);
            this.parseField(field);
        }

        // Example: "usr=a;read=true" first yields "read=true", then the loop ends and "usr=a" is
        // parsed here.
        this.parseField(remaining);
    }

    private void parseField(String field) {
        int separator;
        // Fields with no '=' or with a leading '=' are ignored, and unknown keys are ignored too.
        if ((separator = field.indexOf('=')) > 0) {
            String key = field.substring(0, separator);
            String value;
            // An '=' at the end gives an empty value rather than leaving the field unchanged.
            if (separator == field.length() - 1) {
                value = "";
            } else {
                value = field.substring(separator + 1);
            }

            // Keys match in any case, and for every key but read the text "null" in any case
            // leaves the field as it was.
            if (key.equalsIgnoreCase("usr")) {
                if (!value.equalsIgnoreCase("null")) {
                    this.user = value;
                }
            } else if (key.equalsIgnoreCase("read")) {
                // Any value other than "true" in any case, including an empty one, sets read to
                // false.
                if (value.equalsIgnoreCase("true")) {
                    this.read = true;
                } else {
                    this.read = false;
                }
            } else if (key.equalsIgnoreCase("url")) {
                if (!value.equalsIgnoreCase("null")) {
                    this.url = value;
                }
            } else if (key.equalsIgnoreCase("tag")) {
                if (!value.equalsIgnoreCase("null")) {
                    this.tag = value;
                }
            } else if (key.equalsIgnoreCase("desc")) {
                if (!value.equalsIgnoreCase("null")) {
                    this.description = value;
                }
            } else if (key.equalsIgnoreCase("date")) {
                if (!value.equalsIgnoreCase("null")) {
                    this.date = value;
                }
            } else if (key.equalsIgnoreCase("time") && !value.equalsIgnoreCase("null")) {
                this.time = value;
            }

        }
    }
}
