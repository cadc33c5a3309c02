/**
 * Turns taps on the map into actions on the tile actor under them. While a popup widget is open,
 * handleEvent passes every event to it. Otherwise the tile under the tap decides what happens: it
 * can open a region menu, mark an empty tile as selected, or open a popup built by createMapPopup,
 * and in that case it also becomes the focus target with effect 131. Each frame, poll reads the
 * open widget's action and returns a code: 7 on confirm, and otherwise the pending code or 0. A
 * tap on the open popup sets refreshNeeded, and poll then closes everything.
 */
public final class InputHandler {

    private Widget   activeWidget;
    /**
     * poll returns this value once and then sets it back to -1.
     */
    private int      pendingCode      = -1;
    private Actor  focusTarget;
    private WorldCamera           camera;
    private int                   tileWidth;
    private int                   tileHeight;
    /**
     * A single component built in the constructor; poll attaches this same instance to every
     * linked tile.
     */
    private EventTask     meter;
    /**
     * Static, so one value covers all handlers; it turns off the selection of empty tiles in
     * handleEvent.
     */
    private static boolean autoTargetDisabled = false;
    /**
     * Set when a 1101 event reaches the open widget; the next poll without a confirm or cancel
     * then calls resetState.
     */
    private boolean    refreshNeeded;

    public final boolean hasActiveWidget() {
        if(activeWidget != null)
            return true;
        return false;
    }

    public InputHandler(TileMapScene owner) {
        camera = owner.getViewport();
        // The 16-pixel tile size matches the grid that Camera snaps to.
        tileWidth = 16;
        tileHeight = 16;
        meter = EffectFactory.create(125);

        activeWidget = null;
    }

    public final void reset() {
        activeWidget = null;
        // Going through setFocusTarget also stops effect 131 on the previous target.
        setFocusTarget(null);
    }

    public static void setAutoTargetDisabled(boolean flag) {
        autoTargetDisabled = flag;
    }

    public final void handleEvent(InputEvent event, boolean flag) {
        if(activeWidget != null) {
            activeWidget.handleEvent(event);
            // A tap on the open popup closes it on the next poll, unless that poll sees a confirm
            // or a cancel.
            if(event.getType() == 1101) {
                refreshNeeded = true;
            }
            return;
        }

        int x;
        int y;
        Actor tile;
        int i;

        // Taps at or below the menu row belong to the menus, not the map.
        if(event.getY() >= GameMenus.getRowY())
            return;

        switch(event.getType()) {
        default:
            break;
        case 1101:
            x = camera.toTileX(event.getX(), tileWidth);
            y = camera.toTileY(event.getY(), tileHeight);

            // After the tutorial, a tap on any active kind-6 tile ends here. Only owner ids 64 to
            // 87 open a menu, and only for a region that is neither unlocked nor pending.
            if(TutorialController.isDone()
                    && (tile = TileMap.tiles[x][y]) != null
                    && tile.isActive()
                    && tile.getKind() == 6) {
                if(tile.getOwnerId() >= 64 && tile.getOwnerId() <= 87) {
                    i = TileMap.findRegionId(x, y);
                    if(i != -1 && !Unlocks.isUnlocked(i)
                            && !Unlocks.isPending(i))
                        Game.openRegionMenu(i);
                }
                break;
            }

            // tile is assigned here whatever the tutorial state, because the assignment is the
            // first operand. The checks after this line rely on that value.
            if((tile = TileMap.tiles[x][y]) != null && tile.isActive() && !TutorialController.isDone())
                if(tile.getType() == 5)
                    break;
                else if(tile.getType() == 3)
                    break;
                else if(tile.getType() == 1 && tile.isBusy())
                    break;
                else if(tile.getAttribute(111) != null && TutorialController.getState() != 27)
                    break;
            if(tile != null && tile.isActive() && !tile.isInteractive())
                break;

            if(activeWidget != null && tile != null && tile.isActive()) {
                if(tile == focusTarget && tile.getBehavior() == 3) {
                    showCapacityPanel(TextStore.getText(tile.getNameId()), tile);
                    break;
                }
            }
            // In mode 0, with nothing focused, a tap on a tile of state type 2 with no active
            // actor only records the tile for MapController.
            if(Game.getMode() == 0) {
                if(focusTarget == null
                        && TileMap.tileStates[x][y] != null
                        && TileMap.tileStates[x][y].getType() == 2
                        && (TileMap.tiles[x][y] == null || !TileMap.tiles[x][y].isActive())
                        && TutorialController.isDone()
                        && !autoTargetDisabled) {
                    MapController.pendingTileX = x;
                    MapController.pendingTileY = y;
                    Game.setTileSelected(true);
                    break;
                }
            }

            if(tile != null && tile.isActive()) {
                // The actor sees the event first; if it consumes the event, no popup opens.
                tile.onInput(event);

                if(event.consumed) {
                    break;
                }

                // During the tutorial only behaviour-3 actors go on to a popup.
                if(!TutorialController.isDone() && tile.getBehavior() != 3) {
                    break;
                }

                if(Game.getMode() != 0) {
                    break;
                }

                // This can return null after createMapPopup has shown a panel itself or entered
                // placing mode.
                activeWidget = InputHandler.createMapPopup(this, tile);

                if(Game.getMode() == 0 || Game.getMode() == 5) {
                    setFocusTarget(tile);
                }

                refreshNeeded = false;

                if(tile.getType() == 1) {
                    Camera.cameraFollow = false;
                    Game.refreshScreen();
                }

                // The cast needs every widget from createMapPopup to be a Panel.
                if(activeWidget != null) {
                    activeWidget.getAction(0);
                    ((Panel)activeWidget).open();
                }
                event.consumed = true;
            }
            break;

        case 1000:
            break;
        }
    }

    // Builds the popup for the tapped entity; returns null when the entity is handled without one.
    private static Widget createMapPopup(InputHandler handler, Actor tile) {
        if(tile == null)
            return null;
        Game.beginPopup();
        String name = null;
        // A name id of -1 leaves name null and never reaches TextStore's warning for -1.
        if(tile.getNameId() > -1)
            name = TextStore.getText(tile.getNameId());
        if(!tile.isInteractive())
            return null;

        // Behaviour-3 actors get the capacity panel and soft keys directly; returning null means
        // handleEvent opens nothing more.
        if(tile.getBehavior() == 3) {
            if(TutorialController.isDone()) {
                GameMenus.setMenuVisible(false);
                GameMenus.setVisible(false);
            }
            handler.showCapacityPanel(name, tile);
            MainGameCanvas.resetSoftKeys();
            MainGameCanvas.setSoftKeyAction(2, 1);
            MainGameCanvas.setSoftKeyAction(7, 3);
            return null;
        }

        if(tile.isBusy()) {
            // Busy actors show a countdown panel: 200 for type 2, 199 for any other type.
            int panelId = tile.getType() == 2 ? 200 : 199;
            if(TutorialController.isDone()) {
                GameMenus.setMenuVisible(false);
                GameMenus.setVisible(false);
            }
            Panel panel;
            (panel = GameMenus.createPanel(panelId, tile.getTimeLeft())).open();
            Game.showPanel(panel, tile, tile.getTimeLeft(), -105);
            Game.refreshScreen();
            return null;
        }

        EventTask attribute;
        switch(tile.getType()) {
        case 1:
            return (attribute = tile.getAttribute(111)) != null
                    ? GameMenus.createStatsPanel(name, attribute.getValue(),
                            EntityStats.getPlanCost(tile), EntityStats.getIncome(tile),
                            EntityStats.getCapacity(tile), EntityStats.getPlanTime(tile),
                            tile.getTier(), tile.getPlanIndex())
                    : null;
        case 2: {
            attribute = tile.getAttribute(108);
            // Both here and in poll, beginSearch runs from this tile before TileMap's search
            // readers. count is the income summed from that search, and the total is unitPrice ×
            // count: for example 5 × 3 gives 15.
            TileMap.beginSearch(tile, false);
            int count = TileMap.sumIncome(1, false);
            return attribute != null
                    ? GameMenus.createResultPanel(name, attribute.getValue(), tile.getIndex(),
                            tile.getUnitPrice() * count, count)
                    : null;
        }
        case 3:
            // Integer division drops the last two digits: a price of 1250 shows as 12.
            return GameMenus.createConfirmPanel(name, tile.getPrice() / 100);
        case 4:
            return GameMenus.createPromptPanel(name, tile.getPrice() / 100);
        case 5:
            Game.setPlacing(true);
            return null;
        default:
            return null;
        }
    }

    public final void draw(GraphicsContext screen, boolean flag) {
        Actor tile;
        int i;
        // The popup is drawn only inside this branch, so it does not appear without a focus target
        // or when the target is of type 5.
        if((tile = focusTarget) != null && tile.getType() != 5) {
            if(tile.getKind() == 5 && tile.isInteractive() && !tile.isBusy()) {
                EventTask meter;
                if((meter = tile.getAttribute(125)) != null) {
                    // The meter counts down by its decrement while above 50. For example, 60 with
                    // a decrement of 5 becomes 55. A result of exactly -1 becomes 0.
                    if(meter.getValue() > 50) {
                        if((i = meter.getValue() - meter.getDecrement()) == -1)
                            i = 0;
                        meter.setValue(i);
                    }
                } else {
                    // An actor with no meter gets a new one, which the next draw starts counting
                    // down.
                    tile.addComponent(EffectFactory.create(125));
                }
            }
            if(activeWidget != null)
                activeWidget.render(screen);
        }
    }

    public final int poll(int i) {
        Actor tile;
        Actor tile1;
        if(focusTarget != null) {
            tile = focusTarget;
            // On every call, the shared meter is attached to each interactive, idle type-1 tile
            // linked to the focus target.
            if(tile.getLinkCount() > 0) {
                TileMap.beginSearch(tile, false);
                while((tile1 = TileMap.nextTileOfType(1)) != null)
                    if(tile1.isInteractive() && !tile1.isBusy())
                        tile1.addComponent(meter);
            }
        }
        if(activeWidget != null) {
            Command action;
            // focusTarget must not be null while a widget is open.
            if((tile1 = focusTarget).isInteractive()) {
                if((action = activeWidget.getAction(i)) != null) {
                    // A confirm returns 7 and leaves the popup and focus in place; only the flag
                    // is cleared and camera follow turned back on.
                    if(action.getId() == 7
                            || GameMenus.confirmKeyPressed) {
                        GameMenus.confirmKeyPressed = false;
                        Camera.cameraFollow = true;
                        return 7;
                    }
                    // A cancel drops the widget but keeps focusTarget, and with it effect 131.
                    if(action.getId() == 25 || GameMenus.cancelKeyPressed) {
                        GameMenus.cancelKeyPressed = false;
                        activeWidget = null;
                        Game.closePopup();
                    } else if(refreshNeeded) {
                        refreshNeeded = false;
                        resetState();
                    }
                } else if(refreshNeeded) {
                    refreshNeeded = false;
                    resetState();
                }
            }
        }
        // Reached only when no confirm returned earlier; 0 means there is nothing to report.
        if(pendingCode != -1) {
            int j = pendingCode;
            pendingCode = -1;
            return j;
        }
        return 0;
    }

    private void resetState() {
        reset();
        Game.closePopup();
        Game.refreshScreen();
    }

    /**
     * The speed-up price of a minute of building rises in steps with level; levels 75 to 89 give
     * 625 and 90 and above 633.
     */
    public static int getMinutePrice(int i) {
        // Levels below 8, negatives included, cost 250; for example, level 25 falls in the 20 to
        // 29 band and gives 313.
        if(i < 8)
            return 250;
        if(i < 20)
            return 278;
        if(i < 30)
            return 313;
        if(i < 44)
            return 357;
        if(i < 59)
            return 417;
        if(i < 75)
            return 500;
        return i >= 90 ? 633 : 625;
    }

    private void showCapacityPanel(String s, Actor tile) {
        Game.dialogOpen = true;
        int i = tile.getInfoValue();
        // The second argument is the free space, capacity minus load: for example, 10 − 4 gives 6.
        Panel w = GameMenus.createDialogPanel(s,
                tile.getCapacity() - tile.getLoad(),
                tile.getCapacity(), i);
        w.open();
        Game.showPanel(w, tile, i, -100);
    }

    private void setFocusTarget(Actor t) {
        if(focusTarget != null) {
            // Stopping the old effect before adding the new one leaves only one actor with effect
            // 131. Passing the same actor again replaces its effect with a fresh one.
            focusTarget.stopComponent(131);
        }
        if(t != null) {
            t.addComponent(EffectFactory.create(131));
        }
        focusTarget = t;
    }

    protected final Actor getFocusTarget() {
        return focusTarget;
    }
}
