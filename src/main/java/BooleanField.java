/**
 * A form item whose active flag acts as its checked state; the constructor keeps the starting flag
 * so reset can restore it, and stores the disabled flag.
 */
public final class BooleanField extends BaseItem {
    public BooleanField(String name, String value, boolean active, boolean disabled, String id) {
        super(name, value, active, id);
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
