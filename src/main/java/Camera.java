/**
 * Keeps a single, static camera state that tracks where the cursor actor sits on screen, in
 * 16-pixel tiles. attachMap must run first: it stores the map and the cursor's tile centre, and
 * updateView does nothing until then. updateView snaps that centre to the tile grid as seen from
 * the current view edge and publishes it as the offsets. updateCentering then compares the offsets
 * with a small window and toggles the slider bar only when the centred state changes.
 */
public final class Camera {
    /**
     * Set to false by InputHandler when a type-1 tile's popup opens, and back to true when poll
     * sees a confirm.
     */
    public static boolean cameraFollow = true;

    private static int centerX;
    private static int centerY;
    private static int offsetX;
    private static int offsetY;
    private static WorldCamera map;

    /**
     * Last centred state, kept so that updateCentering acts only on changes.
     */
    private static boolean atCenter;

    public Camera() {
    }

    public static void attachMap(WorldCamera map) {
        DCmDollars.getSprite(-1, true);
        Actor target = Game.getCursor();
        // Adding 8, half of a 16-pixel tile, moves the point from the tile's corner to its centre.
        int screenX = map.toScreenX(target.getTileX()) + 8;
        int screenY = map.toScreenY(target.getTileY()) + 8;

        centerX = screenX;
        centerY = screenY;
        Camera.map = map;
   }

   public static int getOffsetX() {
       return offsetX;
   }

   public static int getOffsetY() {
       return offsetY;
   }

   public static void updateView() {
       if(map == null)
           return;
       int width = MainGameCanvas.getCanvasWidth();
       int height = MainGameCanvas.getCanvasHeight();
       // Left edge of the view in world pixels: the map centre minus half the canvas width.
       int px = (int)map.getCenterX() - width / 2;
       int py = (int)map.getCenterY() - height / 2;

       // Java's % keeps the sign of the dividend, so a view edge left of zero gives a negative
       // offset.
       int tileOffsetX = px % 16;
       int tileOffsetY = py % 16;
       // Snaps to the tile centre on the grid shifted by tileOffsetX. For example, with centerX
       // 100 and px 35: the offset is 3, 97 / 16 = 6, 6 << 4 = 96, plus 8 gives 104, so centerX
       // becomes 107. Calling again with the same px gives 107 again.
       int tileAlignedX = (((centerX - tileOffsetX) / 16) << 4) + 8;

       int tileAlignedY = (((centerY - tileOffsetY) / 16) << 4) + 8;
       centerX = tileOffsetX + tileAlignedX;
       centerY = tileOffsetY + tileAlignedY;

       offsetX = centerX;
       offsetY = centerY;
   }

   private static void setCentered(boolean flag) {
       if (flag) {
           GameMenus.getSliderBar().centered = true;
           GameMenus.getSliderBar().setSelected(true);
       } else {
           GameMenus.getSliderBar().centered = false;
           GameMenus.getSliderBar().setSelected(false);
       }
   }

   public static void updateCentering() {
       // Centring is tracked only in mode 0 and only after the tutorial.
       if (Game.getMode() != 0 || !TutorialController.isDone()) {
           return;
       }

       boolean wasCentered = atCenter;
       // Centred means offsetX is exactly 0 and offsetY is within 8 either way.
       if(offsetX >= 0 && offsetX <= 0 && offsetY >= -8 && offsetY <= 8) {
           if(offsetX >= 0 && offsetX <= 0) {
               atCenter = true;
           }
       } else {
           atCenter = false;
       }
       // Only a change of state touches the slider bar, so it is not reset on every frame.
       if(!wasCentered && atCenter) {
           setCentered(true);
       } else if(wasCentered && !atCenter) {
           setCentered(false);
       }
   }
}
