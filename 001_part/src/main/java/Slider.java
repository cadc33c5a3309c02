/**
 * A progress bar: a slot skin filled by a knob image up to value of maximum (001 toolkit).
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

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
    }
}
