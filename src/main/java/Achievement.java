/**
 * One achievement card; its layout comes from the shared static fields, which must be set
 * before construction.
 */
public final class Achievement {
	int state;
	int current;
	int total;
	int id;
	int textId;
	int hintId;
	private int requiredLevel;
	private int prerequisiteId;
	int reward;
	static int marginX;
	static int textTop;
	static int barTop;
	static int boxWidth;
	static int boxHeight;
	static int buttonWidth;
	static String progressLabel;
	static String buttonLabel;
	static String rewardLabel;
	String title;
	String[] lines;
	String label;
	String progress;
	NumberLabel rewardNumber;
	static Sprite[] frames;
	static Sprite rewardIcon;
	static Sprite buttonFrame;

	public Achievement(final int id, final int textId, final int hintId, final int reward, final int total, final int requiredLevel, final int prerequisiteId) {
		super();
		this.state = 2;
		this.id = id;
		this.textId = textId;
		this.hintId = hintId;
		this.reward = reward;
		this.current = 0;
		this.total = total;
		this.requiredLevel = requiredLevel;
		this.prerequisiteId = prerequisiteId;
		this.title = GameScreens.getString(this.textId);
		// Wrap width leaves padding on both sides; a 200-wide panel with padding 10 wraps at 180.
		this.lines = TextBox.wrap(this.title, DCmDollars.getFont(), Achievement.boxWidth - 2 * Achievement.marginX);
		// current is still 0 here, so a total of 5 shows as 0/5.
		this.progress = this.current + "/" + this.total;
		this.updateLabel();
		(this.rewardNumber = new NumberLabel(reward, 1)).setStyle(3);
	}

	final void updateLabel() {
		// A required level above 1 is shown; at level 1 or less only the prerequisite's name
		// is, or nothing when prerequisiteId is -1.
		if (this.requiredLevel > 1) {
			if (this.prerequisiteId != -1) {
				final String name = GameScreens.getString(GameScreens.getAchievementTextId(this.prerequisiteId));
				// String 130 takes two values in this order: the prerequisite's name, then the
				// required level as text.
				final String[] values = { name, "" + this.requiredLevel };
				this.label = GameScreens.formatMessage(GameScreens.getString(130), values);
			} else {
				this.label = GameScreens.replaceUnitWithInt(GameScreens.getString(129), this.requiredLevel);
			}
		} else if (this.prerequisiteId != -1) {
			final String name = GameScreens.getString(GameScreens.getAchievementTextId(this.prerequisiteId));
			this.label = GameScreens.replaceFirstUnit(GameScreens.getString(128), name);
		} else {
			this.label = "";
		}
	}

	public final void setProgress(final int current) {
		// Progress only updates in state 1 with a positive total; the constructor sets state 2, so
		// calls are ignored until the state changes.
		if (this.state == 1 && this.total > 0) {
			this.current = current;
			// Example: current 3 with total 5 shows 3/5. The value is stored as given, even when
			// it is above total.
			this.progress = this.current + "/" + this.total;
		}
	}
}
