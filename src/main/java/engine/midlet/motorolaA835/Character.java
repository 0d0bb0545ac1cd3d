/*
 * Tracks one character's position, velocity, timers and animation frame; the input methods change
 * velocity and timers, and update advances everything once per call. accelerateLeft and
 * accelerateRight add 1280 to velocityX in one direction, capped at 1536, or at 2048 while
 * boostTimer is positive; facing 1 swaps which way each one pushes. tryJump only launches after
 * update has been given a ground height other than -1, because that landing is what sets
 * jumpQueued. update counts down the shield and invulnerability timers, applies friction and
 * gravity, and keeps x within 3840..33536. It then picks an animation state and its frame range,
 * moves or grounds y, and returns a sum derived from height and vertical speed.
 */
package engine.midlet.motorolaA835;

class Character {

	protected int minFrame = 0;
	protected int maxFrame = 4;
	protected int jumpFrame = 5;
	protected int highJumpMinFrame = 6;
	protected int highJumpMaxFrame = 17;
	protected int walkMinFrame = 18;
	protected int walkMaxFrame = 22;

	protected int animState = 0;
	protected int idleState = 0;
	protected int jumpState = 1;
	protected int highJumpState = 2;
	protected int walkState = 3;

	protected int animTimer;

	protected int x;
	protected int y;
	protected int velocityX;
	protected int velocityY;

	protected int frame = 0;

	protected boolean jumpQueued = false;

	protected boolean highJump = false;

	protected int boostTimer;
	protected int facing;

	protected int invulnTimer;
	protected int shieldTimer;

	Character(int theX, int theY) {
		x = theX;
		y = theY;
		velocityX = 0;
		velocityY = 0;
		animTimer = 0;
		boostTimer = 0;
		facing = 0;
		invulnTimer = 0;
	}

	public void boost() {
		// Nothing in this class counts boostTimer down, so it stays positive until stopBoost or
		// reset.
		boostTimer = 2;
	}

	public void stopBoost() {
		boostTimer = 0;
	}

	public void turnAround() {
		if (facing == 0) {
			facing = 1;
		} else {
			facing = 0;
		}
	}

	public void activateShield() {
		shieldTimer = 80;
	}

	public void activateInvuln() {
		invulnTimer = 50;
	}

	public boolean isHighJump() {
		return highJump;
	}

	public int getFrame() {
		return frame;
	}

	public void accelerateLeft() {
		if (facing == 0) {
			// From rest, one call gives -1280 and a second gives -2560, which is clamped to -1536
			// without boost or left as -2048 with it.
			velocityX -= 1280;
			if (boostTimer > 0) {
				if (velocityX < -2048) {
					velocityX = -2048;
				}
			} else {
				if (velocityX < -1536) {
					velocityX = -1536;
				}
			}
		} else {
			if (boostTimer > 0) {
				velocityX += 1280;
				if (velocityX > 2048) {
					velocityX = 2048;
				}
			} else {
				velocityX += 1280;
				if (velocityX > 1536) {
					velocityX = 1536;
				}
			}
		}
	}

	public void accelerateRight() {
		if (facing == 0) {
			if (boostTimer > 0) {
				velocityX += 1280;
				if (velocityX > 2048) {
					velocityX = 2048;
				}
			} else {
				velocityX += 1280;
				if (velocityX > 1536) {
					velocityX = 1536;
				}
			}
		} else {
			velocityX -= 1280;
			if (boostTimer > 0) {
				if (velocityX < -2048) {
					velocityX = -2048;
				}
			} else {
				if (velocityX < -1536) {
					velocityX = -1536;
				}
			}
		}
	}

	public void tryJump() {
		int velX;
		// A jump needs jumpQueued (set on landing), y above 0 and zero vertical speed. A
		// horizontal speed of 1536 without shield gives (10*1536/1536 + 15) << 8 = 6400, which is
		// over 3840 and sets highJump. Speeds under 154 never do.
		if (jumpQueued) {
			if (y > 0) {
				if (velocityY == 0) {
					if (velocityX > 0) {
						velX = velocityX;
					} else {
						velX = -velocityX;
					}
					if (shieldTimer == 0) {
						velocityY = 10 * velX;
					} else {
						velocityY = 15 * velX;
					}
					// Integer division truncates: a speed of 300 without shield gives 3000 / 1536
					// = 1, then 16 << 8 = 4096, which already counts as a high jump.
					velocityY /= 1536;
					velocityY += 15;
					velocityY = velocityY << 8;
					if (velocityY > 3840) {
						highJump = true;
					}
					jumpQueued = false;
				}
			}
		}
	}

	public void reset(int theX, int theY) {
		x = theX;
		y = theY;
		velocityX = 0;
		velocityY = 0;
		animTimer = 0;
		frame = minFrame;
		animState = idleState;
		jumpQueued = false;
		highJump = false;
		boostTimer = 0;
		facing = 0;
		invulnTimer = 0;
		shieldTimer = 0;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getVelocityX() {
		return velocityX;
	}

	public int getVelocityY() {
		return velocityY;
	}

	void translateY(int val) {
		// While invulnTimer is positive, outside vertical shifts are dropped, but update still
		// moves y.
		if (invulnTimer > 0) {
			return;
		}
		y += val;
	}

	public int update(int groundHeight) {
		int retval = 0;

		if (invulnTimer > 0) {
			invulnTimer--;
		}
		if (shieldTimer > 0) {
			shieldTimer--;
		}

		// Friction takes 256 per call. Positive speeds stop at 0, while negative ones stop at -1,
		// which the walk test below treats as standing still: -300 becomes -44, then -1.
		if (velocityX > 0) {
			velocityX -= 256;
			if (velocityX < 0) {
				velocityX = 0;
			}
		} else if (velocityX < -1) {
			velocityX += 256;
			if (velocityX > -1) {
				velocityX = -1;
			}
		}

		x += velocityX;

		// Hitting either x bound reverses the speed, so the character bounces back.
		if (x > 33536) {
			velocityX = -velocityX;
			x = 33536;
		}

		if (x < 3840) {
			velocityX = -velocityX;
			x = 3840;
		}

		// Gravity takes 768 from velocityY each call, and the floor below stops the fall speed at
		// -2560.
		velocityY -= 768;

		// clamp y velocity
		if (velocityY < -2560) {
			velocityY = -2560;
		}

		animState = idleState;
		if (velocityX < -1 || velocityX > 0) {
			animState = walkState;
		}
		// jumpState needs jumpQueued to be false, which holds only after a landing has been used
		// by tryJump.
		if (jumpQueued == false && velocityY >= 100) {
			animState = jumpState;
		}
		// highJump only survives while velocityY is at least 100.
		if (highJump && velocityY >= 100) {
			animState = highJumpState;
		} else {
			highJump = false;
		}

		switch (animState) {
		case 0: // idle
			// With 30 added per call, the timer first exceeds 255 on the ninth call, so idle
			// frames 0..4 advance once every nine calls.
			animTimer += 30;
			if (animTimer > 255) {
				animTimer = 0;
				frame++;
				if (frame > maxFrame || frame < minFrame) {
					frame = minFrame;
				}
			}
			if (frame > maxFrame || frame < minFrame) {
				frame = minFrame;
			}
			break;
		case 1: // jump
			frame = jumpFrame;
			break;
		case 2: // high jump
			// 480 already exceeds 255, so the high-jump frames advance on every call.
			animTimer += 480;
			if (animTimer > 255) {
				animTimer = 0;
				frame++;
				if (frame > highJumpMaxFrame || frame < highJumpMinFrame) {
					frame = highJumpMinFrame;
				}
			}
			if (frame > highJumpMaxFrame || frame < highJumpMinFrame) {
				frame = highJumpMinFrame;
			}
			break;
		case 3: // walk
			if (velocityX > 0) {
				// The walk timer grows by half the speed: at 1536 that is 768 per call, so the
				// frame changes on every call.
				animTimer += velocityX >> 1;
			} else {
				animTimer -= velocityX >> 1;
			}
			if (animTimer > 255) {
				animTimer = 0;
				frame++;
				if (frame > walkMaxFrame || frame < walkMinFrame) {
					frame = walkMinFrame;
				}
			}
			if (frame > walkMaxFrame || frame < walkMinFrame) {
				frame = walkMinFrame;
			}
			break;
		}

		// Below y 3328 a rising speed is halved, which slows the ascent, and the halved value is
		// added to the result.
		if (y < 3328 && velocityY > 0) {
			velocityY = velocityY >> 1;
			retval += velocityY;
		}

		if (y < 15360) {
			retval += (15360 - y) >> 2;
		}

		// -1 means no ground was found: y moves by velocityY. Any other value snaps y to it, stops
		// vertical motion and queues the next jump.
		if (groundHeight == -1) {
			y -= velocityY;
		} else {
			highJump = false;
			jumpQueued = true;
			velocityY = 0;
			y = groundHeight;
		}

		if (velocityY > 640) {
			retval += (velocityY - 640);
		}

		return retval;
	}

	public int getInvulnTimer() {
		return invulnTimer;
	}
}
