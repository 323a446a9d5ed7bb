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
     * Loads row of data set 0 into this object, as RecordSet.load does (string columns come
     * first: they fill the labels, the rest the values), and sets its code.
     */
    public final void setIndex(int row) {
        int columns = ((int[])data.elementAt(1)).length;
        int stringCount = 0;
        while (GameCanvas.isFlagClear(data, stringCount)) {
            ++stringCount;
        }
        this.labels = new String[stringCount];
        this.values = new short[columns - stringCount];
        for (int col = 0; col < columns; ++col) {
            if (col < stringCount) {
                String[] strBuf = new String[] { "" };
                GameCanvas.accessValue(data, row, col, 0, strBuf, false);
                this.labels[col] = strBuf[0];
            } else {
                this.values[col - stringCount] = (short)GameCanvas.accessValue(data, row, col, 0, null, false);
            }
        }
        this.values[this.values.length - 1] = (short)(row + 1);
    }

    /**
     * As RecordSet.transfer: indexes below the label count address labels, the rest values.
     */
    public final int transfer(int attrIndex, int attrValue, String[] opt, boolean reverse) {
        if (attrIndex < this.labels.length) {
            if (reverse) {
                this.labels[attrIndex] = opt[0];
            } else {
                opt[0] = this.labels[attrIndex];
            }
        } else if (reverse) {
            this.values[attrIndex - this.labels.length] = (short)attrValue;
        } else {
            return this.values[attrIndex - this.labels.length];
        }
        return 0;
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
