/**
 * 单选项：选中时取消表单中其他同名项的选择
 */
public final class RadioButton extends BaseItem {
    private FormRequest form;
    private boolean defaultValue;

    public RadioButton(FormRequest form, String name, String value, boolean active, boolean disabled, String id) {
        // The constructor does not go through setActive, so a button built active does not uncheck
        // the others.
        super(name, value, active, id);
        this.form = form;
        defaultValue = active;
        this.disabled = disabled;
    }

    public final void setActive(boolean active) {
        if (active && form != null)
            form.uncheckOthers(this);
        this.active = active;
    }

    public final void reset() {
        // This restores only this button's own default and does not touch the other buttons of the
        // group.
        active = defaultValue;
    }
}
