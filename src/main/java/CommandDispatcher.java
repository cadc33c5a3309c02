/**
 * Runs one numbered command against shared static state: the actor, the current effect,
 * sprites and the position in posX/posY. Unknown numbers do nothing, and any exception is printed
 * and swallowed, so a failing command never propagates.
 */
public final class CommandDispatcher {
   /**
    * Fetched from GameScreens.getSharedFont by commands 136 and 137 on first use.
    */
   static NumberFont textRenderer;
   static Sprite highlightSprite;
   static int highlightSlice;
   static Sprite overlaySprite;
   static int overlaySlice;
   /**
    * Drawing anchor for commands 102, 135, 136, 137 and 141; command 136 moves posY up 25 and the
    * field keeps that change.
    */
   static int posX;
   static int posY;
   static Sprite effectImage;
   /**
    * Read only by command 102, where 133 raises the effect image.
    */
   static int opcode;
   private static int command;
   static TileMapScene viewportProvider;
   /**
    * The actor and effect that execute reads at the start of each call.
    */
   static Actor actor;
   static EventTask effect;

   public static void execute(int command) {
      try {
         CommandDispatcher.command = command;
         // Most cases use these locals, while 131, 136 and 137 read the static actor field
         // directly.
         EventTask current = effect;
         Actor piece = actor;
         switch(CommandDispatcher.command) {
         case 100:
            piece.addComponent(current);
            return;
         case 101:
            // The margin set here is the range that command 131 reads.
            piece.setMargin(current.getValue());
            return;
         case 102:
            // The image is set to the effect's elapsed time before it is painted.
            effectImage.setTime(current.getElapsed());
            if(opcode == 133) {
               // With opcode 133 the image is raised by half the menu height.
               effectImage.paint(posX, posY - (GameScreens.getHeaderHeight() >> 1));
               return;
            }
            effectImage.paint(posX, posY);
            return;
         case 103: {
            GraphicsContext graphics = MainGameCanvas.getGraphicsContext();
            // Drawn only while the actor is active; otherwise the break reaches the final return
            // with nothing drawn.
            if(piece.isActive()) {
               GameScreens.drawTitleBox(graphics.graphics, posX, posY, textRenderer, piece.getFrame());
               return;
            }
            break;
         }
         case 104:
            // Commands 104 and 105 differ only in the fixed packed colour int given to the actor.
            piece.setColor(-7303168);
            return;
         case 105:
            piece.setColor(-8355712);
            return;
         case 106:
            return;
         case 108:
            // The spawned effect's code comes from the actor's owner id through takingsEffect.
            piece.addComponent(EffectFactory.create(takingsEffect(piece)));
            return;
         case 111: {
            EventTask spawned = piece.addComponent(EffectFactory.create(139));
            // The larger of the effect's own duration and the elapsed time; until the tutorial is
            // finished it is -1 instead.
            int duration = Math.max(current.getDuration(), Game.getElapsed());
            if(!TutorialController.isDone()) {
               duration = -1;
            }
            spawned.setDuration(duration);
            return;
         }
         case 112: {
            // Resets the effect index, then clamps the actor into the viewport: x and y are each
            // clamped on their own to the left/right and top/bottom edges.
            current.setIndex(0);
            WorldCamera viewport = viewportProvider.getViewport();
            float left = viewport.getLeft();
            float right = viewport.getRight();
            float top = viewport.getTop();
            float bottom = viewport.getBottom();
            if(piece.getX() < left) {
               piece.setX(left);
            } else if(piece.getX() > right) {
               piece.setX(right);
            }

            if(piece.getY() < top) {
               piece.setY(top);
               return;
            }
            if(piece.getY() > bottom) {
               piece.setY(bottom);
               return;
            }
            break;
         }
         case 113:
            // The new effect 108 lasts as long as the actor's round time.
            piece.addComponent(EffectFactory.create(108)).setDuration(piece.getRoundTime());
            return;
         case 125: {
            WorldCamera viewport = viewportProvider.getViewport();
            // Size is scaled by 16, and the highlight gets a border of 8 on each side, so x and y
            // move back 8 and width and height grow by 16.
            float width = piece.getWidth() * 16.0F;
            float height = piece.getHeight() * 16.0F;
            GameScreens.drawSlicedSprite(MainGameCanvas.getGraphicsContext(), highlightSprite, false, highlightSlice, viewport.toScreenX(piece.getX()) - 8, viewport.toScreenY(piece.getY()) - 8, WorldCamera.scaleX(width) + 8 + 8, WorldCamera.scaleY(height) + 8 + 8);
            return;
         }
         case 131: {
            // The overlay reaches range units beyond each side of the piece. Range 2 with width 1
            // gives (1 + 4) * 16 = 80 wide, starting 32 to the left. The actor is drawn even when
            // range is 0.
            int range = actor.getMargin();
            if(range > 0) {
               WorldCamera viewport = viewportProvider.getViewport();
               float left = piece.getX() - range * 16.0F;
               float top = piece.getY() - range * 16.0F;
               float width = (piece.getWidth() + (range << 1)) * 16.0F;
               float height = (piece.getHeight() + (range << 1)) * 16.0F;
               GraphicsContext graphics = MainGameCanvas.getGraphicsContext();
               GameScreens.drawSlicedSprite(graphics, overlaySprite, false, overlaySlice, viewport.toScreenX(left), viewport.toScreenY(top), WorldCamera.scaleX(width), WorldCamera.scaleY(height));
            }

            actor.draw(MainGameCanvas.getGraphicsContext());
            return;
         }
         case 135:
            // Centres the header on posX/posY by subtracting half its width and half its height.
            GameScreens.drawHeader(MainGameCanvas.getGraphicsContext().graphics, posX - (GameScreens.getHeaderWidth() >> 1), posY - (GameScreens.getHeaderHeight() >> 1));
            return;
         case 136:
            // Nothing is drawn until the effect has elapsed time.
            if(current.getElapsed() > 0) {
               posY -= 25;
               int index = current.getIndex();
               if(textRenderer == null) {
                  textRenderer = GameScreens.getSharedFont();
               }

               // The text rises from 0 to 50 as count goes towards duration. The shift height << 4
               // >> 1 is half the actor's height in world units: height 2 gives 16.
               int offset = Util.interpolate(0, 50, current.getElapsed(), current.getDuration());
               MainGameCanvas.getGraphicsContext();
               textRenderer.drawPoints(index, posX, posY - offset - (actor.getHeight() << 4 >> 1), 33);
               return;
            }
            break;
         case 137:
            if(current.getElapsed() > 0) {
               int index = current.getIndex();
               if(textRenderer == null) {
                  textRenderer = GameScreens.getSharedFont();
               }

               int offset = Util.interpolate(0, 50, current.getElapsed(), current.getDuration());
               // Same rise as command 136, but posY is not moved and a frame is drawn instead of
               // points.
               textRenderer.drawFrame(index, posX, posY - offset - (actor.getHeight() << 4 >> 1), 33, true);
               return;
            }
            break;
         case 139:
            // Effect 140 is spawned on every run, before the timer check.
            piece.addComponent(EffectFactory.create(140));
            // Only the first run while the countdowns are off turns them on and closes the dialog;
            // later runs just spawn effect 140.
            if(!Game.isTimerEnabled()) {
               Game.setTimerEnabled(true);
               Game.closeDialog();
               return;
            }
            break;
         case 141: {
            WorldCamera viewport = viewportProvider.getViewport();
            int x = (int)piece.getX();
            int y = (int)piece.getY();
            // Angle in degrees from the actor's position towards the viewport centre.
            int angle = MathUtil.atan2Deg((int)viewport.getCenterX() - x, (int)viewport.getCenterY() - y);
            int spriteIndex;
            // pick one of six direction sprites, 60 degrees each
            switch((angle + 120) % 360 / 60) {
            // Adding 120 shifts the sectors: angle 0 gives 120 / 60 = 2 and sprite 5, and angle
            // 250 gives 370 % 360 = 10, sector 0 and sprite 3.
            case 0:
               spriteIndex = 3;
               break;
            case 1:
               spriteIndex = 4;
               break;
            case 2:
               spriteIndex = 5;
               break;
            case 3:
               spriteIndex = 0;
               break;
            case 4:
               spriteIndex = 1;
               break;
            default:
               spriteIndex = 2;
               break;
            }

            GraphicsContext graphics = MainGameCanvas.getGraphicsContext();
            // These tutorial states draw no direction sprite.
            if(TutorialController.getState() != 17 && TutorialController.getState() != 9 && TutorialController.getState() != 8 && TutorialController.getState() != 22 && TutorialController.getState() != 21
                  && TutorialController.getState() != 6 && TutorialController.getState() != 13 && TutorialController.getState() != 1) {
               Sprite sprite = TutorialController.getLayers()[spriteIndex];
               int distance;
               // The distance from posX/posY depends on the tutorial state; any state not listed
               // uses 8.
               if(TutorialController.getState() == 4) {
                  // Each distance is turned into fixed point so it can be multiplied with the
                  // fixed-point cosine and sine.
                  distance = MathUtil.toFixed(24);
               } else if(TutorialController.getState() == 11) {
                  distance = MathUtil.toFixed(20);
               } else if(TutorialController.getState() == 25) {
                  distance = MathUtil.toFixed(16);
               } else {
                  distance = MathUtil.toFixed(8);
               }

               // The offset is the cosine or sine of the angle times the distance, turned back to
               // whole units, so the sprite sits that far from posX/posY along the angle.
               int offsetX = MathUtil.fromFixed(MathUtil.mulShift(MathUtil.cosOf(angle), distance));
               int offsetY = MathUtil.fromFixed(MathUtil.mulShift(MathUtil.sinOf(angle), distance));
               sprite.draw(graphics.graphics, posX + offsetX, posY + offsetY);
            }
            break;
         }
         default:
            break;
         }
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * A trader type's takings effect: types 18 to 26 get 114 to 122, every other type 113.
    */
   public static int takingsEffect(Actor piece) {
      int code;
      // The codes are not in owner-id order: for example 19 gives 118 and 24 gives 115.
      switch(piece.getOwnerId()) {
      case 18:
         code = 114;
         break;
      case 19:
         code = 118;
         break;
      case 20:
         code = 116;
         break;
      case 21:
         code = 120;
         break;
      case 22:
         code = 122;
         break;
      case 23:
         code = 121;
         break;
      case 24:
         code = 115;
         break;
      case 25:
         code = 119;
         break;
      case 26:
         code = 117;
         break;
      default:
         code = 113;
         break;
      }

      return code;
   }
}
