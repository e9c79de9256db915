// MakeData: a generator of BLANK PLACEHOLDER data, no real art, text or music: sprites are flat
// single-colour rectangles, strings are "S<id>", charts a plain pattern, sounds a few MIDI notes.
// Usage (JDK 17): java tools/MakeData.java src/main/resources
// Writes the packs d0..d7, str, snd0..snd8 (u16 offset count, u32 offsets, entries); sprites use
// the BitmapFont format (paletted, one colour per page, run-length modules).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeData {
	/**
	 * Little-endian writer: u16(0x1234) writes 34 12, and u32 writes the low half first. write
	 * keeps only the low 8 bits.
	 */
	static class B extends ByteArrayOutputStream {
		B u8(int v) { write(v); return this; }
		B u16(int v) { return u8(v).u8(v >> 8); }
		B u32(int v) { return u16(v).u16(v >>> 16); }
		B add(byte[] b) { write(b, 0, b.length); return this; }
	}

	// a sprite: modules (w,h), frames of (module,ox,oy) parts, anims of frames, a colour per page
	static class Spr {
		List<int[]> mods = new ArrayList<>(), parts = new ArrayList<>(), afr = new ArrayList<>();
		List<Integer> frames = new ArrayList<>(), anims = new ArrayList<>();
		int[] cols;
		Spr(int... pageColours) { cols = pageColours; }
		int mod(int w, int h) { mods.add(new int[]{w, h}); return mods.size() - 1; }
		int find(int w, int h) {
			for (int i = 0; i < mods.size(); i++) if (mods.get(i)[0] == w && mods.get(i)[1] == h) return i;
			return mod(w, h);
		}
		Spr frame(int... t) {
			for (int i = 0; i < t.length; i += 3) parts.add(new int[]{t[i], t[i + 1], t[i + 2]});
			frames.add(t.length / 3);
			return this;
		}
		// a frame that is one w x h rectangle at (ox,oy), cut into strips of <= 10240 px
		Spr rect(int w, int h, int ox, int oy) {
			// Strips are at most 255 rows (heights are one byte) and 10240 px; e.g. 240 x 320
			// gives seven 240 x 42 strips and one 240 x 26.
			int sh = Math.min(h, Math.min(255, 10240 / w));
			List<Integer> t = new ArrayList<>();
			for (int y = 0; y < h; y += sh) Collections.addAll(t, find(w, Math.min(sh, h - y)), ox, oy + y);
			return frame(t.stream().mapToInt(i -> i).toArray());
		}
		Spr anim(int... f) { for (int x : f) afr.add(new int[]{x}); anims.add(f.length); return this; }
		byte[] bytes() {
			B b = new B().u32(0x400).u16(mods.size()); // 0x400: 16-bit part offsets
			for (int k = 0; k < 2; k++) for (int[] m : mods) b.u8(m[k]); // widths, heights
			b.u16(parts.size()); // module, ox, oy, flags
			// Column by column: all module indexes (one byte, so at most 256 modules), all ox, all
			// oy as u16, then all flags as zero.
			for (int k = 0; k < 4; k++) for (int[] p : parts) if (k % 3 == 0) b.u8(k == 0 ? p[0] : 0); else b.u16(p[k]);
			b.u16(frames.size());
			// One byte per frame, so a frame holds at most 255 parts.
			for (int n : frames) b.u8(n);
			b.u16(afr.size());
			for (int k = 0; k < 5; k++) for (int[] a : afr) b.u8(k == 0 ? a[0] : 0); // frame, aux, ox, oy, flags
			b.u16(anims.size());
			for (int n : anims) b.u8(n);
			b.u32(1 << 24).u16(0x8888).u8(cols.length).u8(1); // paletted modules, ARGB8888, 1 colour
			for (int c : cols) b.u32(0xFF000000 | c);
			b.u16(0x64F0); // run-length: each byte = (run - 1)
			for (int[] m : mods) {
				B r = new B();
				// One byte per run of up to 256 pixels, e.g. 60 x 110 = 6600 px gives 25 bytes of
				// 255 and one of 199.
				for (int n = m[0] * m[1]; n > 0; n -= 256) r.u8(Math.min(n, 256) - 1);
				b.u16(r.size()).add(r.toByteArray());
			}
			return b.toByteArray();
		}
	}

	static Path dir;

	static void pack(String name, byte[]... e) throws Exception {
		// The count is entries + 1 because the last offset marks the end. Data starts after the
		// 2-byte count and the offsets, e.g. at 14 for two entries. An empty entry gives two equal
		// offsets.
		int off = 2 + 4 * (e.length + 1);
		B b = new B().u16(e.length + 1).u32(off);
		for (byte[] x : e) b.u32(off += x.length);
		for (byte[] x : e) b.add(x);
		Files.write(dir.resolve(name), b.toByteArray());
	}

	static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < w * h; i++) im.setRGB(i % w, i / w, rgb);
		B o = new B();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	static byte[] generic(int w, int h, int c) { return new Spr(c).rect(w, h, -w / 2, -h).anim(0).bytes(); }

	static byte[] NONE = {};
	static int[] LANE = {0x40FF40, 0xFF4040, 0xFFFF40, 0x4080FF, 0xFF8020, 0x808080, 0xFFFFFF};

	// char class -> font frame: 0 space, 1 upper, 2 lower, 3 digit, 4 punctuation, 5 other
	static int cls(int c) {
		return c == ' ' ? 0 : c >= 'A' && c <= 'Z' ? 1 : c >= 'a' && c <= 'z' ? 2 : c >= '0' && c <= '9' ? 3 : c > ' ' && c < 127 ? 4 : 5;
	}

	static byte[] font(int[] w, int[] h, int[] oy) {
		Spr s = new Spr(0xFFFFFF, 0xFFD000, 0x2040C0); // pages = text colours 0..2
		for (int i = 0; i < 6; i++) s.frame(s.mod(w[i], h[i]), i == 0 ? 1 : 0, oy[i]); // part 0 ox = spacing
		return s.bytes();
	}

	public static void main(String[] a) throws Exception {
		dir = Paths.get(a.length > 0 ? a[0] : "src/main/resources");
		Files.createDirectories(dir);

		// /d0: char map (64 buckets, ASCII + (c), fallback = bucket 63), two fonts
		B m = new B().u8(0).u8(0).u8(0).u8(64);
		for (int i = 0; i < 64; i++) m.u8(i).u8(cls(i));
		for (int k = 0; k < 64; k++) {
			List<Integer> alt = new ArrayList<>();
			// Bucket k also holds 64+k, 128+k and 192+k when below 127 or equal to 169; buckets
			// left empty are not written.
			for (int c = 64 + k; c < 256; c += 64) if (c < 127 || c == 169) alt.add(c);
			if (alt.isEmpty()) continue;
			m.u8(k).u8(alt.size());
			for (int c : alt) m.u8(c).u8(cls(c));
		}
		pack("d0", m.toByteArray(),
				font(new int[]{3, 5, 5, 4, 2, 5}, new int[]{8, 7, 5, 7, 2, 7}, new int[]{0, 0, 2, 0, 5, 0}),
				font(new int[]{4, 6, 6, 5, 2, 6}, new int[]{10, 9, 6, 9, 2, 9}, new int[]{0, 0, 3, 0, 7, 0}));

		// /d1[0] play field: notes 0..13 (+30), effects 14..21, lanes 44..57, flash 58; 15 modules
		// placed so the page builds of GameCanvas.5 reach them (page pc-2: m4, page pc-1: m2..m11)
		Spr f = new Spr(LANE);
		int[] noteMod = {2, 3, 5, 6, 7, 8, 9, 10};
		f.mod(36, 10); f.mod(20, 20); // m0 lit, m1 spark
		// The lane module goes in third, so notes use m2, m3 and m5..m10, as noteMod lists.
		for (int q = 0; q < 8; q++) { if (q == 2) f.mod(32, 6); f.mod(12 + 4 * q, 4 + q); } // m4 lane
		f.mod(40, 14); f.mod(24, 24); f.mod(6, 4); f.mod(6, 4); // m11 flash, m12 count
		int[] lx = {-90, -46, 0, 46, 90};
		for (int k = 0; k < 59; k++) {
			// Frames 30..43 repeat notes 0..13; n*8/14 spreads 14 notes over 8 modules, e.g. n 13
			// gives noteMod[7], m10.
			int n = k >= 30 && k < 44 ? k - 30 : k, q = noteMod[Math.min(n, 13) * 8 / 14];
			if (n < 14) f.frame(q, -f.mods.get(q)[0] / 2, -f.mods.get(q)[1] / 2);
			else if (k < 18) f.frame(1, -10, -10 - 4 * (k - 14));
			else if (k < 22) f.frame(12, -12 + 2 * (k - 18), -12);
			else if (k < 30) f.frame(13, -3, -2);
			else if (k < 49) f.frame(4, lx[k - 44] - 16, -108);
			else if (k < 54) f.frame(0, lx[k - 49] - 18, -110);
			else if (k < 58) f.frame(k < 56 ? 4 : 0, (k % 2 == 0 ? -23 : 23) - (k < 56 ? 16 : 18), k < 56 ? -108 : -110);
			else f.frame(11, -20, -7);
		}
		f.anim(14, 15, 16, 17).anim(17, 16, 15, 14).anim(18, 19, 20, 21);

		// /d1[3] hold trails: lane l uses frames 2l,2l+1 (trail) and 2l+10,2l+11 (held); the modules
		// sit in the ranges GameCanvas.5 builds for page l (0..17, 18..35, 36..37)
		Spr t = new Spr(0x208020, 0x802020, 0x808020, 0x204080, 0x804010, 0x505050, 0xC0C0C0);
		// Only modules 0, 1, 18, 19, 36 and 37 are trails (8 or 12 by 16); the 4 x 4 rest keep
		// those indexes in place.
		for (int i = 0; i < 38; i++) t.mod(i % 18 < 2 ? 8 + 4 * (i % 2) : 4, i % 18 < 2 ? 16 : 4);
		int[] base = {0, 18, 36, 18, 0};
		for (int k = 0; k < 20; k++) {
			// k%10/2 gives the lane in both halves; k/10 picks the held module (base + 1) and its
			// 12 px width; k%2 shifts the frame 1 px.
			int l = k % 10 / 2, md = base[l] + k / 10, w = 8 + 4 * (k / 10), top = (l - 2) * 23;
			int[] p = new int[24];
			for (int s = 0; s < 8; s++) { // 8 steps of 16 px following the slanted lane
				p[3 * s] = md;
				// x runs linearly from (l-2)*23 at the top to lx[l] at y 128, taken at each step's
				// middle; lane 2 stays at 0.
				p[3 * s + 1] = top + (lx[l] - top) * (16 * s + 8) / 128 - w / 2 + k % 2;
				p[3 * s + 2] = 16 * s;
			}
			t.frame(p);
		}

		// /d1[1] UI icons, frames 0..62 (soft keys 0..2, arrows, stars, lock, cursor 61/62 centred)
		Spr ic = new Spr(0xFF8000);
		for (int k = 0; k < 63; k++)
			if (k == 1 || k == 2) ic.rect(30, 12, k == 1 ? 0 : -30, -12);
			else if (k >= 14 && k <= 17) ic.rect(10, 8, -5, 0);
			else if (k == 18 || k == 22) ic.rect(40, 20, 0, 0);
			else if (k >= 61) ic.rect(2 * k - 114, 2 * k - 114, 0, 57 - k);
			else ic.rect(12, 12, 0, 0);

		// characters: frames 0..61 (bottom-centred), 18 anims of 14 aframes (/d6 kind-3 record)
		byte[][] chr = new byte[2][];
		for (int c = 0; c < 2; c++) {
			Spr s = new Spr(c == 0 ? 0x40C040 : 0xC060C0);
			for (int k = 0; k < 62; k++) s.rect(60, 110 + 4 * (k % 5), -30, -110 - 4 * (k % 5));
			for (int an = 0; an < 18; an++) {
				int[] seq = new int[14];
				// Anim an plays frames an..an+13, at most frame 30, within the 62 frames.
				for (int j = 0; j < 14; j++) seq[j] = an + j;
				s.anim(seq);
			}
			chr[c] = s.bytes();
		}
		Spr go = new Spr(0xFFFF80).rect(80, 24, -40, -12).rect(100, 24, -50, -12).rect(120, 24, -60, -12).anim(0, 1, 2);
		pack("d1", f.bytes(), ic.bytes(), new Spr(0x404080).rect(240, 24, 0, 0).rect(6, 32, 0, 0).bytes(),
				t.bytes(), new Spr(0x604020).rect(240, 40, -120, -40).bytes(), generic(30, 30, 0x20A0A0), NONE,
				generic(30, 30, 0xA0A020), go.bytes(), chr[0], chr[1],
				new Spr(0x40A0FF).rect(240, 8, 0, 0).bytes(), generic(30, 30, 0xA020A0));

		// /d2: play boards (side 0/1), timing table, backdrops (variant 0/1)
		B tb = new B();
		for (int v : new int[]{200, 4, 10, -5, 10, 10, 5, 8}) tb.u16(v);
		pack("d2", new Spr(0x303048).rect(200, 150, -100, -150).bytes(), new Spr(0x304830).rect(200, 150, -100, -150).bytes(),
				NONE, NONE, tb.toByteArray(), NONE, NONE,
				new Spr(0x101830).rect(240, 320, 0, 0).bytes(), new Spr(0x281018).rect(240, 320, 0, 0).bytes());

		// /d3: stage props, 0..5 variant 0 and 6..9 variant 1
		byte[][] e = new byte[15][];
		for (int i = 0; i < 10; i++) e[i] = generic(40 + 4 * i, 30, 0x606060 + 0x101008 * i);
		pack("d3", Arrays.copyOf(e, 10));

		// /d4: 48 charts (song + 8*set + 24*side): one note every gap ms from 3 s to 3 s before the
		// song's shortest length (so none is left when the clear code moves the clock to the end),
		// kinds 0..4 on side 0, 0 and 2 on side 1, every 4th note a 400 ms hold
		int[] songLen = {160559, 183467, 260208, 194158, 214575, 168933, 184125, 226092};
		byte[][] charts = new byte[48][]; // values: dt, kind, len
		for (int i = 0; i < 48; i++) {
			int gap = new int[]{1200, 900, 700}[i / 8 % 3];
			int[] kinds = i < 24 ? new int[]{1, 0, 2, 3, 2, 4, 1, 0} : new int[]{0, 2};
			List<Integer> v = new ArrayList<>();
			// Notes run from 3000 ms while below length - 3000, e.g. song 0 at gap 1200 gives 129
			// notes up to 156600 ms. i/8%3 picks the gap, so charts 24..47 repeat the gaps of
			// 0..23.
			for (int n = 0, tm = 3000; tm < songLen[i % 8] - 3000; n++, tm += gap)
				Collections.addAll(v, n == 0 ? 3000 : gap, kinds[n % kinds.length], n % 4 == 3 ? 400 : 0);
			B c = new B().u16(v.size());
			// Values of 128 and up take two bytes: the high 7 bits with bit 7 set, then the low 7;
			// e.g. 3000 gives 0x97 0x38.
			for (int x : v) (x >= 128 ? c.u8(0x80 | x >> 7) : c).u8(x & 0x7F); // varint, values < 16384
			charts[i] = c.toByteArray();
		}
		pack("d4", charts);

		// /d5: menu art, splash PNG (3), "new" arrow PNG (8)
		Spr bars = new Spr(0xE0E0E0, 0x303030, 0xA20000); // sizes = GameCanvas menuItemSizes
		int[] cell = {240, 17, 240, 17, 240, 16, 78, 13, 240, 49, 0, 0, 240, 36, 240, 110, 240, 12, 0, 0, 150, 12,
				240, 32, 240, 101, 240, 40, 240, 60, 240, 58, 240, 101, 240, 18, 240, 70};
		// Zero sizes become 8 px, as rect divides by the width.
		for (int k = 0; k < 19; k++) bars.rect(Math.max(8, cell[2 * k]), Math.max(8, cell[2 * k + 1]), 0, 0);
		pack("d5",
				new Spr(0x203050, 0x304878).rect(240, 320, -120, -160).rect(240, 145, -120, -148)
						.rect(240, 145, -120, -3).rect(240, 4, -120, -2).bytes(),
				new Spr(0x402060).rect(240, 320, -120, -160).bytes(),
				new Spr(0xC0A040).rect(160, 60, -80, -25).bytes(),
				png(160, 80, 0xF0A000),
				new Spr(0x2060A0).rect(240, 42, -120, 0).rect(80, 20, 0, -20).rect(80, 20, -80, -20).rect(240, 50, 0, 0).bytes(),
				NONE, bars.bytes(),
				new Spr(0x00C000).rect(10, 10, 0, 0).rect(10, 10, 0, 0).rect(10, 10, 0, 0).bytes(),
				png(8, 8, 0xFF0000), NONE, NONE, NONE, NONE, NONE,
				new Spr(0x806040).rect(200, 110, -100, 0).rect(180, 100, -90, 0).bytes());

		// /d6: stage animation records {n, n x u16}: a /d3 prop (frame 0 of sprites[16]) and the
		// character sprites[11] playing anims by game phase (kind 3); entry 1 is unused
		B rec = new B();
		// Each record is a byte count and that many u16 values; -1 is written as 0xFFFF.
		for (int[] r : new int[][]{{2, 0, 50, 160, 0, -1, 0, -1, 0, 0, 0}, {0, 0, 120, 215, 2, -1, -1, 0, 0, 0, 3}})
			for (int x = -1; x < r.length; x++) if (x < 0) rec.u8(r.length); else rec.u16(r[x]);
		pack("d6", rec.toByteArray(), new byte[1], rec.toByteArray());

		// /d7: 15 gallery items, page 0 = locked, page 1 = unlocked
		for (int i = 0; i < 15; i++) e[i] = new Spr(0x808080, 0xFFC040).rect(80 + 2 * i, 80 + 2 * i, -40 - i, -40 - i).bytes();
		pack("d7", e);

		// /str: zero-terminated UTF-8 strings 0..749, each "S<id>"; 347/728 take %s0, 391 needs '%'
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 750; i++)
			sb.append(i == 385 ? "#i" : i == 386 ? "#f1" : "").append("S" + i)
			  .append(i == 347 || i == 728 ? " %s0" : i == 391 ? " v%" : "").append('\0');
		pack("str", sb.toString().getBytes(StandardCharsets.UTF_8));

		// /snd0..8: format-0 MIDI, 120 bpm; songs 0..7 = 16 notes (8 s), 8 = a 4-note jingle
		for (int id = 0; id < 9; id++) {
			// Tempo 0x07A120 = 500000 µs per quarter (120 bpm), then a program change to id*8.
			B tr = new B().add(new byte[]{0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) (id * 8)});
			int[] step = {0, 4, 7, 12, 7, 4, 0, -5};
			int n = id < 8 ? 16 : 4, len = id < 8 ? 80 : 40;
			for (int k = 0; k < n; k++) {
				int key = 60 + id + step[k % 8];
				// Each note sounds for len ticks and the next starts 96 - len later, one per
				// 96-tick quarter (0.5 s), so 16 notes last 8 s.
				tr.u8(k == 0 ? 0 : 96 - len).u8(0x90).u8(key).u8(100).u8(len).u8(0x80).u8(key).u8(0);
			}
			tr.add(new byte[]{0, (byte) 0xFF, 0x2F, 0});
			int L = tr.size();
			// Format 0, one track, 96 ticks per quarter (octal 140). The track length has only two
			// bytes, so a track must stay under 65536 bytes.
			pack("snd" + id, new B().add("MThd\0\0\0\6\0\0\0\1\0\140MTrk\0\0".getBytes("ISO-8859-1"))
					.u8(L >> 8).u8(L).add(tr.toByteArray()).toByteArray());
		}
		System.out.println("wrote placeholder data to " + dir.toAbsolutePath());
	}
}
