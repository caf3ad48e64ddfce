/*
 * Declares a transport's lifecycle and byte I/O, and every method may throw any checked Exception.
 */
package et.song.tg.face;

/** The transport that a caller opens, writes to, reads from and closes. */
public interface ITg {

    void open(IFinish finish) throws Exception;

    void close() throws Exception;

    void ioctl(int opt) throws Exception;

    int read(byte[] data, int length) throws Exception;

    int write(byte[] data, int length) throws Exception;
}
