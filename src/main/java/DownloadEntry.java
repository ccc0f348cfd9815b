public final class DownloadEntry {

	public DownloadEntry(DownloadQueue q, String url, String label, boolean hasHandler) {
		this.owner = q;
		setUrl(url);
		setLabel(label);
		// keepAlive stores the handler flag so refresh() can restore done to it later.
		this.keepAlive = hasHandler;
		setDone(hasHandler);
	}

	public DownloadEntry(DownloadQueue q, String url, String label, String extra) {
		this.owner = q;
		setUrl(url);
		setLabel(label);
		// With this constructor, done is set, and the entry queued, only when the label equals the
		// owner's current label.
		if ((this.owner.value != null) && (this.owner.value.equals(label))) {
			setDone(true);
		}
	}

	public final void setDone(boolean doneFlag) {
		this.done = doneFlag;
		// An entry goes into the owner queue only while done is set and the queue is not locked; a
		// repeat call can add it again.
		if ((doneFlag) && (owner != null) && (!owner.multiple)) {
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
		setDone(keepAlive);
	}

	private DownloadQueue owner;

	public String url;

	public String label;

	public boolean keepAlive;

	public boolean done;

	public NamedRef info;

}
