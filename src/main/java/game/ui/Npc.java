package game.ui;

/**
 * The transient effect unit of skills 2 and 3: while its animation plays it hurts the enemies it
 * overlaps with the player's damage for its skill, and when the cycle is done it leaves play. It is
 * never a target itself.
 */
public final class Npc extends Unit {
    private int type;

    public Npc(GameMap map, int positionSize, int stateSize, boolean effect) {
        super(map, positionSize, stateSize);
    }

    final void setType(int type) {
        this.type = type;
    }

    public boolean isTargetable(Unit attacker) {
        return false;
    }

    boolean update(int kind, boolean cycleDone) {
        this.attackAll(true, this.map.player.getValue(true, this.type));
        if (cycleDone) {
            this.state[7] = -1;
            this.map.actors.removeElement(this);
            this.map.dirtyFlags |= 2;
        }
        return false;
    }
}
