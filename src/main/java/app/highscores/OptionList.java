/*
 * Menu item that steps through a list of distinct option strings and shows the current one after
 * its label. Activation and forward keys move to the next option, key bit 4 to the previous one,
 * wrapping at both ends.
 */
package app.highscores;

import java.util.Vector;

import platforms.common.Label;

public final class OptionList extends MenuItem {
    private int index;
    private Vector options;

    public OptionList(String label, Label mainFont, Label subFont) {
        super(label, true, mainFont, subFont);
        this.options = new Vector();
    }

    private String getSelectedOption() {
        return this.options.size() > 0 ? (String) this.options.elementAt(this.index) : null;
    }

    private void selectPrevious() {
        this.setIndex(this.getIndex() - 1);
    }

    private void selectNext() {
        this.setIndex(this.getIndex() + 1);
    }

    @Override
    public final void notifyActivated() {
        this.selectNext();
        super.notifyActivated();
    }

    @Override
    public final void handleKey(int keyCode) {
        if ((keyCode & 256) != 0 || (keyCode & 32) != 0) {
            this.selectNext();
        } else if ((keyCode & 4) != 0) {
            this.selectPrevious();
        }
        super.handleKey(keyCode);
    }

    public final void addOption(String option) {
        // Duplicates, compared with equals, are ignored.
        if (!this.options.contains(option)) {
            this.options.addElement(option);
        }
    }

    @Override
    protected final String getDisplayText() {
        String option = this.getSelectedOption();
        String label = this.getText() + ": ";
        return option != null ? label + option : label;
    }

    public final void setIndex(int value) {
        if (this.options.size() > 0) {
            // A negative value counts back from the end and the remainder wraps past the end: with
            // three options, -1 gives 2 and 3 gives 0.
            this.index = value < 0 ? this.options.size() - Math.abs(value) : value;
            this.index = this.index % this.options.size();
        } else {
            this.index = 0;
        }
    }

    public final int getIndex() {
        return this.index;
    }
}
