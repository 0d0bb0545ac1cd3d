/*
 * Checks Character's motion in fixed point, where positions and speeds are scaled by 256, by
 * calling its steering and jump methods directly and stepping update. update takes the floor's y,
 * or -1 for no floor.
 */
package engine.midlet.motorolaA835;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterTest {

	@Test
	public void landingStopsTheFallAndQueuesTheNextJump() {
		Character c = new Character(20480, 30000);
		c.tryJump();
		assertEquals("no jump before landing", 0, c.getVelocityY());
		// From rest, one frame of falling gives speed -768, and y grows by 768.
		c.update(-1);
		assertEquals(30768, c.getY()); // falling moves y down by the speed
		// Reaching the floor snaps y to 32000, stops the fall and queues one jump.
		c.update(32000);
		assertEquals(32000, c.getY());
		assertEquals(0, c.getVelocityY());
		assertTrue(c.jumpQueued);
		c.tryJump();
		assertEquals(15 << 8, c.getVelocityY());
		assertFalse(c.isHighJump());
		assertFalse(c.jumpQueued);
		c.tryJump();
		// The queued jump has been used, so a second try changes nothing.
		assertEquals("one jump per landing", 15 << 8, c.getVelocityY());
	}

	@Test
	public void jumpingAtSpeedIsAHighJump() {
		Character c = new Character(20480, 30000);
		c.accelerateRight();
		c.accelerateRight();
		// Two accelerations give 1536, that is 6 px per frame.
		assertEquals(1536, c.getVelocityX());
		c.update(32000);
		c.tryJump();
		// 3840 is 15 << 8, the standing jump, so a faster jump means the run raised it.
		assertTrue(c.getVelocityY() > 3840);
		assertTrue(c.isHighJump());
	}

	@Test
	public void frictionSlowsAndStopsTheRun() {
		Character c = new Character(20480, 30000);
		c.accelerateRight();
		c.update(32000);
		assertEquals(1024, c.getVelocityX());
		for (int i = 0; i < 5; i++) c.update(32000);
		assertEquals(0, c.getVelocityX());
		c.accelerateLeft();
		for (int i = 0; i < 6; i++) c.update(32000);
		assertEquals(-1, c.getVelocityX());
	}

	@Test
	public void sideBoundsReverseTheSpeed() {
		Character c = new Character(33000, 30000);
		c.accelerateRight();
		c.update(32000);
		// Past the right edge, x still moves by 536 and the speed flips to -1024.
		assertEquals(33536, c.getX());
		assertEquals(-1024, c.getVelocityX());
		c = new Character(4000, 30000);
		c.accelerateLeft();
		c.update(32000);
		assertEquals(3840, c.getX());
		assertEquals(1024, c.getVelocityX());
	}

	@Test
	public void fallSpeedIsCapped() {
		Character c = new Character(20480, 0);
		for (int i = 0; i < 10; i++) c.update(-1);
		// Ten frames without a floor end at -2560, that is -10 << 8, and go no faster.
		assertEquals(-2560, c.getVelocityY());
	}
}
