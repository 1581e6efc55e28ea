/*
 * Reads framed packets from an input stream, decodes each payload to a string and queues it for
 * other threads to take with pollMessage. Incoming bytes are appended to inBuffer, either by the
 * background thread that start launches or by a caller using readAvailable. After bytes arrive,
 * parsePackets scans for "PMe" headers, inflates compressed payloads into outBuffer, and compacts
 * any leftover bytes to the front of the buffer. expectedLength and inPacket are shared between
 * the parser and run. run uses them to decide how many bytes to read in bulk before parsing again.
 * When the stream ends or stop is called, run releases the buffers, but messages already queued
 * can still be polled.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public final class PacketReader implements Runnable
{
    /**
     * When true, a packet that ends exactly at the last buffered byte empties the buffer at once
     * instead of going through the compaction path.
     */
    public boolean autoClear = true;
    /**
     * Holds the payload size of a recognised header whose payload is still incomplete, and -1 when
     * no header is pending.
     */
    private int expectedLength = -1;
    /**
     * Set once a full eight-byte header has been seen, and cleared when its packet has been
     * dispatched or rejected.
     */
    private boolean inPacket = false;
    /**
     * Raw bytes awaiting parsing. With the payload cap in parsePackets, the largest packet is
     * 30712 + 8 = 30720 bytes, which fits exactly.
     */
    public byte[] inBuffer = new byte[30720];
    /**
     * Inflate target, reused for every compressed packet. Its size also caps the decompressed
     * length of one message.
     */
    public byte[] outBuffer = new byte[40960];
    public ZStream decoder = new ZStream();
    public int bufferLength = 0;
    public InputStream input = null;
    public boolean endOfStream = false;
    /**
     * Queue of decoded messages shared between the reader thread and pollers. Every access
     * synchronizes on the vector itself.
     */
    public Vector messages = new Vector();

    public PacketReader(InputStream inputStream, ChatSession chatSession)
    {
        input = inputStream;
    }

    /**
     * Must be called once, after construction, to begin reading on a new thread. readAvailable is
     * the alternative for callers that read synchronously.
     */
    public final void start()
    {
        try
        {
            int i = 0;
            while (i < 20480)
            {
                inBuffer[i] = 0;
                i++;
            }
        }
        catch (Exception e) {}
        // Resets the buffer length so the new thread starts with an empty buffer.
        bufferLength = 0;
        new Thread(this).start();
    }

    /**
     * Returns the oldest queued message, or null when the queue is empty, so callers poll rather
     * than block.
     */
    public final String pollMessage()
    {
        String ret = null;
        synchronized (messages)
        {
            if (messages.size() > 0)
            {
                String firstString = (String)messages.elementAt(0);
                ret = new String(firstString);
                messages.removeElementAt(0);
            }
            messages.notify();
        }
        return ret;
    }

    /**
     * Echoes the message to standard output, then appends it at the tail so pollMessage returns
     * messages in arrival order.
     */
    private void addMessage(String msg)
    {
        System.out.println(msg);

        synchronized (messages)
        {
            messages.addElement(msg);
            messages.notify();
        }
    }

    /**
     * Prints the decoder's message only when the status is nonzero and a message is set. A zero
     * status prints nothing.
     */
    private static void logDecoderStatus(
        ZStream zstream,
        int statusCode)
    {
        if (statusCode != 0 && zstream.message != null)
        {
            System.out.print((new StringBuffer()).append(zstream.message).append(" ").toString());
        }
    }


    // PME packet format:
    // Bytes 0-2: "PMe"
    // Byte 3: content-encoding (bit 0 set = compressed, clear = uncompressed)
    // Bytes 4-7: int containing the size of the payload
    // Byte 8-end: actual data
    private void parsePackets()
    {
        try
        {
            int numSkipped = 0;

            if (bufferLength < 8)
            {
                return;
            }

            // Stops two bytes short of the end because the three header bytes are compared at
            // once.
            for (int index = 0; index < bufferLength - 2; index++)
            {
                if (inBuffer[index] == 80 && inBuffer[index + 1] == 77 && inBuffer[index + 2] == 101)
                {
                    // The size is read only once all eight header bytes are buffered.
                    if (bufferLength - index < 8)
                    {
                        return;
                    }
                    inPacket = true;
                    int contentEncoding = inBuffer[index + 3] & 1;
                    ByteBuffer sizeBytes = ByteBuffer.allocate(4);
                    sizeBytes.writeByte(inBuffer[index + 4]);
                    sizeBytes.writeByte(inBuffer[index + 5]);
                    sizeBytes.writeByte(inBuffer[index + 6]);
                    sizeBytes.writeByte(inBuffer[index + 7]);
                    int payloadLength = sizeBytes.readInt(0);
                    // A size below zero or above 30712 could never fit in inBuffer, so the whole
                    // buffer is discarded instead of waiting for bytes that cannot arrive.
                    if (payloadLength < 0 || payloadLength > inBuffer.length - 8)
                    {
                        clearBuffer();
                        expectedLength = -1;
                        inPacket = false;
                        return;
                    }
                    expectedLength = payloadLength;
                    int headerPlusPayloadLen = payloadLength + 8;
                    int currentMsgLen = bufferLength - index;
                    // The payload is not fully buffered yet. expectedLength and inPacket stay set
                    // so run knows how many more bytes to read.
                    if (currentMsgLen < headerPlusPayloadLen)
                    {
                        return;
                    }
                    byte[] msg = new byte[payloadLength];
                    int offset = index + 8;
                    for (int idx = 0; idx < payloadLength; idx++)
                    {
                        msg[idx] = inBuffer[offset];
                        offset++;
                    }
                    if (contentEncoding == 1)
                    {
                        try
                        {
                            long maxOutSize = 40960L;
                            decoder.inputBuffer = msg;
                            decoder.inputIndex = 0;
                            decoder.outputBuffer = outBuffer;
                            decoder.outputIndex = 0;
                            int initStatusCode = decoder.initInflate();
                            logDecoderStatus(decoder, initStatusCode);
                            // Feeding one input byte and allowing one output byte per call keeps
                            // the loop stepwise. It ends on a status of 1, when 40960 bytes have
                            // been produced, or when every payload byte has been consumed.
                            while(decoder.totalOut < maxOutSize && decoder.totalIn < payloadLength)
                            {
                                decoder.availableOut = (decoder.availableIn = 1);
                                int inflateStatusCode;
                                if ((inflateStatusCode = decoder.inflate(0)) == 1)
                                {
                                    break;
                                }

                                logDecoderStatus(decoder, inflateStatusCode);
                            }

                            int endInflateStatusCode = decoder.endInflate();
                            logDecoderStatus(decoder, endInflateStatusCode);
                            try
                            {
                                // Only the first totalOut bytes of outBuffer hold this message.
                                // Bytes beyond that may be left over from an earlier packet.
                                addMessage(new String(Utf8Codec.decode(outBuffer, 0, (int)decoder.totalOut)));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        catch (Exception eDeflate)
                        {
                            eDeflate.printStackTrace();
                        }
                    }
                    else
                    {
                        String plainText = new String(Utf8Codec.decode(msg, 0, msg.length));
                        addMessage(new String(plainText));
                    }
                    expectedLength = -1;
                    inPacket = false;
                    // autoClear drops every buffered byte when no bytes follow this packet; bytes
                    // after it are kept and scanned as below.
                    if (autoClear && currentMsgLen == headerPlusPayloadLen)
                    {
                        for (int k = 0; k < bufferLength; k++)
                        {
                            inBuffer[k] = 0;
                        }

                        bufferLength = 0;
                        return;
                    }
                    else
                    {
                        // numSkipped equals index here, because it counts the non-header positions
                        // scanned since the last restart. newLen is therefore the number of bytes
                        // after this packet. Example: 30 bytes buffered, 2 junk bytes, then an
                        // 18-byte packet gives 30 - 18 - 2 = 10, copied from position 20. The junk
                        // before the header is dropped as well.
                        int newLen = bufferLength - headerPlusPayloadLen - numSkipped;
                        numSkipped = 0;
                        if (newLen <= 0)
                        {
                            for (int k = 0; k < bufferLength; k++)
                            {
                                inBuffer[k] = 0;
                            }

                            bufferLength = 0;
                            return;
                        }
                        else
                        {
                            int copyFrom = index + headerPlusPayloadLen;
                            int copyLen = newLen;
                            byte copyBuffer[] = new byte[copyLen];
                            for (int z = 0; z < copyLen; z++)
                            {
                                copyBuffer[z] = inBuffer[copyFrom];
                                copyFrom++;
                            }

                            for (int z = 0; z < copyLen; z++)
                            {
                                inBuffer[z] = copyBuffer[z];
                            }

                            bufferLength = copyLen;
                            // restart the scan at the start of the compacted buffer
                            index = -1;
                        }
                    }
                }
                else
                {
                    // Bytes that do not start a header are counted here and later discarded by the
                    // compaction.
                    numSkipped++;
                }
            }

        }
        catch (Exception e)
        {
            // Any exception while parsing leaves the buffer as it is, and the next call scans it
            // again.
            return; // In case array index goes out of bounds
        }

        return;
    }

    public final void run()
    {
        int numBytesRead = 0;
        try
        {
            while (!endOfStream)
            {
                // Each pass starts by reading one byte at a time, parsing after every byte until a
                // header is recognised.
                inPacket = false;
                int x = 0;

                int numAvailable = 0;
                if ((numAvailable = input.available()) == 0)
                {
                    try
                    {
                        Thread.currentThread();
                        Thread.sleep(50L);
                    }
                    catch (Exception e) { }
                }
                else
                {
                    // This byte-by-byte phase finds where a packet starts without reading past its
                    // header.
                    while (numAvailable > 0 && !inPacket)
                    {
                        if ((x = input.read()) == -1)
                        {
                            endOfStream = true;
                        }
                        appendByte(x);
                        int lengthBefore = expectedLength;
                        parsePackets();
                        numAvailable--;
                        if (inPacket)
                        {
                            // Counts from the pass that found the header on, not from this pass.
                            numBytesRead = lengthBefore == -1 ? 0 : numBytesRead + 1;
                        }
                    }
                    // Once a header is known, the remaining available bytes are read without
                    // parsing. Reading stops when numBytesRead reaches expectedLength - 1, so one
                    // parse can then dispatch the packet.
                    numAvailable = input.available();
                    while (numAvailable > 0)
                    {
                        if ((x = input.read()) == -1)
                        {
                            endOfStream = true;
                            break;
                        }
                        appendByte(x);
                        numAvailable--;
                        numBytesRead++;
                        if (numBytesRead == expectedLength - 1)
                        {
                            break;
                        }
                    }

                    // Ending here skips the final parse, so bytes read in this pass are never
                    // decoded.
                    if (endOfStream)
                    {
                        break;
                    }
                    parsePackets();
                }
            }

        }
        catch (Exception e)
        {
            // A read failure ends the loop the same way as end of stream.
            endOfStream = true;
        }

        // Buffers are nulled once reading stops, so no parse may run after this point. The message
        // queue is kept.
        releaseBuffers();

        try
        {
            System.gc();
            return;
        }
        catch (Exception e) { }
    }

    private void appendByte(int x)
    {
        // A full buffer is wiped before the new byte is stored, so the new byte becomes the first
        // one in the buffer.
        if (bufferLength >= inBuffer.length)
        {
            clearBuffer();
        }
        inBuffer[bufferLength] = (byte)x;
        bufferLength++;
    }

    private void clearBuffer()
    {
        for (int k = 0; k < bufferLength && k < inBuffer.length; k++)
        {
            inBuffer[k] = 0;
        }
        bufferLength = 0;
    }

    /**
     * After this call, any further appendByte or parsePackets call fails on the nulled arrays.
     * Only pollMessage remains usable.
     */
    public final void releaseBuffers()
    {
        inBuffer = null;
        outBuffer = null;
        decoder = null;
    }

    /**
     * Waits up to timeout milliseconds in 100 ms steps, returning as soon as bytes are available
     * or an error occurs. Example: a timeout of 250 gives 2 steps, about 200 ms, and a timeout of
     * 50 still gives 1 step.
     */
    public final void waitForData(int timeout)
    {
        int numIterations = 0;
        if ((numIterations = timeout / 100) <= 0)
        {
            numIterations = 1;
        }

        int i = 0;
        while (i < numIterations)
        {
            try
            {
                if (input.available() <= 0)
                {
                    Thread.currentThread();
                    Thread.sleep(100L);
                    i++; 
                }
                else
                {
                    return;
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * A synchronous read: waits 100 ms if nothing is available, drains every available byte, then
     * parses once. It returns false on end of stream or an I/O error and true otherwise.
     */
    public final boolean readAvailable()
    {
        try
        {
            if (input.available() <= 0)
            {
                try
                {
                    Thread.currentThread();
                    Thread.sleep(100L);
                }
                catch (Exception e) { }
            }
            int x = 0;
            while (input.available() > 0)
            {
                if ((x = input.read()) == -1)
                {
                    endOfStream = true;
                    break;
                }
                else
                {
                    appendByte(x);
                }
            }
            if (endOfStream)
            {
                return false;
            }
            parsePackets();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Only sets the flag. run notices it at the top of its next pass, then releases the buffers.
     */
    public final void stop()
    {
        endOfStream = true;
    }
}
