/*
 * Reads a resource bundled with the application through a DataInputStream, either one byte at a
 * time or as the whole remaining content decoded as UTF-8.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader {

    private DataInputStream dataStream = null;
    private InputStream rawStream = null;

    public DataReader(String path) {
        rawStream = getClass().getResourceAsStream(path);
        dataStream = new DataInputStream(rawStream);
    }

    public final void close() throws IOException {
        dataStream.close();
    }

    public final byte readByte() throws IOException {
        byte[] buffer = new byte[1];
        // At the end of the stream read returns -1 and leaves the array untouched, so the method
        // then returns 0.
        dataStream.read(buffer);
        return buffer[0];
    }

    public final String readAll() throws IOException {
        // skips the three leading bytes before the text
        byte[] text = new byte[dataStream.available() - 3];
        dataStream.read();
        dataStream.read();
        dataStream.read();
        // The array was sized as available() minus 3, so this reads the rest of the stream, even
        // when it comes in several reads; e.g. 103 available bytes give 100 bytes of text.
        dataStream.readFully(text);
        return new String(text, "UTF-8");
    }
}
