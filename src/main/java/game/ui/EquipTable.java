package game.ui;

import java.util.Vector;

/**
 * Recipes, item kind 2: name, ingredient a, ingredient b, result, then the codes of a, b and the
 * result, learnt (0 or 1) and the recipe's own code (8192 + row + 1).
 */
public final class EquipTable implements Item {
    private short[] values = null;
    private String[] labels = null;

    private static Vector data = new Vector();

    static EquipTable[] records;

    public static Vector getData() {
        return data;
    }

    public static void loadAll() {
        records = new EquipTable[(data.size() - 2) / 2];
        for (int i = 0; i < records.length; ++i) {
            records[i] = new EquipTable();
            Monster.load(records[i], data, i);
            records[i].values[records[i].values.length - 1] = (short)(8192 + i + 1);
        }
    }

    public final int transfer(int attrIndex, int attrValue, String[] opt, boolean reverse) {
        return Monster.transfer(this.values, this.labels, attrIndex, attrValue, opt, reverse);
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

    public final String describe() {
        return this.labels[0];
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
