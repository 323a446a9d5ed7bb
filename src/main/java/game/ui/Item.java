package game.ui;

/**
 * A bag item. The code keeps the kind in bits 12 and up (0 Monster, 1 RecordSet, 2 EquipTable)
 * and a 1-based row in the low 12 bits; transfer reads or writes one attribute, labels first.
 */
public interface Item {
    int transfer(int attrIndex, int attrValue, String[] opt, boolean reverse);

    short[] getValues();

    String[] getLabels();

    void setValues(short[] newValues);

    void setLabels(String[] newLabels);

    String describe();

    int getCode();

    int getKind();

    int getLevel();
}
