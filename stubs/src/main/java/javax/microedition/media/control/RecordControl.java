/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.RecordControl (not in microemu-midp
 * 2.0.4): the microphone's recording control. Implemented by standin.media.StandInPlayer for capture://audio.
 * On the class path ahead of microemu-midp.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void setRecordLocation(String locator) throws IOException, MediaException;

    String getContentType();

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    int setRecordSizeLimit(int size) throws MediaException;

    void reset() throws IOException;
}
