/*
 * Tests one Position through its defaults, 8-bit fixed-point coordinates, tick saving, chain
 * release and snapshot copying, each step reusing the objects set up before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Position records.
 */
public class PositionTest {

    @Test
    public void positionsRecordSaveReleaseAndCopy() {
        Position unset = new Position();
        assertEquals(-1, unset.xPos);
        assertEquals(-1, unset.index);

        // Coordinates are stored shifted left by 8, so toString prints 300 and 150.
        Position p = new Position(300 << 8, 150 << 8);
        assertEquals("x:300 y:150", p.toString());
        p.lastTick = 12;
        p.saveTick();
        assertEquals(12, p.savedTick);

        p.next = new Position(1, 2);
        p.next.next = unset;
        // Both the head's and the last node's next links must end up null.
        p.releaseChain();
        assertNull(p.next);
        assertNull(unset.next);

        // p is relinked first, so the null next on the copy shows snapshot leaves the link out.
        p.next = unset;
        Position copy = p.snapshot();
        assertNotSame(p, copy);
        assertEquals(p.xPos, copy.xPos);
        assertEquals(p.yPos, copy.yPos);
        assertEquals(12, copy.savedTick);
        assertNull(copy.next);
    }
}
