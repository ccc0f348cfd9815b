public final class BooleanField extends BaseItem {
    public BooleanField(String caption, String name, boolean active, boolean disabled, String value) {
        super(caption, name, active, value);
        defaultValue = active;
        this.disabled = disabled;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void reset() {
        setActive(defaultValue);
    }

    // fields
    private boolean defaultValue;
}
