/**
 * Chooses one of several sprites by angle, where a full turn is 65536 and the sprites are spaced
 * evenly.
 */
public final class SpriteRotator {
    private int[] angleTable;
    Sprite[] sprites;
    int currentIndex;
    private int angleStep;
    private int lastAngle;

    public SpriteRotator(int[] angles) {
        this.sprites = new Sprite[angles.length];
        for (int i = 0; i < angles.length; i++) {
            this.sprites[i] = DCmDollars.getSprite(angles[i], false);
        }
        this.angleTable = angles;
        this.currentIndex = 0;
        // Half a sector, so angles round to the nearest sprite. Example: 8 sprites give 4096.
        this.angleStep = 65536 / angles.length >> 1;
        this.lastAngle = 0;
    }

    public final void release() {
        if (this.angleTable != null) {
            for (int id = 0; id < this.angleTable.length; ++id) {
                DCmDollars.unloadSprites(this.angleTable[id]);
            }
            this.angleTable = null;
            this.sprites = null;
        }
        this.currentIndex = 0;
        this.angleStep = 0;
        this.lastAngle = 0;
    }

    public final void draw(int x, int y, int angle) {
        // The frame is reset without recomputing when the angle has not changed.
        if (this.lastAngle == angle) {
            if (this.currentIndex >= this.sprites.length) System.out.println("mSpriteIndex = " + this.currentIndex);
            this.sprites[this.currentIndex].setFrame(0);
        } else {
            int angleVal = angle + this.angleStep;
            angleVal %= 65536;
            // Java % can be negative, so the value is wrapped into 0..65535.
            if (angleVal < 0) angleVal += 65536;
            int index = angleVal * this.sprites.length / 65536;
            if (index != this.currentIndex) {
                this.currentIndex = index;
                if (this.currentIndex >= this.sprites.length)
                    System.out.println("mSpriteIndex = " + this.currentIndex);
                // Switching to a new sprite restarts its animation.
                this.sprites[this.currentIndex].startFrom(0);
            } else {
                if (this.currentIndex >= this.sprites.length)
                    System.out.println("mSpriteIndex = " + this.currentIndex);
                this.sprites[this.currentIndex].setFrame(0);
            }
        }
        if (this.currentIndex >= this.sprites.length) System.out.println("mSpriteIndex = " + this.currentIndex);
        this.sprites[this.currentIndex].drawAt(x, y);
        this.lastAngle = angle;
    }

    public final int getFrameWidth() {
        if (this.sprites[this.currentIndex] == null) return 0;
        return this.sprites[this.currentIndex].getWidth();
    }
}
