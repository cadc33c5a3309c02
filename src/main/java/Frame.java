/**
 * One frame of an AnimationSequence: the image pieces it draws at a position for a given time,
 * and its boxes. An endless frame has no data and holds forever.
 */
public final class Frame {
    private final boolean endless;
    private final AnimationSequence owner;

    /** The image pieces, their resource ids and their top left from the pivot. */
    FrameImage[] pieces = new FrameImage[0];
    /**
     * Parallel to pieces by index. Null before load; render and dispose only loop to
     * pieces.length, which is 0 then.
     */
    int[] pieceX;
    int[] pieceY;

    /** Boxes {x, y, width, height} from the pivot, by box number. */
    int[][] boxes = new int[0][];

    public Frame(boolean endless, AnimationSequence owner) {
        this.endless = endless;
        this.owner = owner;
    }

    /**
     * Reads the frame: u8 piece count, per piece int32 image id, x, y, width, height, u8 flags (1:
     * clipped), then u8 box count and per box x, y, width, height. Positions are s8 or s16 as
     * byteCoords says, sizes u8 or s16. The images are loaded now.
     */
    public final void load(DataStream stream, boolean byteCoords, boolean preloaded) {
        // The counts are single bytes, so a frame holds at most 255 pieces and 255 boxes.
        int count = stream.readUnsignedByte();
        pieces = new FrameImage[count];
        pieceX = new int[count];
        pieceY = new int[count];
        for (int i = 0; i < count; i++) {
            FrameImage piece = pieces[i] = new FrameImage();
            piece.id = stream.readInt();
            // Positions are signed, so a piece may sit left of or above the pivot.
            pieceX[i] = coordinate(stream, byteCoords);
            pieceY[i] = coordinate(stream, byteCoords);
            piece.width = size(stream, byteCoords);
            piece.height = size(stream, byteCoords);
            // Only bit 0 of the flags byte is read.
            piece.clipped = (stream.readUnsignedByte() & 1) != 0;
        }
        boxes = new int[stream.readUnsignedByte()][];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new int[] {coordinate(stream, byteCoords), coordinate(stream, byteCoords),
                    size(stream, byteCoords), size(stream, byteCoords)};
        }
        // Images are fetched only once all of the frame's bytes have been read.
        for (int i = 0; i < count; i++) {
            pieces[i].image = Util.getImage(pieces[i].id);
        }
    }

    static int coordinate(DataStream stream, boolean byteCoords) {
        // Byte mode reads -128..127; short mode reads -32768..32767.
        return byteCoords ? stream.readByte() : stream.readShort();
    }

    static int size(DataStream stream, boolean byteCoords) {
        // Byte mode reads sizes unsigned, 0..255.
        return byteCoords ? stream.readUnsignedByte() : stream.readShort();
    }

    /** Draws the pieces with the pivot at x, y on the game's graphics context. */
    public final void render(int x, int y, int time) {
        GraphicsContext context = MainGameCanvas.getGraphicsContext();
        for (int i = 0; i < pieces.length; i++) {
            FrameImage piece = pieces[i];
            // A disposed piece (its sprite was unloaded while a copy still draws) loads again.
            if (piece.image == null) {
                piece.image = Util.getImage(piece.id);
            }
            context.drawImage(piece, x + pieceX[i], y + pieceY[i], 0, 0);
        }
    }

    /** Drops the images; a later render loads them again. */
    public final void dispose() {
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].image = null;
        }
    }

    /** Box n {x, y, width, height} from the pivot, or null when the frame has no box n. */
    public final int[] getBox(int n) {
        if (n < 0 || n >= boxes.length || boxes[n] == null) {
            return null;
        }
        int[] box = boxes[n];
        // A copy: callers may change it without moving the frame's box.
        return new int[] {box[0], box[1], box[2], box[3]};
    }
}
