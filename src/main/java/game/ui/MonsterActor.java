/*
 * Drives a unit's choices on the map and a ring-shaped particle attack on map.player. act() picks
 * a direction and an action code from distance, random draws and the unit's remaining health
 * share. update() runs once per step: it advances the particle attack, then dispatches on
 * state[10] to move, attack, wait or retreat, calling act() again when cycleDone marks the end of
 * a cycle. initParticles() lays the particles out around the player, drawEffect() paints them and
 * attackAll() applies damage. particles is static, so all instances share one set of 24.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public final class MonsterActor extends Unit {

    private static int angleStep = 45;
    private static int ringLayers = 3;
    // 特效粒子：[状态(0=上升, 1=落地, -1=无效), 帧, 目标 y, x, 当前 y]
    private static int[][] particles = new int[ringLayers * (360 / angleStep)][5];
    /**
     * Added to each active particle's y on every advance, and doubled per ring as the extra
     * starting distance in initParticles.
     */
    private static int riseSpeed = 30;
    // 已结束的粒子数
    private int finishedCount = 0;

    public MonsterActor(GameMap map, int positionSize, int stateSize) {
        super(map, 0, 0);
    }

    protected final void act(int kind) {
        if (frames == null)
            return;
        // state[9] is the current facing, and kind 0 and an invisible unit both just idle facing
        // it. Invisibility also sets state[11] to 2, a countdown that makes the next two visible
        // calls return without choosing anything.
        int mainDir = super.state[9];
        switch (kind) {
        case 0:
            setDirection(mainDir, 0);
            break;
        default:
            if (!super.visible) {
                setDirection(mainDir, 0);
                super.state[11] = 2;
            } else
            {
                if (super.state[11] > 0)
                {
                    super.state[11]--;
                } else
                {
                    // chooseDirections fills four direction preferences toward the player. The
                    // first one whose one-step target is free, holds the player, or holds a unit
                    // with a negative state[7] is taken. If all four are blocked, nothing is
                    // chosen, though the loot check after the switch still runs.
                    byte dirs[] = new byte[4];
                    // 计算到主角的方向偏好
                    chooseDirections(dirs, map.player.position[0], map.player.position[1]);
                    int mask = (flags >> 10)&63;
                    int i = 0;
                    for (; i < dirs.length; i++)
                    {
                        short[] dp = map.offsetByDirection(position[0], position[1], mask, dirs[i]);

                        Unit other = map.findFreeSpot(dp[0], dp[1], (flags >> 16) & 255, flags >>> 24, this, true);
                        if (other == null || other == map.player || other.state[7] < 0)
                            break;
                    }
                    // 没有可用方向时不行动
                    if (i >= dirs.length)
                        break;

                    // 50% 概率考虑攻击，否则移动
                    if (map.randomInt(100) < 50)
                    {
                        int attackChance = 0;
                        // The health share decides how often the particle attack is tried: 20 of
                        // 100 gives 20%, which is below 30, so the chance rises from 30% to 50%.
                        int hpPercent = stats[0] * 100 / stats[7];
                        if (hpPercent >= 30)
                            attackChance = 30;  // 30%
                        else
                            attackChance = 50;
                        // 概率选择特殊攻击 or 普通攻击
                        if (map.randomInt(100) < attackChance)
                        {
                            // While effectFrames is set, a particle attack is already running, so
                            // the unit falls back to action 4.
                            if (effectFrames == null)
                            {
                                setDirection(dirs[i], 5);
                                initParticles();
                                effectFrames = frames[21];
                            } else
                            {
                                setDirection(dirs[i], 4);
                            }
                        } else if (distanceTo(map.player) < 70)
                        {
                            // Within 70 and attackable, 70% of draws give action 4 and the rest
                            // start the particle attack if none is running. Out of range, or when
                            // the player is not attackable, no new action is set.
                            if (canAttack(map.player, dirs[i], false))
                            {
                                if (map.randomInt(100) >= 30)
                                {
                                    setDirection(dirs[i], 4);
                                } else if (effectFrames == null)
                                {
                                    setDirection(dirs[i], 5);
                                    initParticles();
                                    effectFrames = frames[21];
                                }
                            }
                        }
                    } else
                    {
                        setDirection(dirs[i], 1);
                    }
                }
            }
        }

        // Loot is dropped on every call made while state[10] is 3, whichever branch ran above.
        if (state[10] == 3)
        {
            dropLoot();
        }
    }

    /**
     * Particles advance only on turns where counters[0] is a multiple of flags & 15. That
     * value must be non-zero. Example: low nibble 3 means every third count.
     */
    final boolean update(int kind, boolean cycleDone) {
        // 若存在特效帧，更新特效
        if ((effectFrames != null) && (map.counters[0] % (flags & 15)) == 0) {
            // Each active particle steps its frame cyclically through effectFrames and its y grows
            // by riseSpeed. setEffectFrame receives the new frame and position before the hit test
            // against scratchBox.
            for (int effNU = 0; effNU < particles.length; effNU++) {
                if (particles[effNU][0] < 0) {
                    continue; // 此粒子未激活
                }
                particles[effNU][1]++;  // 移动到下一帧
                particles[effNU][1] %= effectFrames.length;
                particles[effNU][4] += riseSpeed;
                setEffectFrame(particles[effNU][1], particles[effNU][3], particles[effNU][4]);
                // 撞上主角：造成伤害并清除全部粒子
                if (GameCanvas.intersectRect(scratchBox, map.player.getHitBox())) {
                    // Contact ends the whole attack: every particle is cleared, even when
                    // attackAll's timer gate lets no damage through.
                    attackAll(false, getValue(true, 0));
                    for (int k = 0; k < particles.length; k++) {
                        particles[k][0] = -1;
                    }
                    effectFrames = null;
                    finishedCount = 0;
                    break;
                }
                // 到达目标高度
                if (particles[effNU][4] >= particles[effNU][2]) {
                    // A particle reaches its target twice. The first time it enters state 1,
                    // resets its frame and swaps effectFrames to frames[22]; because effectFrames
                    // is one field, every particle drawn afterwards uses frames[22]. Later, when
                    // its frame wraps back to 0, the particle ends, so with 4 landing frames it
                    // ends 4 advances after landing.
                    particles[effNU][4] = particles[effNU][2];
                    if (particles[effNU][0] != 1) { // 进入落地阶段
                        particles[effNU][0] = 1;
                        effectFrames = frames[22]; // 切换到落地素材
                        particles[effNU][1] = 0; // 重置动画帧到第 0 帧
                    } else if (particles[effNU][1] == 0) {
                        particles[effNU][0] = -1; // 落地动画播完，粒子结束
                    }
                    if (particles[effNU][0] == -1) {
                        // Only the pass that ends a particle reaches this count, since inactive
                        // particles are skipped at the top, so finishedCount reaches 24 exactly
                        // once per attack.
                        finishedCount++;
                    }
                }
            }
            // 所有粒子都已结束
            if (finishedCount == particles.length) {
                effectFrames = null;
                finishedCount = 0;
            }
        }
        switch (state[10]) {
            case 0:
                // state[4] counts down here and in case 9; if it is still above 0 at a cycle end,
                // the unit switches to action 9 instead of acting.
                if (state[4] > 0) {
                    state[4]--;
                }
                if (cycleDone) {
                    if (state[4] > 0) {
                        setDirection(state[9], 9);
                        break;
                    }
                    if (kind > 0) {
                        act(kind);
                    }
                }
                break;
            case 1:
                if (frames != null) {
                    int mask = (flags >> 10) & 63;
                    short[] dirPos = map.offsetByDirection(position[0], position[1], mask, state[9]);
                    short x = dirPos[0];
                    short y = dirPos[1];
                    // state[7] combines facing and action into one index: with 4 directionOffsets,
                    // facing 2 and action 1 give 6.
                    state[7] = (byte) (state[9] + (state[10] * directionOffsets.length));
                    Unit other = map.findFreeSpot(x, y, (flags >> 16) & 255, flags >>> 24, this, true);
                    if (other != null && other != this) {
                        // With kind 0, a blocker that has no frames or passes moveOrAttack(4, 0)
                        // makes this return true without moving.
                        if (kind == 0) {
                            if (other.frames == null) {
                                return true;
                            }
                            if (other.moveOrAttack(4, 0)) {
                                return true;
                            }
                        } else if (other == map.player) {
                            // When the blocker is the player and it is in range and attackable,
                            // there is a 50% attack. Otherwise action 9 with state[4] = 8 makes
                            // case 9 wait eight updates and idle on the ninth.
                            chooseDirections(new byte[4], map.player.position[0], map.player.position[1]);
                            if (distanceTo(map.player) < 70 && canAttack(map.player, state[9], false)) {
                                if (map.randomInt(100) < 50) {
                                    setDirection(state[9], 4);
                                } else {
                                    setDirection(state[9], 9);
                                    state[4] = 8;
                                }
                            }
                        }
                        // A blocker without frames does not stop the move; it is treated as an
                        // empty cell below.
                        if (other.frames == null) {
                            other = null;
                        }
                    }
                    // 目标格空闲时移动过去
                    if (other == null) {
                        // Moving updates the pixel position, stores the cell from pixelToCell in
                        // state[0] and state[1], and sets bit 2 in dirtyFlags. Only kind 0 scrolls
                        // the view to follow.
                        position[0] = x;
                        position[1] = y;
                        short[] cell = map.pixelToCell(position[0], position[1], null, true);
                        state[0] = (byte) cell[0];
                        state[1] = (byte) cell[1];
                        if (kind == 0) {
                            map.scrollTo(position[0], position[1], false, false);
                        }
                        map.dirtyFlags |= 2;
                    }
                }
                if (cycleDone && kind != 0) {
                    act(kind);
                }
                break;
            case 2:
                if (cycleDone) {
                    setDirection(state[9], 0);
                    state[14] = 10;
                    if (cycleDone) {
                        act(kind);
                    }
                }
                break;
            case 3:
                if (cycleDone) {
                    retreat();
                }
                break;
            case 4:
                // Action 4 tries for damage on every update, not just at the cycle end; attackAll
                // decides whether it lands.
                attackAll(false, getValue(false, 0));
                if (cycleDone) {
                    act(kind);
                }
                break;
            case 5:
            case 6:
            case 7:
                // enabled stays false when not primary, and only a primary update sets it back to
                // true.
                this.enabled = false;
                attackAll(false, getValue(true, 0));
                if (cycleDone) {
                    act(kind);
                    this.enabled = true;
                }
                break;
            case 8:
                // Action 8 uses the row for its action without the facing term that case 1 adds.
                state[7] = (byte) (directionOffsets.length * state[10]);
                if (cycleDone) {
                    act(kind);
                }
                break;
            case 9:
                if (state[4] > 0) {
                    state[4]--;
                    break;
                }
                setDirection(state[9], 0);
                break;
            default:
                break;
        }
        // false is the normal result; only a blocked move with kind 0 returns true.
        return false;
    }

    final void drawEffect(Graphics graphics, short[] clip) {
        // Each non-ended particle is drawn at its x and y shifted by viewState[6] and
        // viewState[7], with its own frame index; landing particles are still drawn.
        if (effectFrames != null) {
            for (int k = 0; k < particles.length; k++) {
                if (particles[k][0] != -1) {
                    short x = map.viewState[6];
                    short y = map.viewState[7];
                    GameMap.game.drawTileRow(graphics, effectFrames, x + particles[k][3], y + particles[k][4], particles[k][1], -1, clip); // 显示图像
                }
            }
        }
    }
      /**
       * 以主角为中心按同心圆布置特效粒子，起始位置在目标点上方。
       */
      private void initParticles()
      {
              // Lays out rings of 8 around the player's position with radius 30, 60 and 90. Each
              // particle starts baseY short of its target y and gains 30 per advance. On a
              // 320-pixel screen the rings start 160, 220 and 280 short and land after 6, 8 and 10
              // advances.
              int angle = 0;
              int radius = 30;
              int pX, pY;
              int baseY = GameCanvas.screenHeight / 2;
              for (int i = 0; i < particles.length; i++) {
                      // The sine and cosine products are shifted right by 16 bits; x uses the sine
                      // and y the cosine.
                      pX = (GameCanvas.sinDeg(angle)*radius)>>16;
                      pY = (GameCanvas.cosDeg(angle)*radius)>>16;
                      particles[i][0] = 0;
                      particles[i][1] = 0;
                      particles[i][2] = pY + map.player.position[1];
                      particles[i][3] = pX + map.player.position[0];
                      particles[i][4] = particles[i][2] - baseY;
                      angle += angleStep;
                      // The ring test runs after the angle step, so radius and baseY change after
                      // the 8th and 16th particles, at 360 and 720 degrees.
                      if ((angle  % 360) == 0) {
                              radius += 30;
                              baseY += (riseSpeed << 1);
                      }
              }
      }
      /**
       * 命中主角时造成伤害（伤害值随机浮动 90%-110%）。
       */
      final void attackAll(boolean byPlayer, int damage)
      {
        // Damage needs timer 4 to read over 3000, plus either isTargetable(this) or an overlap
        // between scratchBox and the player's hit box.
        long time = Timers.elapsed(4);
              if (time > 3000 && (map.player.isTargetable(this) || GameCanvas.intersectRect(scratchBox, map.player.getHitBox())))
              {
                      // Damage varies from 90% to 110% of the given damage: 50 deals 45 to 55.
                      map.player.takeDamage(damage * map.randomBetween(90, 110) / 100);
                      // A hit also ends this unit's effect: effectFrames and effectState are
                      // cleared, and scratchBox is replaced with a new zeroed box.
                      effectFrames = null;
                      effectState = null;
                      scratchBox = new short[4];
                      // A player at 0 or less health gets action 3 and keeps its facing; otherwise
                      // it gets action 2.
                      if (map.player.stats[0] <= 0) {//死亡动作
                              map.player.setDirection(map.player.state[9], 3);
                              return;
                      }
                      //受击动作，并转向
                      map.player.setDirection(map.player.state[9], 2);
                      // The player is turned to this unit's facing plus two, modulo 4: facing 1
                      // gives 3, and facing 3 gives 1.
                      map.player.state[9] = (byte) ((state[9] + 2) % 4);
              }
      }
}
