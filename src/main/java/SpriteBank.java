/*
 * Keeps up to 15 loaded animation resources in shared static arrays and plays them through
 * instances. load appends each resource's image strip, frames, layers and timed units to packed
 * arrays and records where its ranges start. unload removes them and lowers every later start. An
 * instance picks a slot and layers with setSequence, steps frameIndex with start and update, and
 * draws with paint. Frame count, timing and frame size come from the first listed layer.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteBank {
	private static int loadedCount;
	/**
	 * Resource id per slot, -1 when free.
	 */
	private static int[] slotIds;
	private static ImageStrip[] slotSprites;
	private static int totalFrames;
	private static int[] slotFrameCount;
	/**
	 * Start of each slot's range in the packed frame arrays. The ranges follow each other with no
	 * gaps.
	 */
	private static int[] slotFrameStart;
	/**
	 * Frame values are read as unsigned 0–255. Width by height is the frame box, and left and top
	 * place the srcW by srcH region inside it. offsetX and offsetY are the region's source corner
	 * in the strip.
	 */
	private static byte[] frameWidths;
	private static byte[] frameHeights;
	private static byte[] frameOffsetX;
	private static byte[] frameOffsetY;
	private static byte[] frameSrcW;
	private static byte[] frameSrcH;
	private static byte[] frameLeft;
	private static byte[] frameTop;
	private static int layerCount;
	private static int[] slotLayerCount;
	private static int[] slotLayerStart;
	private static int unitCount;
	private static byte[] layerFrameCount;
	/**
	 * Start of each layer's units. Each layer has layerFrameCount units, one per animation frame.
	 */
	private static int[] layerUnitStart;
	private static byte[] unitX;
	private static byte[] unitY;
	/**
	 * Frame number relative to the slot's first frame.
	 */
	private static int[] unitFrame;
	/**
	 * Stored duration byte times 50; 0 means defaultDuration.
	 */
	private static int[] unitDuration;
	/**
	 * Time added per update call.
	 */
	private static int defaultDuration;
	public byte frameIndex;
	private int currentDuration;
	public boolean playing;
	private boolean loop;
	public boolean finished;
	private boolean reverse;
	private int elapsed;
	private boolean justStarted;
	private boolean mirrored;
	private boolean[] mirrorFlags;
	private byte slot;
	private int[] slotIndices;
	private int[] layerIndices;
	private int[] defaultLayer;
	public int originX;
	public int originY;
	public int width;
	public int height;
	/**
	 * A layer is addressed as slotLayerStart[slot] + layerOffset + baseOffset + layer index.
	 */
	private int layerOffset;
	private int[] layerOffsets;
	private int baseOffset;

	/**
	 * remaining counts unread bytes of length and decides how many layers follow the frames. Each
	 * layer takes 1 byte plus 5 per unit. Capacities from the static block are not checked.
	 */
	public static void load(InputStream input, int length, int id, int imageFlags) throws Exception {
		int remaining = length;

		int slotIndex;
		// Takes the first free slot. One must be free, since index 15 is past every per-slot
		// array.
		for(slotIndex = 0; slotIndex < 15 && slotIds[slotIndex] != -1; ++slotIndex) {
		}

		slotIds[slotIndex] = id;
		DataInputStream data = new DataInputStream(input);
		data.read();
		--remaining;
		data.read();
		--remaining;
		data.readUnsignedByte();
		--remaining;
		data.readUnsignedByte();
		--remaining;
		int imageLength = data.readUnsignedShort();
		remaining -= 2;
		slotSprites[slotIndex] = new ImageStrip(data, imageLength, imageFlags, null, false);
		remaining -= imageLength;
		slotFrameCount[slotIndex] = data.readUnsignedShort();
		remaining -= 2;
		slotFrameStart[slotIndex] = totalFrames;
		totalFrames += slotFrameCount[slotIndex];

		for(int frame = slotFrameStart[slotIndex]; frame < totalFrames; ++frame) {
			frameWidths[frame] = data.readByte();
			frameHeights[frame] = data.readByte();
			frameLeft[frame] = data.readByte();
			frameTop[frame] = data.readByte();
			frameSrcW[frame] = data.readByte();
			frameSrcH[frame] = data.readByte();
			frameOffsetX[frame] = data.readByte();
			frameOffsetY[frame] = data.readByte();
			// extra per-frame records of four bytes each are not used
			int extraCount = data.read();
			data.skip(extraCount * 4);
			// Each frame is 8 bytes, a count byte and that many four-byte records.
			remaining -= 9 + extraCount * 4;
		}

		data.read();
		--remaining;
		slotLayerCount[slotIndex] = 0;
		int layer = layerCount;
		slotLayerStart[slotIndex] = layerCount;

		while(remaining > 0) {
			++layerCount;
			++slotLayerCount[slotIndex];
			layerFrameCount[layer] = data.readByte();
			--remaining;
			layerUnitStart[layer] = unitCount;
			unitCount += layerFrameCount[layer];

			for(int unit = layerUnitStart[layer]; unit < unitCount; ++unit) {
				unitX[unit] = data.readByte();
				unitY[unit] = data.readByte();
				unitFrame[unit] = data.readShort();
				// A byte of 3 becomes 150, three update calls at the default tick of 50.
				unitDuration[unit] = data.readUnsignedByte() * 50;
				remaining -= 5;
			}

			++layer;
		}

		++loadedCount;
	}

	/**
	 * Free slots hold -1, which unload ignores.
	 */
	public static void unloadAll() {
		for(int index = 0; index < 15; ++index) {
			unload(slotIds[index]);
		}

	}

	/**
	 * Compacts frames, then units, then layers. The unit start is read from
	 * layerUnitStart[layerStart], and later layers' unit starts are lowered before the layer
	 * entries shift down. Later starts drop by the removed count: a slot at frame 40 moves to 30
	 * when 10 earlier frames go.
	 */
	public static void unload(int id) {
		byte slotIndex;
		if((slotIndex = findSlot(id)) != -1) {
			slotIds[slotIndex] = -1;
			slotSprites[slotIndex] = null;
			int frameStart = slotFrameStart[slotIndex];
			int frames = slotFrameCount[slotIndex];
			removeRangeBytes(frameWidths, frameStart, frames);
			removeRangeBytes(frameHeights, frameStart, frames);
			removeRangeBytes(frameOffsetX, frameStart, frames);
			removeRangeBytes(frameOffsetY, frameStart, frames);
			removeRangeBytes(frameSrcW, frameStart, frames);
			removeRangeBytes(frameSrcH, frameStart, frames);
			removeRangeBytes(frameLeft, frameStart, frames);
			removeRangeBytes(frameTop, frameStart, frames);

			for(int index = 0; index < 15; ++index) {
				if(slotFrameStart[index] > frameStart) {
					slotFrameStart[index] -= frames;
				}
			}

			totalFrames -= frames;
			int layerStart = slotLayerStart[slotIndex];
			int layers = slotLayerCount[slotIndex];
			int units = 0;
			int unitStart = layerUnitStart[layerStart];

			for(int layer = layerStart; layer < layerStart + layers; ++layer) {
				units += layerFrameCount[layer];
			}

			removeRangeBytes(unitX, unitStart, units);
			removeRangeBytes(unitY, unitStart, units);
			removeRangeInts(unitFrame, unitStart, units);
			removeRangeInts(unitDuration, unitStart, units);

			for(int layer = layerStart + layers; layer < layerCount; ++layer) {
				if(layerUnitStart[layer] > unitStart) {
					layerUnitStart[layer] -= units;
				}
			}

			unitCount -= units;
			removeRangeBytes(layerFrameCount, layerStart, layers);
			removeRangeInts(layerUnitStart, layerStart, layers);

			for(int index = 0; index < 15; ++index) {
				if(slotLayerStart[index] > layerStart) {
					slotLayerStart[index] -= layers;
				}
			}

			layerCount -= layers;
			--loadedCount;
		}
	}

	/**
	 * Shifts the tail left over the range. The last count entries keep stale values beyond the
	 * used length.
	 */
	private static void removeRangeBytes(byte[] array, int start, int count) {
		if(start + count < array.length) {
			System.arraycopy(array, start + count, array, start, array.length - (start + count));
		}

	}

	private static void removeRangeInts(int[] array, int start, int count) {
		if(start + count < array.length && count > 0) {
			System.arraycopy(array, start + count, array, start, array.length - (start + count));
		}

	}

	public static void setDefaultDuration(int duration) {
		defaultDuration = duration;
	}

	/**
	 * Returns -1 for id -1 or an unheld id.
	 */
	private static byte findSlot(int id) {
		byte result = -1;
		if(id != -1) {
			for(int index = 0; index < 15; ++index) {
				if(slotIds[index] == id) {
					return (byte)index;
				}
			}

			return result;
		} else {
			return result;
		}
	}

	public SpriteBank() {
		this.frameIndex = 0;
		this.playing = false;
		this.finished = true;
		this.defaultLayer = new int[1];
		this.layerIndices = null;
		this.slotIndices = null;
		this.layerOffsets = null;
		this.mirrorFlags = null;
	}

	/**
	 * With slots, slots[0] replaces slotId and mirrors[0] replaces mirror, so mirrors must then be
	 * non-null. paint and updateBounds use each slots entry as a slot index. A single layer goes
	 * in the reused defaultLayer. Ends stopped and finished on frame 0.
	 */
	public final void setSequence(int[] slots, int slotId, int[] layers, int layer, int offset, boolean[] mirrors, boolean mirror) {
		this.slotIndices = slots;
		this.mirrorFlags = mirrors;
		if(slots != null) {
			slotId = slots[0];
			mirror = this.mirrorFlags[0];
		}

		this.mirrored = mirror;
		this.slot = findSlot(slotId);
		if(layers == null) {
			this.defaultLayer[0] = layer;
			this.layerIndices = this.defaultLayer;
		} else {
			this.layerIndices = layers;
		}

		this.layerOffset = 0;
		this.layerOffsets = null;
		this.playing = false;
		this.finished = true;
		this.baseOffset = offset;
		this.setFrame(0);
	}

	/**
	 * The first update after start only clears justStarted, so the starting frame gets one extra
	 * tick.
	 */
	public final void start(boolean loop, boolean reverse) {
		this.loop = loop;
		this.reverse = reverse;
		if(reverse) {
			this.setFrame(this.getFrameCount() - 1);
		} else {
			this.setFrame(0);
		}

		this.updateBounds();
		this.justStarted = true;
		this.playing = true;
		this.finished = false;
		this.elapsed = 0;
	}

	public final void stop() {
		this.playing = false;
	}

	public final boolean update() {
		boolean changed = false;
		if(this.playing) {
			if(this.justStarted) {
				this.justStarted = false;
				return false;
			}

			// Several short units can pass in one call. Example: tick 50 and units of 100. After
			// the skipped first call, the next leaves elapsed 50, and the one after advances the
			// frame.
			this.elapsed += defaultDuration;
			if(this.elapsed >= this.currentDuration) {
				while(this.elapsed >= this.currentDuration) {
					this.elapsed -= this.currentDuration;
					if(!this.reverse) {
						if(this.frameIndex < this.getFrameCount() - 1) {
							++this.frameIndex;
							changed = true;
						} else if(this.loop) {
							this.frameIndex = 0;
							changed = true;
						} else {
							// The last frame stays shown. playing stays true.
							this.finished = true;
						}
					} else if(this.frameIndex > 0) {
						--this.frameIndex;
						changed = true;
					} else if(this.loop) {
						this.frameIndex = (byte)(this.getFrameCount() - 1);
						changed = true;
					} else {
						this.finished = true;
					}

					this.updateDuration();
				}

				this.updateBounds();
			}
		}

		return changed;
	}

	/**
	 * A layer shorter than the first holds its last unit through Math.min. layerIndices needs at
	 * least one entry. Per-entry layer offsets apply only when a slot list is set.
	 */
	public final void paint(Graphics g, int x, int y, int anchor) {
		int index = 0;
		int count = this.layerIndices.length;
		int slotIndex = this.slot;
		int offset = this.layerOffset;
		int layerBase = this.slotLayerStart[slotIndex] + offset + this.baseOffset;
		boolean mirror = this.mirrored;

		do {
			if(this.slotIndices != null) {
				slotIndex = this.slotIndices[index];
				if(this.layerOffsets != null) {
					offset = this.layerOffsets[index];
				}

				layerBase = this.slotLayerStart[slotIndex] + offset + this.baseOffset;
				mirror = this.mirrorFlags[index];
			}

			int unit = this.layerUnitStart[layerBase + this.layerIndices[index]] + Math.min(this.layerFrameCount[layerBase + this.layerIndices[index]] - 1, this.frameIndex);
			int frame = this.unitFrame[unit] + this.slotFrameStart[slotIndex];
			int baseX = x + this.unitX[unit];
			int drawX;
			// Mirroring measures frameLeft from the right edge: width 40, left 5, srcW 20 place
			// the region at 5, or at 40 - 20 - 5 = 15 mirrored.
			if(mirror) {
				drawX = baseX + ((this.frameWidths[frame] & 255) - (this.frameSrcW[frame] & 255) - (this.frameLeft[frame] & 255));
			} else {
				drawX = baseX + (this.frameLeft[frame] & 255);
			}

			if(anchor != 0) {
				if((anchor & Graphics.RIGHT) != 0) {
					drawX -= this.frameWidths[frame] & 255;
				} else if((anchor & Graphics.HCENTER) != 0) {
					drawX -= (this.frameWidths[frame] & 255) >> 1;
				}
			}

			// unitY raises the frame, so it is subtracted.
			int drawY = y + (this.frameTop[frame] & 255) - this.unitY[unit];
			if(anchor != 0) {
				if((anchor & Graphics.BOTTOM) != 0) {
					drawY -= this.frameHeights[frame] & 255;
				} else if((anchor & Graphics.VCENTER) != 0) {
					drawY -= (this.frameHeights[frame] & 255) >> 1;
				}
			}

			if(mirror) {
				this.slotSprites[slotIndex].setMirror(1);
				// The source x is the strip width minus srcW minus offsetX, the same region
				// counted from the strip's right edge.
				this.slotSprites[slotIndex].drawRegion(g, drawX, drawY, this.slotSprites[slotIndex].width - (this.frameSrcW[frame] & 255) - (this.frameOffsetX[frame] & 255), this.frameOffsetY[frame] & 255, this.frameSrcW[frame] & 255, this.frameSrcH[frame] & 255, 0);
			} else {
				this.slotSprites[slotIndex].setMirror(0);
				this.slotSprites[slotIndex].drawRegion(g, drawX, drawY, this.frameOffsetX[frame] & 255, this.frameOffsetY[frame] & 255, this.frameSrcW[frame] & 255, this.frameSrcH[frame] & 255, 0);
			}
		} while(++index < count);

	}

	/**
	 * Reads the first layer's unit at frameIndex without clamping.
	 */
	private void updateDuration() {
		int unit = this.layerUnitStart[this.slotLayerStart[this.slot] + this.layerIndices[0] + this.layerOffset + this.baseOffset] + this.frameIndex;
		if(this.unitDuration[unit] == 0) {
			this.currentDuration = defaultDuration;
		} else {
			this.currentDuration = this.unitDuration[unit];
		}

	}

	/**
	 * Unions all listed layers' regions in paint's unanchored coordinates. maxX and maxY start at
	 * 0: regions spanning 10 to 30 give originX 10 and width 20, but a region wholly left of 0
	 * still yields a right edge of 0.
	 */
	private void updateBounds() {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		int count = this.layerIndices.length;
		int index = 0;
		int slotIndex = this.slot;
		int offset = this.layerOffset;
		int layerBase = this.slotLayerStart[slotIndex] + offset + this.baseOffset;
		boolean mirror = this.mirrored;

		do {
			if(this.slotIndices != null) {
				slotIndex = this.slotIndices[index];
				if(this.layerOffsets != null) {
					offset = this.layerOffsets[index];
				}

				layerBase = this.slotLayerStart[slotIndex] + offset + this.baseOffset;
				mirror = this.mirrorFlags[index];
			}

			int unit = this.layerUnitStart[layerBase + this.layerIndices[index]] + Math.min(this.layerFrameCount[layerBase + this.layerIndices[index]] - 1, this.frameIndex);
			int frame = this.unitFrame[unit] + this.slotFrameStart[slotIndex];
			int left = (this.frameLeft[frame] & 255) + this.unitX[unit];
			int top = (this.frameTop[frame] & 255) - this.unitY[unit];
			int srcW = this.frameSrcW[frame] & 255;
			int srcH = this.frameSrcH[frame] & 255;
			if(mirror) {
				left = (this.frameWidths[frame] & 255) - (left + srcW);
			}

			if(maxX < left + srcW) {
				maxX = left + srcW;
			}

			if(maxY < top + srcH) {
				maxY = top + srcH;
			}

			if(minX > left) {
				minX = left;
			}

			if(minY > top) {
				minY = top;
			}
		} while(++index < count);

		this.originX = minX;
		this.originY = minY;
		this.width = maxX - minX;
		this.height = maxY - minY;
	}

	public final int getFrameCount() {
		return this.layerFrameCount[this.slotLayerStart[this.slot] + this.layerIndices[0] + this.layerOffset + this.baseOffset];
	}

	/**
	 * frameIndex is a byte, so frames past 127 turn negative.
	 */
	public final void setFrame(int frame) {
		this.frameIndex = (byte)frame;
		this.updateDuration();
		this.updateBounds();
	}

	/**
	 * With an array, its first entry becomes layerOffset. The other entries are read only when a
	 * slot list is set.
	 */
	public final void setLayerOffsets(int[] offsets, int offset) {
		this.layerOffsets = offsets;
		if(this.layerOffsets != null) {
			offset = this.layerOffsets[0];
		}

		this.layerOffset = offset;
		this.updateBounds();
	}

	/**
	 * Like the two getters below, reads the first layer at frameIndex without paint's clamp.
	 */
	public final int getFrameSrcH() {
		int layerBase = this.slotLayerStart[this.slot] + this.layerOffset + this.baseOffset;
		int unit = this.layerUnitStart[layerBase + this.layerIndices[0]] + this.frameIndex;
		int frame = this.unitFrame[unit] + this.slotFrameStart[this.slot];
		return this.frameSrcH[frame] & 255;
	}

	public final int getFrameHeight() {
		int layerBase = this.slotLayerStart[this.slot] + this.layerOffset + this.baseOffset;
		int unit = this.layerUnitStart[layerBase + this.layerIndices[0]] + this.frameIndex;
		int frame = this.unitFrame[unit] + this.slotFrameStart[this.slot];
		return this.frameHeights[frame] & 255;
	}

	public final int getFrameWidth() {
		int layerBase = this.slotLayerStart[this.slot] + this.layerOffset + this.baseOffset;
		int unit = this.layerUnitStart[layerBase + this.layerIndices[0]] + this.frameIndex;
		int frame = this.unitFrame[unit] + this.slotFrameStart[this.slot];
		return this.frameWidths[frame] & 255;
	}

	static {
		// Shared capacities: 15 slots, 1110 frames, 785 layers, 1895 units.
		loadedCount = 0;
		slotIds = new int[15];

		for(int index = 0; index < 15; ++index) {
			slotIds[index] = -1;
		}

		slotSprites = new ImageStrip[15];
		totalFrames = 0;
		slotFrameCount = new int[15];
		slotFrameStart = new int[15];
		frameWidths = new byte[1110];
		frameHeights = new byte[1110];
		frameOffsetX = new byte[1110];
		frameOffsetY = new byte[1110];
		frameSrcW = new byte[1110];
		frameSrcH = new byte[1110];
		frameLeft = new byte[1110];
		frameTop = new byte[1110];
		layerCount = 0;
		slotLayerCount = new int[15];
		slotLayerStart = new int[15];
		layerFrameCount = new byte[785];
		layerUnitStart = new int[785];
		unitCount = 0;
		unitX = new byte[1895];
		unitY = new byte[1895];
		unitFrame = new int[1895];
		unitDuration = new int[1895];
		defaultDuration = 50;
	}
}
