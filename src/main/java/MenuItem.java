/**
 * One list row. Type 0 is plain, 1 shows "开" or "关" from toggled, 2 does so from value, 3 shows
 * value with "%", 4 opens valueText in a popup, and 5 shows labelText. Only shown items appear in
 * the list.
 */
class MenuItem {
    public String text = "";
    public int type = 0;
    public boolean shown = false;
    public int value = 0;
    public boolean toggled = false;
    public String valueText = "";
    public String labelText = "";

    MenuItem() {
        this.text = "";
        this.type = 0;
        this.shown = false;
    }

    public void setItem(String displayText, int itemType, boolean shown) {
        this.text = displayText;
        this.type = itemType;
        this.shown = shown;
    }

    public void setItemWithValue(String displayText, int itemType, boolean shown, int value) {
        this.text = displayText;
        this.type = itemType;
        this.shown = shown;
        this.value = value;
    }

    public void setItemWithToggle(String displayText, int itemType, boolean shown, boolean toggled) {
        this.text = displayText;
        this.type = itemType;
        this.shown = shown;
        this.toggled = toggled;
    }

    /**
     * textValue is stored only for types 4 and 5, and other types drop it.
     */
    public void setItemWithText(String displayText, int itemType, boolean shown, String textValue) {
        this.text = displayText;
        this.type = itemType;
        this.shown = shown;
        if (itemType == 4) {
            this.valueText = textValue;
        } else if (itemType == 5) {
            this.labelText = textValue;
        }
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.labelText = label;
    }
}
