package game.ui;

import java.util.Vector;

/**
 * Recipes, item kind 2: name, ingredient a, ingredient b, result, then the codes of a, b and the
 * result, learnt (0 or 1) and the recipe's own code (8192 + row + 1). A record is a view on its
 * row of the table, so the codes that GameCanvas.run resolves after loadAll are seen through it.
 */
public final class EquipTable implements Item {
    private int row;

    private static Vector data = new Vector();

    static EquipTable[] records;

    public static Vector getData() {
        return data;
    }

    public static void loadAll() {
        records = new EquipTable[(data.size() - 2) / 2];
        for (int i = 0; i < records.length; ++i) {
            records[i] = new EquipTable();
            records[i].row = i;
            GameCanvas.accessValue(data, i, 8, 8192 + i + 1, null, true);
        }
    }

    public final int transfer(int attrIndex, int attrValue, String[] opt, boolean reverse) {
        return GameCanvas.accessValue(data, this.row, attrIndex, attrValue, opt, reverse);
    }

    /**
     * A recipe never enters a bag, so it has no copied values or labels to hand on.
     */
    public final short[] getValues() {
        return null;
    }

    public final String[] getLabels() {
        return null;
    }

    public final void setValues(short[] newValues) {
    }

    public final void setLabels(String[] newLabels) {
    }

    public final String describe() {
        String[] strBuf = new String[] { "" };
        this.transfer(0, 0, strBuf, false);
        return strBuf[0];
    }

    public final int getCode() {
        return this.transfer(8, 0, null, false);
    }

    /**
     * The item kind, 2, which also picks the recipe icon.
     */
    public final int getKind() {
        return this.getCode() >> 12;
    }

    public final int getLevel() {
        return 0;
    }
}
