/**
 * A progress bar: a slot skin filled by a knob image up to value of maximum (toolkit), as the
 * program's bars are (GameScreens.drawProgressBar: the fill one pixel in from each end).
 */
public final class Slider extends Widget {
    Icon knob;
    int value;
    int maximum;

    public Slider(Icon slot, Icon knob) {
        super(slot);
        this.knob = knob;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /** The fill over the slot (drawn as the skin); nothing of it with no maximum. */
    protected void paint(GraphicsContext graphics) {
        if (maximum > 0) {
            // The fill starts one pixel in and is two pixels narrower than the slot, so one slot
            // pixel shows at each end.
            GameScreens.drawProgressBar(knob.image, posX + 1, posY, getWidth() - 2, value, maximum);
        }
    }

    public void handleEvent(InputEvent event) {
    }
}
