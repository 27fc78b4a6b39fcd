// Stand-in for androidx.room:room-rxjava2 (see RxRoom.java).
package androidx.room;

/** Stand-in (room-rxjava2 not served): thrown by generated Rx Single queries that find no row. */
public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
