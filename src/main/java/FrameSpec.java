public final class FrameSpec {
	BitmapFont frame;

	byte kind;

	int frameId;

	int originX;

	int originY;

	int offsetX;

	int offsetY;

	int mode;

	int speed;
	
	int paddedX;

	FrameSpec(short[] spec) {
		// the spec type shifts the frame index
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
		frame = GameCanvas.sprites[spec[4]];
		frameId = spec[4];
		offsetX = 0;
		mode = 0;
		kind = (byte) spec[10];
		if (spec[5] >= 0) {
			mode = -1;
			offsetX = spec[5];
		} else if (spec[6] >= 0) {
			mode = -1;
			offsetX = -1;
			offsetY = spec[6];
		} else if (spec[7] >= 0) {
			offsetX = spec[7];
			offsetY = spec[8];
			if (kind == 3 && GameCanvas.actionCode == 1) {
				paddedX = offsetX + 9;
			} else paddedX = offsetX;
		}
		originX = spec[2];
		originY = spec[3];
		speed = spec[9];
	}

	final void setIndex(int index) {
		// Only a changed index resets offsetY and mode; repeating the current index keeps both.
		if (index != offsetX) {
			offsetX = index;
			offsetY = 0;
			mode = 0;
		}
	}
}
