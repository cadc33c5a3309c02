/**
 * Draws one of several preloaded directional sprites, chosen from an angle measured in 65536 units
 * per turn. The constructor loads one sprite per id and computes a half-sector offset so each
 * angle picks the nearest sprite. draw keeps the last angle and index between calls; release
 * unloads the sprites and resets the state.
 */
public final class SpriteRotator {
    private int[] spriteIds;
    Sprite[] sprites;
    int currentIndex;
    private int angleStep;
    private int lastAngle;

    public SpriteRotator(int[] spriteIds) {
        this.sprites = new Sprite[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            this.sprites[i] = DCmDollars.getSprite(spriteIds[i], false);
        }
        this.spriteIds = spriteIds;
        this.currentIndex = 0;
        // Division binds tighter than the shift, so this is half a sector. Example: 8 sprites give
        // 65536 / 8 = 8192, halved to 4096.
        this.angleStep = 65536 / spriteIds.length >> 1;
        this.lastAngle = 0;
    }

    public final void release() {
        if (this.spriteIds != null) {
            for (int i = 0; i < this.spriteIds.length; ++i) {
                DCmDollars.unloadSprites(this.spriteIds[i]);
            }
            this.spriteIds = null;
            this.sprites = null;
        }
        this.currentIndex = 0;
        this.angleStep = 0;
        this.lastAngle = 0;
    }

    public final void draw(int x, int y, int angle) {
        if (this.lastAngle == angle) {
            if (this.currentIndex >= this.sprites.length) System.out.println("mSpriteIndex = " + this.currentIndex);
            this.sprites[this.currentIndex].setFrame(0);
        } else {
            int angleVal = angle + this.angleStep;
            angleVal %= 65536;
            // Java's % keeps the sign of the left operand, so a negative angle is wrapped here.
            // Example: angle -10000 with step 4096 gives -5904, then 59632.
            if (angleVal < 0) angleVal += 65536;
            // With 8 sprites and angle 60000, angleVal is 64096 and the index is 64096 * 8 / 65536
            // = 7.
            int index = angleVal * this.sprites.length / 65536;
            if (index != this.currentIndex) {
                this.currentIndex = index;
                if (this.currentIndex >= this.sprites.length)
                    System.out.println("mSpriteIndex = " + this.currentIndex);
                this.sprites[this.currentIndex].startFrom(0);
            } else {
                if (this.currentIndex >= this.sprites.length)
                    System.out.println("mSpriteIndex = " + this.currentIndex);
                this.sprites[this.currentIndex].setFrame(0);
            }
        }
        if (this.currentIndex >= this.sprites.length) System.out.println("mSpriteIndex = " + this.currentIndex);
        this.sprites[this.currentIndex].drawAt(x, y);
        // Storing the angle lets the next call with the same angle skip the index calculation.
        this.lastAngle = angle;
    }

    public final int getFrameWidth() {
        if (this.sprites[this.currentIndex] == null) return 0;
        return this.sprites[this.currentIndex].getWidth();
    }
}
