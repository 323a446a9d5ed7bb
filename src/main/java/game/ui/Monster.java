package game.ui;

import java.util.Vector;

/**
 * Equipment, item kind 0: name, description, then slot, icon, durability, bonus min and max,
 * hp/mp/attack/defence bonus, price, colour index and the code (row + 1).
 */
public final class Monster implements Item {
    private short[] values = null;
    private String[] labels = null;

    private static Vector data = new Vector();

    public static Vector getData() {
        return data;
    }

    /**
     * Loads row of data set 0 into this object, as RecordSet.load does, and sets its code.
     */
    public final void setIndex(int row) {
        load(this, data, row);
        this.values[this.values.length - 1] = (short)(row + 1);
    }

    /**
     * String columns come first in every set: they fill the labels, the rest the values.
     */
    static void load(Item item, Vector table, int row) {
        int columns = ((int[])table.elementAt(1)).length;
        int stringCount = 0;
        while (GameCanvas.isFlagClear(table, stringCount)) {
            ++stringCount;
        }
        String[] labels = new String[stringCount];
        short[] values = new short[columns - stringCount];
        for (int col = 0; col < columns; ++col) {
            if (col < stringCount) {
                String[] strBuf = new String[] { "" };
                GameCanvas.accessValue(table, row, col, 0, strBuf, false);
                labels[col] = strBuf[0];
            } else {
                values[col - stringCount] = (short)GameCanvas.accessValue(table, row, col, 0, null, false);
            }
        }
        item.setLabels(labels);
        item.setValues(values);
    }

    /**
     * RecordSet.transfer over the given arrays: indexes below the label count address labels.
     */
    static int transfer(short[] values, String[] labels, int attrIndex, int attrValue, String[] opt, boolean reverse) {
        if (attrIndex < labels.length) {
            if (reverse) {
                labels[attrIndex] = opt[0];
            } else {
                opt[0] = labels[attrIndex];
            }
        } else if (reverse) {
            values[attrIndex - labels.length] = (short)attrValue;
        } else {
            return values[attrIndex - labels.length];
        }
        return 0;
    }

    public final int transfer(int attrIndex, int attrValue, String[] opt, boolean reverse) {
        return transfer(this.values, this.labels, attrIndex, attrValue, opt, reverse);
    }

    public final short[] getValues() {
        return this.values;
    }

    public final String[] getLabels() {
        return this.labels;
    }

    public final void setValues(short[] newValues) {
        this.values = newValues;
    }

    public final void setLabels(String[] newLabels) {
        this.labels = newLabels;
    }

    /**
     * The name in the colour of column 12.
     */
    public final String describe() {
        return new StringBuffer().append(CatMID.canvas.colorMarkerStr).append(this.transfer(12, 0, null, false)).append(this.labels[0]).append(CatMID.canvas.colorMarkerStr).toString();
    }

    public final int getCode() {
        return this.transfer(13, 0, null, false);
    }

    public final int getKind() {
        return this.transfer(3, 0, null, false);
    }

    public final int getLevel() {
        return this.transfer(11, 0, null, false);
    }

    /**
     * The bonuses that are not zero, as RecordSet.toString lists hp and mp.
     */
    public final String toString() {
        String info = "";
        for (int i = 0; i < 4; ++i) {
            if (this.transfer(7 + i, 0, null, false) != 0) {
                info += GameCanvas.skipLines(CatMID.canvas.strings[20], i) + "+" + this.transfer(7 + i, 0, null, false);
            }
        }
        return info;
    }
}
