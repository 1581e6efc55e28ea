package unnamed;

import java.io.IOException;

public class ParseException extends IOException {
    public Exception cause;
    public ParseException(String message, Exception cause, int row, int col) {
        super((message != null ? message : "ParseException")
                + " @" + row + ":" + col);
        this.cause = cause;
    }

    public void printStackTrace() {
        super.printStackTrace();
        if (cause != null)
            cause.printStackTrace();
    }

}
