/**
 * One line in a status panel; layout comes from the shared static panel fields, which must be set
 * before construction.
 */
public final class StatusItem {
	int mode;
	int current;
	int total;
	int id;
	int textId;
	int category;
	private int count;
	private int itemId;
	int iconId;
	static int padding;
	static int panelX;
	static int panelY;
	static int panelWidth;
	static int panelHeight;
	static int rowHeight;
	static String caption;
	static String subtitle;
	static String footer;
	String text;
	String[] lines;
	String label;
	String progress;
	Icon icon;
	static GameObject[] slotObjects;
	static GameObject selectedObject;
	static GameObject highlightObject;

	public StatusItem(final int id, final int textId, final int category, final int iconId, final int total, final int count, final int itemId) {
		super();
		this.mode = 2;
		this.id = id;
		this.textId = textId;
		this.category = category;
		this.iconId = iconId;
		this.current = 0;
		this.total = total;
		this.count = count;
		this.itemId = itemId;
		this.text = GameData.getText(this.textId);
		// Wrap width leaves padding on both sides; a 200-wide panel with padding 10 wraps at 180.
		this.lines = TextUtil.wrap(this.text, DCmDollars.getFont(), StatusItem.panelWidth - 2 * StatusItem.padding);
		this.progress = this.current + "/" + this.total;
		this.updateLabel();
		(this.icon = new Icon(iconId, 1)).setMode(3);
	}

	final void updateLabel() {
		// A count above 1 shows the count; a count of 1 or less shows only the item name, or
		// nothing when itemId is -1.
		if (this.count > 1) {
			if (this.itemId != -1) {
				final String name = GameData.getText(GameData.getNameId(this.itemId));
				final String[] array = { name, "" + this.count };
				this.label = GameData.format(GameData.getText(130), array);
			} else {
				this.label = GameData.formatCount(GameData.getText(129), this.count);
			}
		} else if (this.itemId != -1) {
			final String name2 = GameData.getText(GameData.getNameId(this.itemId));
			this.label = GameData.formatArg(GameData.getText(128), name2);
		} else {
			this.label = "";
		}
	}

	public final void setCurrent(final int c) {
		// Progress only updates in mode 1 with a positive total; the constructor sets mode 2, so
		// calls are ignored until mode changes.
		if (this.mode == 1 && this.total > 0) {
			this.current = c;
			this.progress = this.current + "/" + this.total;
		}
	}
}
