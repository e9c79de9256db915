public final class FrameSpec {
	BitmapFont sprite;

	byte kind;

	int spriteIndex;

	int originX;

	int originY;

	int anim;

	int step;

	int stepTime;

	int transform;
	
	int baseAnim;

	FrameSpec(short[] spec) {
		// the spec type shifts the sprite index
		switch (spec[0] & 0xFF) {
		case 0: {
			// Type 0 indexes start 9 sprites in and type 2 start 16: type 0 with spec[4]=3 selects
			// sprite 12. The caller's array is modified.
			spec[4] += 9;
			break;
		}
		case 2: {
			spec[4] += 16;
			break;
		}
		}
		sprite = GameCanvas.sprites[spec[4]];
		spriteIndex = spec[4];
		anim = 0;
		stepTime = 0;
		kind = (byte) spec[10];
		if (spec[5] >= 0) {
			stepTime = -1;
			anim = spec[5];
		} else if (spec[6] >= 0) {
			stepTime = -1;
			anim = -1;
			step = spec[6];
		} else if (spec[7] >= 0) {
			anim = spec[7];
			step = spec[8];
			if (kind == 3 && GameCanvas.dialogState == 1) {
				baseAnim = anim + 9;
			} else baseAnim = anim;
		}
		originX = spec[2];
		originY = spec[3];
		transform = spec[9];
	}

	final void setAnim(int index) {
		// Only a changed animation resets step and stepTime; repeating the current one keeps both.
		if (index != anim) {
			anim = index;
			step = 0;
			stepTime = 0;
		}
	}
}
