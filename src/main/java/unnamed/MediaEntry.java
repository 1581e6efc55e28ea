package unnamed;

/**
 * One queued photo of the outbox, kept as one "file=<fileName>;url=<uploadUrl>" record in the
 * "FileOutBox" record store. index is the record id, which the outbox sets; it is not stored.
 */
public final class MediaEntry {
    public int index;
    public String fileName;
    public String uploadUrl;

    public MediaEntry() {
    }

    public MediaEntry(int index, String fileName, String uploadUrl) {
        this.index = index;
        this.fileName = fileName;
        this.uploadUrl = uploadUrl;
    }

    public final String serialize() {
        return "file=" + this.fileName + ";url=" + this.uploadUrl;
    }

    /**
     * Splits at the last ";url=", so a file URL keeps any ';' or '=' it holds. The text "null"
     * comes back as null.
     */
    public final void parse(String line) {
        int separator = line.lastIndexOf(";url=");
        String file = line;
        this.uploadUrl = null;
        if (separator >= 0) {
            file = line.substring(0, separator);
            this.uploadUrl = line.substring(separator + 5);
            if (this.uploadUrl.equals("null")) {
                this.uploadUrl = null;
            }
        }
        if (file.startsWith("file=")) {
            file = file.substring(5);
        }
        this.fileName = file.equals("null") ? null : file;
    }
}
