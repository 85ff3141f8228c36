/*
 * Tests ActorHelper through a game that Game.startPaused builds without its loop running, working
 * on sprites that Game.entity looks up by id. Each test sets the fields it needs on these shared
 * static sprites, calls ActorHelper, and checks the animation, motion, facing and stored fields
 * that result. Fields that other tests read, such as owner and the player's held entity, are put
 * back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * ActorHelper's actions and queries on the sprites that the game built from its
 * level (2: type 30 at (330, 150); 3: type 1; 5: type 4 below the water line at 260).
 */
public class ActorTest {

    private Sprite actor;

    @Before
    public void startGame() throws Exception {
        // Sets position, motion and action by hand, so each test starts from these values whatever
        // an earlier test left.
        Game.startPaused();
        actor = Game.entity(2);
        actor.xPos = 330 << 8;
        actor.yPos = 150 << 8;
        actor.velX = 0;
        actor.velY = 0;
        actor.action = 0;
    }

    @Test
    public void actionsQueueAnimationsMoveFlipRestoreAndAreStored() {
        actor.direction = 2;
        // Direction 2 moves left: -1280 is 5 whole units a frame, so xPos goes from 84480 to
        // 83200.
        ActorHelper.performAction(actor, 24);
        assertEquals(71, actor.anim);
        assertEquals(1, actor.loops);
        assertEquals(-1280, actor.velX);
        assertEquals((330 << 8) - 1280, actor.xPos);
        assertEquals(-1280, actor.savedVelX);
        // toAngle(180) is 180 * 256 / 360 = 128, the left-facing angle that Orientation.setFlipped
        // gives.
        assertEquals(GameCanvas.toAngle(180), actor.facing);
        assertEquals(24, actor.action);

        // Action 11 is expected to stop the motion left by action 24 and to play animation 54 for
        // ever.
        ActorHelper.performAction(actor, 11);
        assertEquals(0, actor.velX);
        assertEquals(54, actor.anim);
        assertEquals(-1, actor.loops);

        actor.states[10] = 0;
        ActorHelper.performAction(actor, 41);
        assertEquals(0, actor.states[10]);

        int hits = actor.hits;
        ActorHelper.performAction(actor, 45);
        assertEquals(hits + 1, actor.hits);

        ActorHelper.performAction(actor, 86);
        assertEquals(GameCanvas.position.xPos, actor.xPos);
        assertEquals(GameCanvas.position.yPos, actor.yPos);
        assertEquals(93, actor.anim);
    }

    @Test
    public void action27AndIdleChecksSeeThePreviousAction() {
        actor.action = 47;
        // The first call follows action 47 and gives 66; the second follows action 27 and gives 9.
        ActorHelper.performAction(actor, 27);
        assertEquals(66, actor.anim);
        ActorHelper.performAction(actor, 27);
        assertEquals(9, actor.anim);
        assertTrue(ActorHelper.isIdleAction(actor));
        assertFalse(ActorHelper.isAttackAction(actor));

        // stopIfIdle is given a runner here and only here, and it moves the idle action 27 to 1.
        actor.owner = new ScriptRunner();
        ActorHelper.stopIfIdle(actor);
        assertEquals(1, actor.action);
        assertFalse(ActorHelper.isIdleAction(actor));
        actor.owner = null;
    }

    @Test
    public void queriesAnswerFromTheSpritesState() {
        Sprite other = Game.entity(5);
        other.xPos = 360 << 8;
        other.yPos = 230 << 8;
        // dx 30 and dy 80, halved to 40: distance 50, inclusive.
        assertEquals(50, ActorHelper.computeDistance(actor, other, 50));
        assertEquals(-1, ActorHelper.computeDistance(actor, other, 49));
        // computeCode gives 8 because the other sprite is lower (230 > 150) and 4 because it is to
        // the right (360 > 330).
        assertEquals(8 | 4, actor.moveCode);

        actor.target = other;
        ActorHelper.setTarget(actor, null);
        assertSame(other, actor.previousTarget);
        assertEquals(GameCanvas.toAngle(180), actor.facing);

        actor.velX = 100;
        actor.velY = 200;
        ActorHelper.applyMotion(actor);
        assertEquals((330 << 8) + 100, actor.xPos);
        assertEquals((150 << 8) + 200, actor.yPos);

        Sprite player = GameCanvas.player;
        player.held = Game.entity(3);
        player.held.states[3] = 3;
        assertTrue(ActorHelper.isRiding(player));
        assertFalse(ActorHelper.isRidingOther(player));
        player.held = null;
    }

    @Test
    public void canMoveBranchesAndSpeedLimits() {
        assertTrue(ActorHelper.canMove(Game.entity(3)));
        assertTrue(ActorHelper.canMove(actor));
        // 256 is a vertical speed of one whole unit a frame, which StateChecks.isAirborne counts
        // as in the air.
        actor.velY = 256;
        assertFalse(ActorHelper.canMove(actor));
        actor.velY = 0;
        actor.blocked = true;
        assertFalse(ActorHelper.canMove(actor));
        actor.blocked = false;
        Sprite diver = Game.entity(5);
        // 280 is below the water line of 260, so isSubmerged is true; 250 is above it.
        diver.yPos = 280 << 8;
        assertTrue(ActorHelper.canMove(diver));
        diver.yPos = 250 << 8;
        assertFalse(ActorHelper.canMove(diver));
        assertFalse(ActorHelper.canMove(GameCanvas.player));

        actor.action = 12;
        assertEquals(320, ActorHelper.getSpeedLimitX(actor));
        assertEquals(512, ActorHelper.getSpeedLimitY(actor));
        // With action 12, the 4000 is expected to be cut to the Y limit of 512.
        actor.velY = 4000;
        ActorHelper.applyMotion(actor);
        assertEquals(512, actor.velY);
    }
}
