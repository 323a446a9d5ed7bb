/*
 * Models one object on the game map, either an animated combat unit or a frameless object driven
 * only by scripts, and runs it each tick. moveOrAttack is the entry point: any negative action
 * advances the current animation, and then update runs the per-action state machine. That machine
 * calls act to pick the next move or attack toward the player, and attackAll and takeDamage to
 * settle hits. setDirection turns a direction and an action into an animation index and can start
 * a projectile or drop loot. Nearly all state lives by index in the position, state and stats
 * arrays, which these methods share and which save and load persist.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
   /**
    * Script codes that moveOrAttack runs for units whose state[8] script index is 0, used in place
    * of a GameMap.scriptCodes entry.
    */
   private int[] defaultCodes;
   boolean enabled;
   /**
    * Overlay frame drawn while state[10] is 2. It is set to 0 when action 2 starts, updated during
    * ticks of that action, and set to -1 for other actions.
    */
   byte frameIndex;
   /**
    * Slots 0 and 1 hold pixel x and y. Slot 2 is a countdown that fires script event 8 when it
    * reaches zero. Slot 3 is the last damage taken, which draw shows as a floating number.
    */
   protected short[] position;
   /**
    * Layout by index: 0-1 current cell, 2-3 cell set by init or setPosition, 4 wait counter, 5
    * phase, 6 frame within the animation, 7 animation index (-1 none, 99 icon sprite), 8 script
    * index, 9 direction 0-3, 10 action, 11 ticks before act moves, 12 mode (2 enables combat), 13
    * damage number countdown, 14 ticks in which canAttack cannot target the unit.
    */
   protected byte[] state;
   /**
    * Slot 0 is what takeDamage lowers, and slot 7 is what the health bar measures it against. Slot
    * 1 is the attack value and slot 2 the damage reduction. Slots 3 and 6 are rewards given to the
    * player, and slots 4 and 5 are the loot category and chance.
    */
   protected int[] stats;
   Item caption;
   protected GameMap map;
   protected boolean visible;
   /**
    * Animation table indexed by direction + 4 * action, where each entry is a list of frame ids.
    * Null marks a frameless object that only scripts drive.
    */
   protected short[][] frames;
   /**
    * Frames and state of a secondary effect. For kinds 2 and 5, effectState holds x, y, direction,
    * speed in pixels per draw, and current frame.
    */
   protected short[] effectFrames;
   protected short[] effectState;
   // Packed: bits 0-3 frame delay, 4-9 kind, 10-15 step size, 16-23 and 24-31 collision half-extents.
   protected int flags;
   /**
    * Frame delay multiplier that setFrame reads from the current frame's tile kind, after first
    * resetting it to 1.
    */
   protected byte scale;
   short[][] skills;
   static boolean[] blocked;
   /**
    * Screen-space collision box of the current frame. setFrame fills it, and canAttack and
    * isTargetable compare against it.
    */
   protected short[] bounds;
   /**
    * One array shared by every unit. drawEffect and setEffectFrame overwrite it, so a caller must
    * read it before another unit uses it.
    */
   protected static short[] scratchBox = new short[4];
   /**
    * Second per-unit box, which setFrame decodes from the frame's auxiliary id.
    */
   private short[] scratchBox2;
   /**
    * Unit step for each direction. Its length, 4, is also the stride between action groups in
    * frames.
    */
   static byte[][] directionOffsets;

   /**
    * Types 1-4 build a plain Unit and 5-7 the named subclasses, all on the canvas's current map
    * with default array sizes. Any other type returns null.
    */
   public static Unit create(int type, int unused) {
      Unit unit = null;
      switch(type) {
      case 1:
      case 2:
      case 3:
      case 4:
         unit = new Unit(CatMID.canvas.gameState, 0, 0);
         break;
      case 5:
         unit = new Archer(CatMID.canvas.gameState, 0, 0);
         break;
      case 6:
         unit = new MonsterActor(CatMID.canvas.gameState, 0, 0);
         break;
      case 7:
         unit = new Npc(CatMID.canvas.gameState, 0, 0, true);
      }

      return unit;
   }

   /**
    * Sizes of zero or less fall back to 4 position slots and 15 state bytes, which cover the
    * highest indices the methods use (position[3] and state[14]).
    */
   protected Unit(GameMap gameMap, int positionSize, int stateSize) {
      this.defaultCodes = new int[]{273678753, 689963808, -1991245422};
      // Holds 17 stats until loadStats or load replaces the array.
      this.stats = new int[17];
      this.bounds = new short[4];
      this.scratchBox2 = new short[4];
      this.enabled = true;
      this.frameIndex = -1;
      this.map = gameMap;
      if (positionSize <= 0) {
         positionSize = 4;
      }

      if (stateSize <= 0) {
         stateSize = 15;
      }

      this.position = new short[positionSize];
      this.state = new byte[stateSize];
      // -1 means no animation: draw skips the unit, and a tick through moveOrAttack returns false
      // at once.
      this.state[7] = -1;
      this.scale = 1;
   }

   /**
    * Builds a box from the half-extents around the point pixelToCell returns for the unit's
    * position and tests it against area. Frameless objects use half of mapParams 10 and 11 plus 2,
    * so 16 gives 10.
    */
   boolean overlaps(short[] area) {
      int halfWidth = this.flags >> 16 & 255;
      int halfHeight = this.flags >>> 24;
      boolean hidden = false;
      if (this.frames == null) {
         halfWidth = (this.map.mapParams[10] >> 1) + 2;
         halfHeight = (this.map.mapParams[11] >> 1) + 2;
      } else if (this.state[7] >= 0) {
         hidden = this.state[10] == 3;
      } else {
         hidden = true;
      }

      if (hidden) {
         return false;
      } else {
         short[] cell = this.map.pixelToCell(this.position[0], this.position[1], null, false);
         return GameCanvas.intersectRect(area, new short[]{(short)(cell[0] - halfWidth), (short)(cell[1] - halfHeight), (short)(cell[0] + halfWidth), (short)(cell[1] + halfHeight)});
      }
   }

   /**
    * Stores the direction and action, then derives the animation index as direction + 4 * action;
    * direction 2 with action 1 gives 6. Frameless objects get -1 instead.
    */
   void setDirection(int direction, int action) {
      this.state[9] = (byte)direction;
      this.state[10] = (byte)action;
      if (this.frames == null) {
         this.state[7] = -1;
      } else {
         // Each new action restarts at frame 0.
         this.state[6] = 0;
         if (this.state[10] != 9) {
            // Kind 6 uses one animation for action 5, index 20, whatever its direction.
            if (this.getKind() == 6 && this.state[10] == 5) {
               this.state[7] = (byte)(0 + directionOffsets.length * this.state[10]);
            } else {
               this.state[7] = (byte)(this.state[9] + directionOffsets.length * this.state[10]);
            }

            // Only combat-mode units start projectiles, switch to special animations or refresh
            // their boxes here.
            if (this.state[12] == 2) {
               if (action == 4) {
                  switch(this.getKind()) {
                  case 2:
                     // When kind 2 attacks, it launches a projectile from its own position, using
                     // frames 20-23 by direction and moving 8 pixels per draw.
                     this.effectFrames = this.frames[direction + 20];
                     this.effectState = new short[5];
                     this.effectState[0] = this.position[0];
                     this.effectState[1] = this.position[1];
                     this.effectState[2] = (short)this.state[9];
                     this.effectState[3] = 8;
                     this.effectState[4] = 0;
                  }
               }

               if ((action == 7 || action == 8) && this.getKind() == 0) {
                  // Kind 0 uses animations 28 and 29 for actions 7 and 8.
                  this.state[7] = (byte)(action + 28 - 7);
               }

               // Refreshes bounds for the new animation, so hit tests see its first frame.
               this.setFrame(this.state[7], this.state[6]);
            }
         } else {
            // Action 9 waits using the walk animation (direction + 4) instead of group 9.
            this.state[7] = (byte)(this.state[9] + directionOffsets.length);
         }

         if (action == 2) {
            this.frameIndex = 0;
         } else {
            this.frameIndex = -1;
         }

         // Hurt and dying both start the floating damage number, which lasts 20 draws.
         if (this.state[10] == 2 || this.state[10] == 3) {
            this.state[13] = 20;
         }
      }

      // Entering action 3 rolls for loot once per call, and this includes frameless objects.
      if (this.state[10] == 3) {
         this.dropLoot();
      }

   }

   /**
    * Kind 0 never drops anything. With a 3 in 100 chance it picks a coded item: a 1000-roll below
    * 10 gives ids 15-19, below 50 gives 10-14, and otherwise 0-9, each offset from 8193. For
    * example, roll 30 plus 2 gives code 8205. Otherwise findTarget uses stats 5 and 4.
    */
   public final void dropLoot() {
      if (this.getKind() != 0) {
         Item loot = null;
         int roll;
         if (this.map.randomInt(100) < 3) {
            int lootId;
            if ((roll = this.map.randomInt(1000)) < 10) {
               lootId = this.map.randomInt(5) + 15;
            } else if (roll < 50) {
               lootId = this.map.randomInt(5) + 10;
            } else {
               lootId = this.map.randomInt(10);
            }

            loot = GameCanvas.createItem(8192 + (lootId + 1));
         } else {
            loot = this.findTarget(this.stats[5], this.stats[4]);
         }

         if (loot != null) {
            Marker marker;
            (marker = new Marker(this.map, 0, 0, loot)).setPosition(this.state[0], this.state[1], true);
            this.map.drops.addElement(marker);
         }

      }
   }

   public int getValue(boolean withPlayerBonus, int unused) {
      // With the flag set, adds a third of the player's stats[5], truncated: 20 plus 10/3 gives
      // 23.
      return withPlayerBonus ? this.stats[1] + this.map.player.stats[5] / 3 : this.stats[1];
   }

   void setPhase(int phase) {
      this.state[5] = (byte)phase;
   }

   /**
    * Puts the unit onto a cell and recomputes its pixel position. Flags, frames and a two-tick act
    * delay are only replaced when animations is non-null, so a call with null keeps the previous
    * table and flags.
    */
   final void init(int cellX, int cellY, short[][] animations, int packedFlags, int scriptIndex, int mode) {
      this.state[0] = this.state[2] = (byte)cellX;
      this.state[1] = this.state[3] = (byte)cellY;
      this.visible = false;
      this.effectFrames = null;
      this.map.cellToPixel(this.state[2], this.state[3], this.position);
      this.state[8] = (byte)scriptIndex;
      this.state[7] = -1;
      if (animations != null) {
         this.flags = packedFlags;
         this.frames = animations;
         this.state[11] = 2;
      }

      this.state[12] = (byte)mode;
      // Clears the countdown so no event 8 is pending.
      this.position[2] = 0;
   }

   /**
    * Pixel input is first divided by tile size; x 100 with 16-pixel tiles gives cell 6. Both cell
    * pairs are set, and the pixel position snaps to the cell.
    */
   final void setPosition(int x, int y, boolean inCells) {
      if (!inCells) {
         x /= this.map.tileSize[0];
         y /= this.map.tileSize[1];
      }

      this.state[0] = this.state[2] = (byte)x;
      this.state[1] = this.state[3] = (byte)y;
      this.map.cellToPixel(this.state[2], this.state[3], this.position);
   }

   final void loadStats(int row) {
      // The length of entry 1 in the enemy table sets how many stats are read.
      int count = ((int[])CatMID.canvas.enemyList.elementAt(1)).length;
      this.stats = new int[count];

      for(int column = 0; column < count; ++column) {
         if (!GameCanvas.isFlagClear(CatMID.canvas.enemyList, column)) {
            // Column c lands in stats[c - 1], so table columns are shifted down by one.
            this.stats[column - 1] = GameCanvas.accessValue(CatMID.canvas.enemyList, row, column, 0, null, false);
         }
      }

      // Copies the starting value of slot 0 into slot 7, which the health bar divides by.
      this.stats[7] = this.stats[0];
   }

   static int firstRowValue(Vector table, int column) {
      return GameCanvas.accessValue(table, 0, column, 0, null, false);
   }

   /**
    * Sort key for drawing. Modes below 2 use pixel y; otherwise rows dominate and larger columns
    * sort earlier, so cell (3, 2) gives 297.
    */
   final int getDepth(int mode) {
      return mode < 2 ? this.position[1] : 100 + this.state[1] * 100 - this.state[0];
   }

   /**
    * Recomputes whether the unit is on screen and returns the result. A change marks the map
    * dirty, and for an animation index above zero it sends event 5 on appearing or 12 on
    * disappearing through moveOrAttack.
    */
   final boolean updateVisibility(short[] view) {
      boolean shown;
      if (shown = this.state[7] >= 0 || this.frames == null) {
         if (this.frames == null) {
            // Frameless objects compare their cell against viewState 2-5, with one cell of margin
            // on each side.
            shown = this.state[0] >= this.map.viewState[2] - 1 && this.state[0] < this.map.viewState[4] + 1 && this.state[1] >= this.map.viewState[3] - 1 && this.state[1] < this.map.viewState[5] + 1;
         } else if (this.state[7] == 99) {
            // Icon units measure the icon sprite's box at the same place draw puts it.
            short[] iconBox = new short[4];
            int x = this.position[0] + this.map.viewState[6];
            int y = this.position[1] + this.map.viewState[7];
            GameMap.game.drawVectorSprite(x, y, GameMap.game.iconSprites, 6, iconBox, 1);
            shown = GameCanvas.intersectRect(view, iconBox);
         } else {
            shown = GameCanvas.intersectRect(view, this.getHitBox());
         }
      }

      if (this.visible != shown) {
         if (this.state[7] > 0) {
            if (shown) {
               this.moveOrAttack(5, 0);
            } else {
               this.moveOrAttack(12, 0);
            }
         }

         this.map.dirtyFlags |= 4;
         this.visible = shown;
      }

      return shown;
   }

   /**
    * Returns a new box in screen space, so the view offsets are added. The frame index is clamped
    * to the animation's last frame in case state[6] exceeds its length.
    */
   final short[] getHitBox() {
      short[] box = new short[4];
      int x = this.position[0] + this.map.viewState[6];
      int y = this.position[1] + this.map.viewState[7];
      short[] animation = this.frames[this.state[7]];
      int frame = Math.min(this.state[6], animation.length - 1);
      GameMap.game.unionFrameBounds(x, y, animation[frame], box, -1);
      return box;
   }

   /**
    * Draws the frame, a hurt overlay during action 2, a health bar for hurt combat units other
    * than kind 0, and a rising damage number while state[13] counts down.
    */
   void draw(Graphics graphics, short[] clip) {
      if (this.state[7] >= 0) {
         int x = this.position[0] + this.map.viewState[6];
         int y = this.position[1] + this.map.viewState[7];
         if (this.state[7] == 99) {
            GameMap.game.drawLayer(graphics, GameMap.game.iconSprites, x, y, 6, 1);
         } else {
            GameMap.game.drawTileRow(graphics, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
            if (this.state[10] == 2) {
               GameMap.game.drawLayer(graphics, GameMap.game.panelSprites, x, y, this.frameIndex, -1);
            }

            short[] frameBox = new short[4];
            // Size of the first frame of animation 0, used to place the bar and the number above
            // the sprite.
            GameMap.game.unionFrameBounds(0, 0, this.frames[0][0], frameBox, -1);
            if (this.state[12] == 2 && this.state[10] == 2 && this.getKind() != 0) {
               // Health bar above the unit
               try {
                  // The filled width scales to 30 pixels: 45 of 90 gives 15.
                  int barWidth = this.stats[0] * 30 / this.stats[7];
                  int barX = this.position[0] + this.map.viewState[6];
                  int barY = this.position[1] + this.map.viewState[7];
                  int frameTop = -frameBox[1];
                  barX -= 15;
                  barY -= frameTop + 3;
                  // Resets the clip to the full screen before the bar is drawn.
                  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  graphics.setColor(93, 0, 0);
                  graphics.fillRect(barX, barY, 30, 3);
                  graphics.setColor(189, 0, 0);
                  graphics.fillRect(barX, barY, barWidth, 3);
                  graphics.setColor(0, 0, 0);
                  graphics.drawRect(barX, barY, 30, 3);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if (this.getKind() != 0 && this.state[13] > 0) {
               // Decrementing here ties the number's lifetime to draw calls, 20 in all.
               --this.state[13];
               short digitWidth = GameMap.game.getSpriteWidth(GameMap.game.iconSprites, 7, 42);
               // y rises by one pixel per draw as state[13] falls. The value shown is the last
               // damage recorded by takeDamage.
               GameMap.game.drawNumber(graphics, x - (frameBox[2] - frameBox[0]), y + this.state[13] - (frameBox[3] - frameBox[1]) - 20, 4, 7, digitWidth, this.position[3], 42, false);
            }

         }
      }
   }

   /**
    * Kinds 2 and 5 move the effect before drawing it, and it ends once its box no longer meets the
    * clip. Other kinds draw the effect at the unit, in step with state[6].
    */
   void drawEffect(Graphics graphics, short[] clip) {
      if (this.effectFrames != null) {
         switch(this.getKind()) {
         case 2:
         case 5:
            // Directions follow directionOffsets: 0 moves +y, 1 moves +x, 2 moves -y and 3 moves
            // -x.
            switch(this.effectState[2]) {
            case 0:
               this.effectState[1] += this.effectState[3];
               break;
            case 1:
               this.effectState[0] += this.effectState[3];
               break;
            case 2:
               this.effectState[1] -= this.effectState[3];
               break;
            case 3:
               this.effectState[0] -= this.effectState[3];
            }

            int x = this.effectState[0] + this.map.viewState[6];
            int y = this.effectState[1] + this.map.viewState[7];
            // The box is read before the frame counter advances, so it matches the frame being
            // drawn.
            GameMap.game.unionFrameBounds(x, y, this.effectFrames[this.effectState[4]], scratchBox, -1);
            GameMap.game.drawTileRow(graphics, this.effectFrames, x, y, this.effectState[4]++, -1, clip);
            if (this.effectState[4] >= this.effectFrames.length) {
               this.effectState[4] = 0;
            }

            // Leaving the clip removes the projectile, which also lets kind 2 pass canAttack
            // again.
            if (!GameCanvas.intersectRect(clip, scratchBox)) {
               this.effectFrames = null;
               this.effectState = null;
            }
            break;
         default:
            GameMap.game.drawTileRow(graphics, this.effectFrames, this.position[0] + this.map.viewState[6], this.position[1] + this.map.viewState[7], Math.min(this.state[6], this.effectFrames.length - 1), -1, clip);
         }
      }

   }

   /**
    * Hook called on ticks with an action below 2. It does nothing here.
    */
   void onIdle(int value, boolean advanced) {
   }

   /**
    * Takes the unit out of play: no animation, action 3, no effect and dirty flags 3. Then it runs
    * script event 2 when the unit's script index is in range.
    */
   void retreat() {
      this.state[7] = -1;
      this.state[10] = 3;
      this.effectFrames = null;
      this.effectState = null;
      // Assigns rather than ORs, so the dirty flags become exactly 3.
      this.map.dirtyFlags = 3;
      if (this.state[8] != 0 && this.state[8] < GameMap.scriptCodes.length) {
         this.map.runScript(GameMap.scriptCodes[this.state[8]], 2, this.map.getTileFlag(-1, this.state[8], 0, false), this.map.getTileFlag(-1, 0, 0, false), this.map.scriptMessages[this.state[8]], this);
      }

   }

   /**
    * Reads in the same order save writes: position, raw state bytes, then stats. The state array
    * is filled in place, so its length must match the saved one.
    */
   void load(DataInputStream input) throws IOException {
      this.position = (short[])GameMap.game.readArray(input, 0, 2);
      input.read(this.state);
      this.stats = (int[])GameMap.game.readArray(input, 0, 1);
   }

   void save(DataOutputStream output) throws IOException {
      GameMap.game.writeArray(output, this.position, 2);
      output.write(this.state);
      GameMap.game.writeArray(output, this.stats, 1);
   }

   /**
    * Fills directions with a preference order toward a target pixel. It goes toward the target on
    * the longer axis, then toward it on the other axis, then away on the other axis, then away on
    * the longer axis; ties count as horizontal. For dx 3 and dy -1 the order is 1, 2, 0, 3.
    */
   final void chooseDirections(byte[] directions, int targetX, int targetY) {
      // Extends the offset tenfold from the unit, so a target only a few pixels away still yields
      // a nonzero cell difference.
      int farX = (targetX - this.position[0]) * 10 + this.position[0];
      int farY = (targetY - this.position[1]) * 10 + this.position[1];
      short[] cell = this.map.pixelToCell(farX, farY, null, true);
      int dx = cell[0] - this.state[0];
      int dy = cell[1] - this.state[1];
      if (Math.abs(dy) > Math.abs(dx)) {
         if (dy > 0) {
            directions[0] = 0;
            directions[3] = 2;
         } else {
            directions[0] = 2;
            directions[3] = 0;
         }

         if (dx > 0) {
            directions[1] = 1;
            directions[2] = 3;
         } else {
            directions[1] = 3;
            directions[2] = 1;
         }
      } else {
         if (dx > 0) {
            directions[0] = 1;
            directions[3] = 3;
         } else {
            directions[0] = 3;
            directions[3] = 1;
         }

         if (dy > 0) {
            directions[1] = 0;
            directions[2] = 2;
         } else {
            directions[1] = 2;
            directions[2] = 0;
         }
      }

   }

   /**
    * Faces direction and tests whether the attack animation (direction + 16, group 4) would reach
    * target. It returns false whenever the target's state[14] is above zero or this unit is
    * disabled. state[9] keeps the tested direction, or the one kind 2 chooses.
    */
   public boolean canAttack(Unit target, int direction, boolean unused) {
      byte savedAnimation = this.state[7];
      byte savedFrame = this.state[6];
      this.state[9] = (byte)direction;
      this.state[7] = (byte)(direction + 16);
      this.state[6] = 0;
      boolean hit = false;
      if (target.state[14] > 0) {
         return false;
      } else {
         switch(this.getKind()) {
         case 2:
            if (this.effectFrames == null) {
               // Kind 2 shoots in straight lines: within a strip 12 pixels wide and up to 100
               // pixels long, or one 25 pixels high and up to 100 pixels long.
               if (hit = Math.abs(this.position[0] - target.position[0]) < 12 && Math.abs(this.position[1] - target.position[1]) < 100 || Math.abs(this.position[0] - target.position[0]) < 100 && Math.abs(this.position[1] - target.position[1]) < 25) {
                  // When the horizontal strip matches, the unit turns left or right; being 50
                  // pixels to the right of the target makes it face left (3).
                  if (Math.abs(this.position[0] - target.position[0]) < 100 && Math.abs(this.position[1] - target.position[1]) < 25) {
                     if (this.position[0] - target.position[0] > 0) {
                        this.state[9] = 3;
                     } else {
                        this.state[9] = 1;
                     }
                  } else if (this.position[1] - target.position[1] > 0) {
                     this.state[9] = 2;
                  } else {
                     this.state[9] = 0;
                  }

                  // Kind 2 keeps this attack animation selected, while the default branch below
                  // restores the previous one.
                  this.state[7] = (byte)(this.state[9] + 16);
               }
            } else {
               hit = false;
            }
            break;
         default:
            // Try every frame of the attack animation against the target's hit box
            for(int frame = 0; frame < this.frames[this.state[7]].length; ++frame) {
               this.setFrame(this.state[7], frame);
               if (hit = GameCanvas.intersectRect(this.bounds, target.getHitBox())) {
                  break;
               }
            }

            // Clears bounds and restores the animation and frame that were current before the
            // test.
            this.setFrame(-1, this.state[6]);
            this.state[7] = savedAnimation;
            this.state[6] = savedFrame;
         }

         if (this.enabled && hit) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Subtracts stats[2], takes at least 1 and at most what remains in stats[0]: 10 against 4
    * removes 6, and 3 against 4 removes 1. The amount is stored in position[3] for draw.
    */
   void takeDamage(int amount) {
      int damage;
      if ((damage = amount - this.stats[2]) <= 0) {
         damage = 1;
      }

      if (damage > this.stats[0]) {
         damage = this.stats[0];
      }

      this.position[3] = (short)damage;
      this.stats[0] -= damage;
   }

   /**
    * Chooses the next action. Kind 0 just idles. Other kinds idle while off screen and wait out
    * state[11]. After that they try the directions chooseDirections gives toward the player and
    * then attack or walk. setDirection receives state[9], which canAttack may already have
    * changed.
    */
   protected void act(int kind) {
      if (this.frames != null) {
         int dirIndex;
         switch(kind) {
         case 0:
            this.setDirection(this.state[9], 0);
            break;
         default:
            if (this.visible) {
               if (this.state[11] > 0) {
                  --this.state[11];
               } else {
                  byte[] directions = new byte[4];
                  this.chooseDirections(directions, this.map.player.position[0], this.map.player.position[1]);
                  int step = this.flags >> 10 & 63;

                  Unit occupant;
                  for(dirIndex = 0; dirIndex < directions.length; ++dirIndex) {
                     short[] next = this.map.offsetByDirection(this.position[0], this.position[1], step, directions[dirIndex]);
                     short nextX = next[0];
                     short nextY = next[1];
                     // A direction counts as open when the spot is empty, holds the player, or
                     // holds a unit with no animation. If no direction is open, the unit does
                     // nothing this tick.
                     if ((occupant = this.map.findFreeSpot(nextX, nextY, this.flags >> 16 & 255, this.flags >>> 24, this, true)) == null || occupant == this.map.player || occupant.state[7] < 0) {
                        break;
                     }
                  }

                  if (dirIndex >= directions.length) {
                     return;
                  }

                  // Kind 6 acts on half its turns. It takes action 5 with a 30% chance, or 50%
                  // once stats[0] drops below 30% of stats[7]. Otherwise, within attack reach, it
                  // takes action 5 (30%) or action 4. On the other half of its turns it walks.
                  if (this.getKind() == 6) {
                     if (this.map.randomInt(100) < 50) {
                        int chance;
                        if (this.stats[0] * 100 / this.stats[7] >= 30) {
                           chance = 30;
                        } else {
                           chance = 50;
                        }

                        if (this.map.randomInt(100) < chance) {
                           this.setDirection(this.state[9], 5);
                        } else if (this.distanceTo(this.map.player) < 70 && this.canAttack(this.map.player, directions[dirIndex], false)) {
                           if (this.map.randomInt(100) < 30) {
                              this.setDirection(this.state[9], 5);
                           } else {
                              this.setDirection(this.state[9], 4);
                           }
                        }
                     } else {
                        this.setDirection(this.state[9], 1);
                     }
                  } else if (this.distanceTo(this.map.player) < 70 && this.canAttack(this.map.player, directions[dirIndex], false)) {
                     if (this.map.randomInt(100) < 50) {
                        this.setDirection(this.state[9], 4);
                     } else {
                        // The other half of the attacks becomes an 8-tick pause in action 9.
                        this.setDirection(this.state[9], 9);
                        this.state[4] = 8;
                     }
                  } else {
                     this.setDirection(this.state[9], 1);
                  }
               }
            } else {
               // Off-screen units reset the two-tick delay they serve before moving once seen
               // again.
               this.setDirection(this.state[9], 0);
               this.state[11] = 2;
            }
         }

      }
   }

   public final int distanceTo(Unit other) {
      // Returns the smaller of the x and y gaps, not a true distance. A null unit reads as 240.
      return other == null ? 240 : Math.min(Math.abs(this.position[0] - other.position[0]), Math.abs(this.position[1] - other.position[1]));
   }

   final int getKind() {
      return this.flags >> 4 & 63;
   }

   /**
    * Per-action step that moveOrAttack calls for combat-mode units after the frame advance;
    * cycleDone is true when the animation has just wrapped. It returns true only when walking kind
    * 0 runs into something whose handling ends the tick.
    */
   boolean update(int kind, boolean cycleDone) {
      switch(this.state[10]) {
      case 0:
         // Idle counts state[4] down. After a full cycle, the unit either waits again or lets act
         // decide.
         if (this.state[4] > 0) {
            --this.state[4];
         }

         if (cycleDone && this.state[4] > 0) {
            this.setDirection(this.state[9], 9);
         } else if (cycleDone && kind > 0) {
            this.act(kind);
         }
         break;
      case 1:
         if (this.frames != null) {
            Unit obstacle = null;
            int step = this.flags >> 10 & 63;
            // Walking tries one step, of the packed step size, in the facing direction.
            short[] next = this.map.offsetByDirection(this.position[0], this.position[1], step, this.state[9]);
            short nextX = next[0];
            short nextY = next[1];
            this.state[7] = (byte)(this.state[9] + directionOffsets.length * this.state[10]);
            Unit occupant;
            if ((occupant = this.map.findFreeSpot(nextX, nextY, this.flags >> 16 & 255, this.flags >>> 24, this, true)) == null || occupant == this) {
               obstacle = null;
            } else if (kind == 0) {
               // Kind 0 stops against frameless objects and against units whose event 4 dispatch
               // returns true.
               if (occupant.frames == null) {
                  return true;
               }

               if (occupant.moveOrAttack(4, 0)) {
                  return true;
               }
            } else if (occupant == this.map.player) {
               this.chooseDirections(new byte[4], this.map.player.position[0], this.map.player.position[1]);
               if (this.distanceTo(this.map.player) < 70 && this.canAttack(this.map.player, this.state[9], false)) {
                  if (this.map.randomInt(100) < 50) {
                     this.setDirection(this.state[9], 4);
                  } else {
                     this.setDirection(this.state[9], 9);
                     this.state[4] = 8;
                  }
               }
            }

            // Frameless occupants never block; units with frames do.
            if (occupant != null) {
               if (occupant.frames == null) {
                  obstacle = null;
               } else {
                  obstacle = occupant;
               }
            }

            // A move commits the pixel and cell positions together. Kind 0 also scrolls the map to
            // follow.
            if (obstacle == null) {
               this.position[0] = nextX;
               this.position[1] = nextY;
               short[] cell = this.map.pixelToCell(this.position[0], this.position[1], null, true);
               this.state[0] = (byte)cell[0];
               this.state[1] = (byte)cell[1];
               if (kind == 0) {
                  this.map.scrollTo(this.position[0], this.position[1], false, false);
               }

               this.map.dirtyFlags |= 2;
            }
         }

         if (cycleDone && kind != 0) {
            this.act(kind);
         }
         break;
      case 2:
         // When the hurt animation ends, the unit idles with 10 ticks in which canAttack cannot
         // target it.
         if (cycleDone) {
            this.setDirection(this.state[9], 0);
            this.state[14] = 10;
            if (cycleDone) {
               this.act(kind);
            }
         }
         break;
      case 3:
         // When the dying animation ends, retreat removes the unit.
         if (cycleDone) {
            this.retreat();
         }
         break;
      case 4:
         // Damage is applied on every tick of action 4. A player's attack covers all overlapping
         // visible units.
         this.attackAll(this == this.map.player, this.getValue(false, 0));
         if (cycleDone) {
            this.act(kind);
         }
         break;
      case 9:
         // Waiting counts state[4] down and then returns to idle.
         if (this.state[4] > 0) {
            --this.state[4];
         } else {
            this.setDirection(this.state[9], 0);
         }
      }

      return false;
   }

   /**
    * Works in two modes: an action of 0 or above dispatches a script event, and a negative action
    * advances one tick. Frameless objects take every event, while units with frames take only
    * event 4, and only when their kind is above 0. For a frameless object, -1 becomes event 13.
    */
   boolean moveOrAttack(int action, int value) {
      int kind = this.flags >> 4 & 63;
      if (action == -1 && this.frames == null) {
         action = 13;
      }

      if (action >= 0) {
         if (4 == action) {
            if (kind <= 0 && this.frames != null) {
               return false;
            }
         } else if (this.frames != null) {
            return false;
         }

         if (this.state[8] > 0) {
            return this.map.runScript(GameMap.scriptCodes[this.state[8]], action, this.map.getTileFlag(-1, this.state[8], 0, false), this.map.getTileFlag(-1, 0, 0, false), this.map.scriptMessages[this.state[8]], this);
         }

         // A unit without a script index runs its own defaultCodes with tile flag 1.
         return this.map.runScript(this.defaultCodes, action, 1, this.map.getTileFlag(-1, 0, 0, false), this.map.scriptMessages[0], this);
      } else if (this.state[7] == -1) {
         return false;
      } else {
         boolean advanced = false;
         boolean cycleDone = false;
         if (this.state[7] >= 0 && this.frames != null) {
            int delay;
            // Frames advance when delay times scale is below 2 or the map counter is a multiple of
            // it; delay 3 at scale 2 advances every 6 ticks.
            if ((delay = (this.flags & 15) * this.scale) < 2 || this.map.counters[0] % delay == 0) {
               int length = this.frames[this.state[7]].length;
               // Wrapping to frame 0 sets cycleDone, which update uses to end actions.
               if (this.state[6] + 1 < length) {
                  ++this.state[6];
               } else {
                  this.state[6] = 0;
                  cycleDone = true;
               }

               this.setFrame(this.state[7], this.state[6]);
               this.map.dirtyFlags |= 1;
               advanced = true;
            }

            if (!cycleDone && this.state[10] == 2) {
               // The hurt overlay frame combines the body frame and the counter: frame 1, scale 1,
               // delay 4 and counter 10 give 1 + 10 % 4 = 3.
               this.frameIndex = (byte)(this.state[6] * this.scale + this.map.counters[0] / this.scale % (this.flags & 15));
            }
         }

         // Counts down the period in which canAttack cannot target the unit.
         if (this.state[14] > 0) {
            --this.state[14];
         }

         if (this.state[12] == 2 && this.update(kind, cycleDone)) {
            return true;
         } else {
            // onIdle runs only for idle and walking.
            if (this.state[10] < 2) {
               this.onIdle(value, advanced);
            }

            // A pending countdown in position[2] fires event 8 when it reaches zero, and that
            // result becomes the tick's result.
            if (this.position[2] > 0) {
               --this.position[2];
               if (this.position[2] <= 0) {
                  return this.moveOrAttack(8, 0);
               }
            }

            return false;
         }
      }
   }

   /**
    * On success, random rows are drawn from the first (size - 2) / 2 entries of lootList until
    * column 1 equals the category, so such a row must exist there.
    */
   protected final Item findTarget(int chance, int category) {
      Item item = null;
      if (this.map.randomInt(100) < chance) {
         int wanted = category;
         int row;

         do {
            row = this.map.randomInt((GameMap.game.lootList.size() - 2) / 2);
         } while(GameCanvas.accessValue(GameMap.game.lootList, row, 1, 0, null, false) != wanted);

         item = GameCanvas.createItem(GameCanvas.accessValue(GameMap.game.lootList, row, 2, 0, null, false));
         if (item instanceof Monster) {
            this.randomizeStats(item);
         }
      }

      return item;
   }

   /**
    * Rolls stats for a Monster item through transfer, drawing each from the range held in transfer
    * slots 5 and 6. Slot 10 always gets a value. Then a roll under 5 fills all of slots 7-9, under
    * 10 two different ones, under 40 one, and otherwise none.
    */
   public final void randomizeStats(Item item) {
      if (item instanceof Monster) {
         int roll;
         item.transfer(10, this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false)), null, true);
         int value;
         if ((roll = this.map.randomInt(100)) < 5) {
            value = this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false));
            item.transfer(9, value, null, true);
            value = this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false));
            item.transfer(7, value, null, true);
            value = this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false));
            item.transfer(8, value, null, true);
         } else {
            if (roll < 10) {
               value = this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false));
               int firstSlot = this.map.randomInt(3);
               item.transfer(firstSlot + 7, value, null, true);
               value = this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false));

               int secondSlot;
               // Redraws until the second slot differs from the first.
               while((secondSlot = this.map.randomInt(3)) == firstSlot) {
               }

               item.transfer(secondSlot + 7, value, null, true);
               return;
            }

            if (roll < 40) {
               value = this.map.randomBetween(item.transfer(5, 0, null, false), item.transfer(6, 0, null, false));
               int slot = this.map.randomInt(3);
               item.transfer(slot + 7, value, null, true);
               return;
            }
         }
      }

   }

   /**
    * True when the spot is empty or is held by a frameless object other than this unit.
    */
   private boolean isFree(int x, int y) {
      Unit occupant;
      if ((occupant = this.map.findFreeSpot(x, y, this.flags >> 16 & 255, this.flags >>> 24, this, true)) != null && occupant != this && occupant.frames == null) {
         occupant = null;
      }

      return occupant == null;
   }

   /**
    * Scales damage by a random 80-120 percent, so 50 at 90 gives 45 before takeDamage subtracts
    * defense. Player attacks hit every visible targetable unit. Other attackers hit the player
    * only when timer 4 shows more than 3000 ms.
    */
   void attackAll(boolean byPlayer, int damage) {
      if (byPlayer) {
         for(int index = 0; index < this.map.visibleSprites.size(); ++index) {
            Unit target;
            // isTargetable checks the target's hit box against this unit's bounds, so those bounds
            // must come from the attack frame.
            if ((target = (Unit)this.map.visibleSprites.elementAt(index)) != this.map.player && target.isTargetable(this)) {
               target.takeDamage(damage * this.map.randomBetween(80, 120) / 100);
               if (target.stats[0] <= 0) {
                  GameCanvas.setSoundPlaying(true);
                  target.setDirection(target.state[9], 3);
                  target.showStats();
                  // Rewards: stats[6] goes to player stat 6, tripled when bit 8 of unlockFlags is
                  // set, and stats[3] goes to stat 14.
                  this.map.player.changeStat(target.stats[6] * ((GameCanvas.unlockFlags >> 8 & 1) == 0 ? 1 : 3), 6, false);
                  this.map.player.changeStat(target.stats[3], 14, false);
               } else {
                  target.setDirection(target.state[9], 2);
                  // A surviving target turns opposite to the attacker's direction to face it, so 1
                  // becomes 3.
                  target.state[9] = (byte)((this.state[9] + 2) % 4);
               }
            }
         }

      } else {
         if (Timers.elapsed(4) > 3000L && this.map.player.isTargetable(this)) {
            this.map.player.takeDamage(damage * this.map.randomBetween(80, 120) / 100);
            // Kind 2's projectile is removed when it lands.
            if (this.getKind() == 2) {
               this.effectFrames = null;
               this.effectState = null;
            }

            if (this.map.player.stats[0] <= 0) {
               this.map.player.setDirection(this.map.player.state[9], 3);
            } else {
               this.map.player.setDirection(this.map.player.state[9], 2);
               this.map.player.state[9] = (byte)((this.state[9] + 2) % 4);
            }
         }

      }
   }

   /**
    * A unit can be hit only when it has frames and an animation other than -1 or 99, is in combat
    * mode, is neither hurt nor dying, is enabled and is not the attacker, and its hit box meets
    * the attacker's bounds.
    */
   public boolean isTargetable(Unit attacker) {
      if (attacker != this && this.frames != null && this.state[7] != -1 && this.state[12] == 2 && this.state[7] != 99 && this.state[10] != 3 && this.state[10] != 2 && this.enabled && GameCanvas.intersectRect(attacker.bounds, this.getHitBox())) {
         return true;
      } else {
         return false;
      }
   }

   void showStats() {
      // Shows the money reward and then the experience reward, using the same tripling rule as
      // attackAll.
      FloatText.addLines(new StringBuffer("金钱+").append(this.stats[3]).toString(), 2);
      FloatText.addLines(new StringBuffer("经验+").append(this.stats[6] * ((GameCanvas.unlockFlags >> 8 & 1) == 0 ? 1 : 3)).toString(), 2);
   }

   final String getCaption() {
      // Gives an empty string when there is no caption item.
      return this.caption == null ? "" : this.caption.describe();
   }

   /**
    * Finds which tiles next to the player are free (above gives 2, below 0, left 3, right 1) and
    * returns one of them at random.
    */
   public final int pickDirection() {
      int[] candidates = new int[4];
      int count;
      if (this.isFree(this.map.player.position[0], this.map.player.position[1] - this.map.tileSize[1])) {
         count = 1;
         candidates[0] = 2;
      } else {
         count = 0;
      }

      if (this.isFree(this.map.player.position[0], this.map.player.position[1] + this.map.tileSize[1])) {
         candidates[count++] = 0;
      }

      if (this.isFree(this.map.player.position[0] - this.map.tileSize[0], this.map.player.position[1])) {
         candidates[count++] = 3;
      }

      if (this.isFree(this.map.player.position[0] + this.map.tileSize[0], this.map.player.position[1])) {
         candidates[count++] = 1;
      }

      return candidates[this.map.randomInt(count)];
   }

   /**
    * Clears both boxes, then decodes the frame's tile kind: bits 26-29 set scale, the byte at bit
    * 13 names the bounds box, and the low byte names the auxiliary box. Animation -1 only clears
    * and returns false, and so does a frame with no tile kind.
    */
   final boolean setFrame(int animation, int frame) {
      for(int index = 0; index < this.bounds.length; ++index) {
         this.bounds[index] = 0;
      }

      for(int index = 0; index < this.scratchBox2.length; ++index) {
         this.scratchBox2[index] = 0;
      }

      if (animation == -1) {
         return false;
      } else {
         // A kind 2 projectile in flight first puts its own box into bounds, and a nonzero frame
         // box below replaces it.
         if (this.getKind() == 2 && this.effectFrames != null) {
            int effectX = this.effectState[0] + this.map.viewState[6];
            int effectY = this.effectState[1] + this.map.viewState[7];
            GameMap.game.unionFrameBounds(effectX, effectY, this.effectFrames[0], this.bounds, -1);
         }

         this.scale = 1;
         int box;
         int tileKind;
         if ((tileKind = GameMap.game.getTileKind(this.frames[animation][frame])) != -1) {
            this.scale = (byte)(tileKind >> 26 & 15);
            byte boundsId = (byte)(tileKind >> 13);
            byte auxBoxId = (byte)tileKind;
            // Box corners are stored as four bytes biased by 128
            if ((box = GameMap.game.getTileValue(boundsId)) != 0) {
               // Each corner byte is read unsigned and 128 is subtracted, so 112 gives -16 and 144
               // gives 16. Then the unit's pixel position and the view offset are added.
               this.bounds[0] = (short)(((byte)(box >>> 24) + 256) % 256 - 128 + this.position[0] + this.map.viewState[6]);
               this.bounds[1] = (short)(((byte)(box >> 16) + 256) % 256 - 128 + this.position[1] + this.map.viewState[7]);
               this.bounds[2] = (short)(((byte)(box >> 8) + 256) % 256 - 128 + this.position[0] + this.map.viewState[6]);
               this.bounds[3] = (short)(((byte)box + 256) % 256 - 128 + this.position[1] + this.map.viewState[7]);
            }

            if ((box = GameMap.game.getTileValue(auxBoxId)) != 0) {
               this.scratchBox2[0] = (short)(((byte)(box >>> 24) + 256) % 256 - 128 + this.position[0] + this.map.viewState[6]);
               this.scratchBox2[1] = (short)(((byte)(box >> 16) + 256) % 256 - 128 + this.position[1] + this.map.viewState[7]);
               this.scratchBox2[2] = (short)(((byte)(box >> 8) + 256) % 256 - 128 + this.position[0] + this.map.viewState[6]);
               this.scratchBox2[3] = (short)(((byte)box + 256) % 256 - 128 + this.position[1] + this.map.viewState[7]);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Uses the same decoding as setFrame for one effect frame at a given pixel point, writing only
    * the bounds box into the shared scratchBox.
    */
   final boolean setEffectFrame(int frame, int x, int y) {
      for(int index = 0; index < scratchBox.length; ++index) {
         scratchBox[index] = 0;
      }

      int tileKind;
      if ((tileKind = GameMap.game.getTileKind(this.effectFrames[frame])) != -1) {
         byte boundsId = (byte)(tileKind >> 13);
         int box;
         if ((box = GameMap.game.getTileValue(boundsId)) != 0) {
            scratchBox[0] = (short)(((byte)(box >>> 24) + 256) % 256 - 128 + x + this.map.viewState[6]);
            scratchBox[1] = (short)(((byte)(box >> 16) + 256) % 256 - 128 + y + this.map.viewState[7]);
            scratchBox[2] = (short)(((byte)(box >> 8) + 256) % 256 - 128 + x + this.map.viewState[6]);
            scratchBox[3] = (short)(((byte)box + 256) % 256 - 128 + y + this.map.viewState[7]);
         }

         return true;
      } else {
         return false;
      }
   }

   static {
      // Offsets by direction: 0 is +y, 1 is +x, 2 is -y and 3 is -x.
      byte[][] offsets = new byte[4][];
      byte[] offset = new byte[2];
      offset[1] = 1;
      offsets[0] = offset;
      offset = new byte[2];
      offset[0] = 1;
      offsets[1] = offset;
      offset = new byte[2];
      offset[1] = -1;
      offsets[2] = offset;
      offset = new byte[2];
      offset[0] = -1;
      offsets[3] = offset;
      directionOffsets = offsets;
   }
}
