public final class SelectOption {

	public SelectOption(SelectItem list, String url, String label, boolean hasHandler) {
		// The owner is set before setDone so the single-choice rule already applies while
		// building.
		this.owner = list;
		setUrl(url);
		setLabel(label);
		// keepAlive stores the handler flag so refresh() can restore done to it later.
		this.keepAlive = hasHandler;
		setDone(hasHandler);
	}

	/**
	 * This constructor leaves keepAlive false, so refresh() deselects such an option.
	 */
	public SelectOption(SelectItem list, String url, String label, String extra) {
		this.owner = list;
		setUrl(url);
		setLabel(label);
		// With this constructor, done is set only when the label equals the list's current value.
		if ((this.owner.value != null) && (this.owner.value.equals(label))) {
			setDone(true);
		}
	}

	public final void setDone(boolean doneFlag) {
		this.done = doneFlag;
		// Setting done on an option of a single-choice list clears it on the other options.
		if ((doneFlag) && (owner != null) && (!owner.multiple)) {
			// selectOnly skips this option, so it stays done while the others are cleared.
			owner.selectOnly(this);
		}
	}

	public final void setUrl(String value) {
		if (value == null) {
			// The URL is required, while a null label is replaced by an empty string.
			throw new NullPointerException();
		}
		this.url = value;
	}

	public final void setLabel(String value) {
		if (value == null) {
			this.label = "";
			return;
		}
		this.label = value;
	}

	public final void refresh() {
		// This goes through setDone, so restoring true on a single-choice list clears the other
		// options.
		setDone(keepAlive);
	}

	private SelectItem owner;

	public String url;

	public String label;

	public boolean keepAlive;

	public boolean done;

	public NamedRef info;

}
