/**
 * Holds a coordinate pair that toString prints shifted right by 8, together with kind, index, two
 * tick values and a next link forming a singly linked chain. Both constructors leave index at -1
 * and next null. snapshot copies every field except next into a new node. releaseChain recurses to
 * the tail and clears each link on the way back.
 */
public final class Position {

    public Position() {
        xPos = -1;
        yPos = -1;
        next = null;
        index = -1;
    }

    public int kind;
    public int index;
    public int lastTick;
    public int savedTick;
    public int xPos;
    public int yPos;
    public Position next;

    public Position(int nX, int nY) {

        xPos = nX;
        yPos = nY;
        next = null;
        index = -1;
    }

    public final String toString() {

        return ("x:" + (xPos >> 8)) + " y:" + (yPos >> 8);
    }

    public final void saveTick() {

        savedTick = lastTick;
    }

    /**
     * A copy of this position with its kind, index and ticks; the copy starts a chain of its own.
     */
    public final Position snapshot() {

        Position copy = new Position(xPos, yPos);
        copy.kind = kind;
        copy.index = index;
        copy.lastTick = lastTick;
        copy.savedTick = savedTick;
        return copy;
    }

    public final void releaseChain() {

        if (next != null) {
            next.releaseChain();
            next = null;
        }
    }
}
