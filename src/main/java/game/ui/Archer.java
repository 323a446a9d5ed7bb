package game.ui;

/**
 * Unit kind 5: its attack launches an arrow from animation row direction + 20, which drawEffect
 * moves like the kind-2 projectile.
 */
public final class Archer extends Unit {
    public Archer(GameMap map, int positionSize, int stateSize) {
        super(map, positionSize, stateSize);
    }

    void setDirection(int direction, int action) {
        super.setDirection(direction, action);
        if (this.frames != null && this.state[12] == 2 && action == 4) {
            this.effectFrames = this.frames[direction + 20];
            this.effectState = new short[] { this.position[0], this.position[1], (short)this.state[9], 8, 0 };
        }
    }
}
