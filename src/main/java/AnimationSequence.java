/**
 * Holds a timed sequence of frames read from a resource stream and draws the frame that matches a
 * given time. The constructor reads a header, a map byte per frame and the durations, then
 * optional bounds with six layers, then the data of each frame that is not mapped. Last, it points
 * each mapped slot at its source frame. frameStarts holds the running sum of the durations, so
 * render and getFrameIndex find a frame by searching backward for the last start not past the
 * wrapped time. Resource id -1 instead gets one endless frame kept in a static array that every
 * such instance reuses and release leaves alone.
 */
public final class AnimationSequence {
   private int originX;
   private int originY;
   private int baseWidth;
   private int baseHeight;
   private Frame[] frames;
   private int[] frameDurations;
   private int[] frameStarts;
   private int[] frameMap;
   private int totalDuration = Integer.MAX_VALUE;
   private boolean looping;
   private boolean absoluteTiming;
   private Layer[] layers;
   private int boundX;
   private int boundY;
   private int boundWidth;
   private int boundHeight;
   private boolean ready = true;
   /**
    * Single-entry start and map table for resource -1 instances, whose one frame starts at 0;
    * isMapped never reads the map because there is only one frame.
    */
   private static final int[] zeroArray = new int[1];
   /**
    * Single duration for the endless frame of resource -1, which also keeps totalDuration at
    * Integer.MAX_VALUE.
    */
   private static final int[] maxArray = new int[]{Integer.MAX_VALUE};
   /**
    * Created by the first resource -1 instance and reused by every later one.
    */
   private static Frame[] sharedFrames;

   public AnimationSequence(int resourceId, boolean preloaded) {
      if(resourceId == -1) {
         if(sharedFrames == null) {
            (sharedFrames = new Frame[1])[0] = new Frame(true, this);
         }

         this.frames = sharedFrames;
         this.frameDurations = maxArray;
         this.frameMap = zeroArray;
         this.frameStarts = zeroArray;
      } else {
         if(!preloaded) {
            Util.ensureInit();
         }

         DataStream stream = MainGameCanvas.getResourceStream(resourceId);
         int flags = stream.readUnsignedByte();
         // Bit 0 clear means coordinates are single bytes and bit 1 clear means durations are
         // single bytes; a set bit switches that group to shorts.
         boolean byteCoords = (flags & 1) == 0;
         boolean byteDurations = (flags & 2) == 0;
         int count = stream.readUnsignedByte();
         this.frameDurations = new int[count];
         this.frameStarts = new int[count];
         // frameMap exists only with two or more frames; isMapped checks the frame count first, so
         // a single-frame sequence never reads the null map.
         if(count > 1) {
            this.frameMap = new int[count];
         }

         this.frames = new Frame[count];
         this.looping = stream.readBoolean();
         this.absoluteTiming = stream.readBoolean();
         if(byteCoords) {
            this.originX = stream.readByte();
            this.originY = stream.readByte();
            this.baseWidth = stream.readUnsignedByte();
            this.baseHeight = stream.readUnsignedByte();
         } else {
            this.originX = stream.readShort();
            this.originY = stream.readShort();
            this.baseWidth = stream.readShort();
            this.baseHeight = stream.readShort();
         }

         stream.readUnsignedByte();

         for(int i = 0; i < count; i++) {
            // 255 marks a frame with its own data; any other value is the index of the frame this
            // slot reuses.
            int mapped = stream.readUnsignedByte();
            if(count > 1) {
               this.frameMap[i] = mapped;
            }

            if(!this.isMapped(i)) {
               this.frames[i] = new Frame(false, this);
            }
         }

         boolean endless = false;
         int start = 0;
         for(int i = 0; i < count; i++) {
            int duration;
            if(byteDurations) {
               duration = stream.readUnsignedByte();
            } else {
               // The mask reads durations up to 65535 instead of letting shorts above 32767 turn
               // negative.
               duration = stream.readShort() & 0xffff;
            }

            // a zero duration holds the frame forever
            if(duration == 0) {
               duration = Integer.MAX_VALUE;
               endless = true;
            }

            this.frameDurations[i] = duration;
            this.frameStarts[i] = start;
            // Example: durations 5, 3 and 4 give starts 0, 5 and 8.
            start += duration;
         }

         if(!endless) {
            // Last start plus last duration, 8 + 4 = 12 in the example above; any zero duration
            // leaves the total at Integer.MAX_VALUE.
            this.totalDuration = this.frameStarts[count - 1] + this.frameDurations[count - 1];
         }

         boolean hasBounds = stream.readBoolean();
         // Without a bounds block the bounds equal the origin and base size, and layers stays
         // null.
         this.boundX = this.originX;
         this.boundY = this.originY;
         this.boundWidth = this.baseWidth;
         this.boundHeight = this.baseHeight;
         if(hasBounds) {
            if(byteCoords) {
               this.boundX = stream.readByte();
               this.boundY = stream.readByte();
               this.boundWidth = stream.readUnsignedByte();
               this.boundHeight = stream.readUnsignedByte();
            } else {
               this.boundX = stream.readShort();
               this.boundY = stream.readShort();
               this.boundWidth = stream.readShort();
               this.boundHeight = stream.readShort();
            }

            // The six layers are read in index order right after the bounds, and each is given the
            // total duration.
            this.layers = new Layer[6];
            for(int i = 0; i < 6; i++) {
               this.layers[i] = new Layer(i, this.totalDuration);
               this.layers[i].load(stream, byteCoords);
            }
         }

         // Frame data follows the layer block and is read only for frames with their own data, in
         // index order.
         for(int i = 0; i < count; i++) {
            if(!this.isMapped(i)) {
               this.frames[i].load(stream, byteCoords, preloaded);
            }
         }

         // Mapped slots are filled only after every frame with its own data has been loaded.
         if(count > 1) {
            for(int i = 0; i < count; i++) {
               int source = this.frameMap[i];
               if(this.isMapped(i)) {
                  this.frames[i] = this.frames[source];
               }
            }
         }
      }
   }

   public final int getOriginX() {
      return this.originX;
   }

   public final int getOriginY() {
      return this.originY;
   }

   public final int getBaseWidth() {
      return this.baseWidth;
   }

   public final int getBaseHeight() {
      return this.baseHeight;
   }

   public final int getX() {
      return this.boundX;
   }

   public final int getY() {
      return this.boundY;
   }

   public final int getWidth() {
      return this.boundWidth;
   }

   public final int getHeight() {
      return this.boundHeight;
   }

   public final void resetWidth() {
      this.boundWidth = this.baseWidth = 340;
   }

   public final void resetHeight() {
      this.boundHeight = this.baseHeight = 300;
   }

   public final int getFrameCount() {
      return this.frames.length;
   }

   public final boolean isLooping() {
      return this.looping;
   }

   public final int getDuration() {
      return this.totalDuration;
   }

   public final int getFrameStart(int index) {
      return this.frameStarts[index];
   }

   public final int getFrameDuration(int index) {
      return this.frameDurations[index];
   }

   public final void render(int x, int y, int time) {
      int wrapped = time;
      // Time wraps by modulo only past the total; with a zero duration the total is
      // Integer.MAX_VALUE.
      if(wrapped >= this.totalDuration) {
         wrapped %= this.totalDuration;
      }

      // Searches from the last frame backward for the first start at or before the wrapped time.
      // With starts 0, 5 and 8 and a total of 12, time 14 wraps to 2 and picks index 0.
      int index = this.frameDurations.length;
      while(true) {
         if(--index < 0) {
            index = -1;
            break;
         }

         if(wrapped >= this.frameStarts[index]) {
            break;
         }
      }

      // Without absolute timing the frame gets time relative to its own start (2 - 0 = 2 above);
      // with it, the frame gets the caller's unwrapped time.
      if(!this.absoluteTiming) {
         time = wrapped - this.frameStarts[index];
      }

      this.frames[index].render(x, y, time);
   }

   public final Frame getFrame(int index) {
      return this.frames[index];
   }

   public final boolean isMapped(int index) {
      if(this.frames.length > 1 && this.frameMap[index] != 255) {
         return true;
      }

      return false;
   }

   /**
    * Needs a resource with a bounds block, because only then are the layers created.
    */
   public final int getLayerValue(int layer, int time, boolean looped) {
      return this.layers[layer].getValue(time, looped);
   }

   public final boolean hasActiveLayer() {
      if(this.layers != null) {
         // Looks at all six layers, last first, and is true if any has a count above zero.
         int i = 6;
         while(--i >= 0) {
            if(this.layers[i].getCount() > 0) {
               return true;
            }
         }
      }

      return false;
   }

   public final void release() {
      // Mapped entries share their source's Frame, so only the source disposes it; the endless
      // frame of resource -1 is shared by every such instance and is never disposed.
      int i = this.frames.length;
      while(--i >= 0) {
         if(!this.isMapped(i) && this.frames != sharedFrames) {
            this.frames[i].dispose();
         }
      }

      Util.releaseFrames(this, -1);
   }

   public final boolean isReady() {
      return this.ready;
   }

   /** Index of the frame render shows at the given time (the same wrapping and search). */
   public final int getFrameIndex(int time) {
      // Unlike render, the search stops at index 0, so a time below every start still gives the
      // first frame.
      if(time >= this.totalDuration) {
         time %= this.totalDuration;
      }

      int index = this.frameStarts.length - 1;
      while(index > 0 && time < this.frameStarts[index]) {
         index--;
      }

      return index;
   }
}
