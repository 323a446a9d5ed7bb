import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's packed resources into the folder given as the first argument (the build runs
 * it into target/classes): /res.png (the header), /resimg.png, /resUI.bin, /resDataSets.bin,
 * /resmap0.bin, /resmap1.bin, /sin.bin and the silent sounds. The formats are those GameCanvas and
 * GameMap read; the art is flat-colour placeholder rectangles.
 */
public class Pack {
    // Placeholder images, one flat colour each.
    static final int WHITE = 0, NIGHT = 1, GOLD = 2, RED = 3, BLUE = 4, GREEN = 5, WALL = 6, GRASS = 7,
            PURPLE = 8, ORANGE = 9, BLACK = 10, CYAN = 11, GREY = 12;
    static final int[] COLOURS = { 0xE8E8E8, 0x203060, 0xFFD040, 0xD02020, 0x2848E0, 0x208838, 0x705040,
            0x90C070, 0xA040C0, 0xFF8000, 0x000000, 0x40E0E0, 0x808080 };

    static List<int[]> sprites = new ArrayList<>();
    static Map<String, Integer> spriteIds = new HashMap<>();
    static List<int[]> frames = new ArrayList<>();
    static List<Integer> boxes = new ArrayList<>();

    /** A sprite: a w x h rectangle of one colour image, drawn centred on its point. */
    static int sprite(int image, int w, int h) {
        String key = image + ":" + w + ":" + h;
        Integer id = spriteIds.get(key);
        if (id == null) {
            id = sprites.size();
            sprites.add(new int[] { image << 24 | 2048 << 12 | 2048, w << 12 | h });
            spriteIds.put(key, id);
        }
        return id;
    }

    /** A frame piece: sprite at (dx, dy) from the frame's point. */
    static int piece(int sprite, int dx, int dy) {
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** The data piece that ends a unit frame: scale, attack box id (0 none) and second box id. */
    static int data(int scale, int boundsId) {
        return 0x80000000 | scale << 26 | boundsId << 13;
    }

    /** An attack box around the unit, stored as four bytes + 128. */
    static int box(int left, int top, int right, int bottom) {
        boxes.add((left + 128) << 24 | (top + 128) << 16 | (right + 128) << 8 | (bottom + 128));
        return boxes.size() - 1;
    }

    static short frame(int... pieces) {
        frames.add(pieces);
        return (short)(frames.size() - 1);
    }

    /** A frame of count pieces of one sprite, laid side by side from (x, y) in steps of dx. */
    static short strip(int sprite, int count, int x, int y, int dx) {
        int[] pieces = new int[count];
        for (int i = 0; i < count; ++i) {
            pieces[i] = piece(sprite, x + i * dx, y);
        }
        return frame(pieces);
    }

    // ---------------------------------------------------------------- UI layers 0-14

    static short[] allImages() {
        short[] ids = new short[COLOURS.length];
        for (short i = 0; i < ids.length; ++i) {
            ids[i] = i;
        }
        return ids;
    }

    static List<short[]> layers = new ArrayList<>();
    static List<short[]> layerImages = new ArrayList<>();

    static void layer(short... frameIds) {
        layers.add(frameIds);
        layerImages.add(allImages());
    }

    static void buildLayers() {
        int screen = sprite(NIGHT, 240, 320);
        // 0 title: run shows one title frame for each image this layer lists, and leaves its last
        // index as the main menu's backdrop frame, so it lists one
        layer(frame(piece(screen, 0, 0), piece(sprite(GOLD, 120, 30), 0, -60)));
        layerImages.set(0, new short[] { NIGHT });
        // 1 title menu: backdrop, then one highlight per main-menu entry at its own place
        short[] menu = new short[8];
        menu[0] = frame(piece(screen, 0, 0), piece(sprite(GOLD, 120, 30), 0, -60));
        for (int i = 0; i < 7; ++i) {
            menu[1 + i] = frame(piece(sprite(GOLD, 16, 10), -66 + i * 22, 20));
        }
        layer(menu);
        // 2 boxes: frame 1 corners and edges (piece 3 blinks), frame 2 arrows and soft-key labels
        layer(frame(piece(sprite(WHITE, 8, 8), 0, 0)), strip(sprite(WHITE, 4, 4), 8, 0, 0, 0),
                frame(piece(sprite(GOLD, 8, 6), 0, 0), piece(sprite(GOLD, 8, 6), 0, 0), piece(sprite(WHITE, 8, 8), 0, 0),
                        piece(sprite(WHITE, 8, 8), 0, 0), piece(sprite(WHITE, 28, 12), 14, 6), piece(sprite(WHITE, 28, 12), 14, 6),
                        piece(sprite(WHITE, 28, 12), 14, 6), piece(sprite(WHITE, 28, 12), 14, 6)));
        // 3 loading bar: the bar and its fill
        layer(frame(piece(sprite(GREY, 120, 8), 60, 4), piece(sprite(GOLD, 120, 8), 60, 4)));
        // 4 icons
        int label = sprite(WHITE, 36, 12);
        int digit = sprite(WHITE, 6, 8);
        int[] status = new int[18];
        for (int i = 0; i < status.length; ++i) {
            status[i] = piece(i == 10 ? sprite(GOLD, 10, 10) : sprite(WHITE, 24, 10), 0, 0);
        }
        int[] bag = new int[16];
        bag[0] = piece(sprite(GREY, 18, 18), 0, 0);
        for (int i = 1; i < bag.length; ++i) {
            int colour = i == 1 ? RED : i == 3 ? CYAN : i == 4 ? BLUE : i >= 6 ? GOLD : PURPLE;
            bag[i] = piece(sprite(colour, 14, 14), 0, 0);
        }
        layer(frame(piece(sprite(GREY, 40, 40), 0, 0)),
                strip(label, 14, 0, 0, 0),
                frame(piece(sprite(GREY, 44, 20), 0, 0), piece(sprite(GOLD, 44, 20), 0, 0), piece(sprite(WHITE, 4, 4), 0, 0),
                        piece(sprite(WHITE, 4, 4), 0, 0), piece(sprite(WHITE, 4, 4), 0, 0), piece(sprite(WHITE, 4, 4), 0, 0),
                        piece(sprite(WHITE, 4, 4), 0, 0), piece(sprite(WHITE, 4, 4), 0, 0), piece(sprite(GOLD, 8, 8), 0, 0),
                        piece(sprite(ORANGE, 44, 4), 0, 8)),
                frame(status),
                strip(sprite(WHITE, 4, 4), 8, 0, 0, 0),
                frame(piece(sprite(RED, 16, 16), 0, 0), piece(sprite(BLUE, 16, 16), 0, 0), piece(sprite(GOLD, 16, 16), 0, 0),
                        piece(sprite(PURPLE, 16, 16), 0, 0), piece(sprite(BLACK, 16, 16), 0, 0)),
                frame(bag),
                strip(digit, 52, 0, 0, 0),
                strip(sprite(WHITE, 40, 12), 7, 0, 0, 0),
                strip(sprite(GOLD, 8, 8), 11, 0, 0, 0),
                // HUD: top panel, bottom panel, hp, mp and experience bars, one quick cell
                frame(piece(sprite(GREY, 100, 26), 50, 13), piece(sprite(GREY, 120, 20), 0, 0), piece(sprite(RED, 60, 5), 66, 5),
                        piece(sprite(BLUE, 60, 5), 66, 13), piece(sprite(CYAN, 60, 5), 66, 21), piece(sprite(GREY, 20, 20), 0, 0)),
                frame(piece(sprite(BLUE, 4, 4), 0, 0), piece(sprite(RED, 4, 4), 0, 0), piece(sprite(ORANGE, 4, 4), 0, 0)),
                frame(piece(sprite(GOLD, 8, 8), 0, 0), piece(sprite(GREY, 8, 8), 0, 0)));
        // 5 hit overlay
        layer(frame(piece(sprite(RED, 18, 4), 0, -16)), frame(piece(sprite(WHITE, 18, 4), 0, -16)));
        // 6-13 portraits for "@n@" message lines
        int[] portraitColours = { BLUE, ORANGE, GREEN, PURPLE, CYAN, RED, GOLD, GREY };
        for (int i = 0; i < 8; ++i) {
            layer(frame(piece(sprite(portraitColours[i], 40, 48), 0, 0)));
        }
        // 14 splash: six frames
        short[] splash = new short[6];
        for (int i = 0; i < splash.length; ++i) {
            splash[i] = frame(piece(sprite(GOLD, 40 + i * 16, 30), 0, 0));
        }
        layer(splash);
    }

    // ---------------------------------------------------------------- unit kinds

    static List<Integer> unitFlags = new ArrayList<>();
    static List<short[][]> unitRows = new ArrayList<>();

    static int flags(int delay, int kind, int step, int halfWidth, int halfHeight) {
        return delay | kind << 4 | step << 10 | halfWidth << 16 | halfHeight << 24;
    }

    /** Four melee boxes, one per facing (0 +y, 1 +x, 2 -y, 3 -x), reach px in front. */
    static int[] facingBoxes(int reach, int across) {
        return new int[] { box(-across, 0, across, reach), box(0, -across, reach, across), box(-across, -reach, across, 0),
                box(-reach, -across, 0, across) };
    }

    /** An animation row of count frames of body, each ending with a data piece. */
    static short[] row(int body, int count, int boundsId) {
        short[] row = new short[count];
        for (int i = 0; i < count; ++i) {
            row[i] = frame(piece(body, 0, 0), data(1, boundsId));
        }
        return row;
    }

    /**
     * A fighter's rows: idle, walk, hit, die (two frames each), attack 16-19 with the given boxes,
     * then rows 20-29 as extra rows.
     */
    static short[][] fighter(int body, int hitBody, int[] attackBoxes, short[][] extra) {
        short[][] rows = new short[20 + extra.length][];
        for (int dir = 0; dir < 4; ++dir) {
            rows[dir] = row(body, 2, 0);
            rows[4 + dir] = row(body, 2, 0);
            rows[8 + dir] = row(hitBody, 2, 0);
            rows[12 + dir] = row(hitBody, 3, 0);
            rows[16 + dir] = row(body, 3, attackBoxes == null ? 0 : attackBoxes[dir]);
        }
        System.arraycopy(extra, 0, rows, 20, extra.length);
        return rows;
    }

    static void unit(int flags, short[][] rows) {
        unitFlags.add(flags);
        unitRows.add(rows);
    }

    static void buildUnits() {
        int[] melee = facingBoxes(22, 10);
        int[] longReach = facingBoxes(60, 8);
        int area = box(-36, -36, 36, 36);
        // 0 the player: skills 0 and 1 hit around (rows 20-27), rows 28 and 29 cast skills 2 and 3
        short[][] playerExtra = new short[10][];
        for (int i = 0; i < 8; ++i) {
            playerExtra[i] = row(sprite(CYAN, 16, 24), 3, area);
        }
        playerExtra[8] = row(sprite(PURPLE, 16, 24), 3, 0);
        playerExtra[9] = row(sprite(PURPLE, 16, 24), 3, 0);
        unit(flags(2, 0, 4, 8, 8), fighter(sprite(BLUE, 16, 24), sprite(CYAN, 16, 24), melee, playerExtra));
        // 1 melee enemy
        unit(flags(3, 1, 2, 8, 8), fighter(sprite(RED, 16, 20), sprite(ORANGE, 16, 20), melee, new short[0][]));
        // 2 shooter: its attack rows carry no box, the projectile's box hits (rows 20-23)
        short[][] shots = new short[4][];
        for (int dir = 0; dir < 4; ++dir) {
            shots[dir] = row(sprite(ORANGE, 6, 6), 2, 0);
        }
        unit(flags(3, 2, 2, 8, 8), fighter(sprite(PURPLE, 16, 20), sprite(ORANGE, 16, 20), null, shots));
        // 3 trader figure (static layer)
        unit(flags(4, 3, 0, 10, 10), new short[][] { row(sprite(ORANGE, 18, 26), 1, 0) });
        // 4 tree (static layer)
        unit(flags(4, 4, 0, 10, 10), new short[][] { row(sprite(GREEN, 22, 22), 1, 0) });
        // 5 archer: long reach, arrow rows 20-23
        short[][] arrows = new short[4][];
        for (int dir = 0; dir < 4; ++dir) {
            arrows[dir] = row(sprite(WHITE, 10, 3), 2, 0);
        }
        unit(flags(3, 5, 2, 8, 8), fighter(sprite(GOLD, 14, 22), sprite(ORANGE, 14, 22), longReach, arrows));
        // 6 boss: rows 21 and 22 are its falling and landing effect
        short[][] bossExtra = new short[4][];
        bossExtra[0] = row(sprite(RED, 28, 32), 3, area);
        bossExtra[1] = row(sprite(ORANGE, 10, 10), 4, 0);
        bossExtra[2] = row(sprite(GOLD, 14, 6), 4, 0);
        bossExtra[3] = row(sprite(RED, 28, 32), 3, 0);
        unit(flags(3, 6, 2, 12, 12), fighter(sprite(RED, 28, 32), sprite(ORANGE, 28, 32), facingBoxes(30, 14), bossExtra));
        // 7 chest, save stone and sign figure (static layer); 8-10 unused kinds
        for (int kind = 7; kind <= 10; ++kind) {
            unit(flags(4, kind, 0, 10, 10), new short[][] { row(sprite(CYAN, 16, 16), 1, 0) });
        }
        // 11 and 12 the effects of skills 2 and 3: one pass over an area box
        unit(flags(2, 11, 0, 8, 8), new short[][] { row(sprite(PURPLE, 60, 60), 6, area) });
        unit(flags(2, 12, 0, 8, 8), new short[][] { row(sprite(CYAN, 70, 70), 6, box(-45, -45, 45, 45)) });
    }

    // ---------------------------------------------------------------- strings

    static String lines(String... lines) {
        return String.join("\n", lines);
    }

    static String[] strings() {
        return new String[] {
            /* 0 */ "新游戏|继续游戏|声音|帮助|关于|退出|更多游戏",
            /* 1 */ "状态|背包|库存|装备|技能|任务|系统",
            /* 2 */ "帮助|2/4/6/8或方向键：移动|5或确认键：攻击|1/3/7/9：技能|*和#：快捷物品|0：暂停|左软键：菜单|右软键：商城",
            /* 3 */ "关于|占位美术版本|图像均为色块，声音均为静音",
            /* 4 */ lines("", "", "", "", "保存成功", "保存失败", "是否开启声音？"),
            /* 5 */ lines("", "", "", "", "是", "否"),
            /* 6 */ "是否读取进度？",
            /* 7 */ "",
            /* 8 */ "确定退出吗？",
            /* 9 */ "已有存档，开始新游戏将覆盖它，确定吗？",
            /* 10 */ "没有存档",
            /* 11 */ lines("使用", "设为快捷键*", "设为快捷键#", "丢弃", "取消"),
            /* 12 */ lines("装备", "装备", "丢弃", "取消"),
            /* 13 */ lines("制作", "配方", "离开"),
            /* 14 */ "还没有学会配方",
            /* 15 */ "没有可以制作的配方",
            /* 16 */ "金钱不足",
            /* 17 */ "制作需要金钱：",
            /* 18 */ "制作成功：",
            /* 19 */ "",
            /* 20 */ lines("生命", "内力", "攻击", "防御"),
            /* 21 */ "技能【疾风】已开启",
            /* 22 */ "技能【天雷】已开启",
            /* 23 */ "卸下这件装备吗？",
            /* 24 */ "背包已满",
            /* 25 */ lines("提示：靠近商人可以交易", "提示：宝箱只能打开一次", "提示：石碑可以保存进度", "提示：按0暂停游戏"),
            /* 26 */ "技能等级提升",
            /* 27 */ "",
            /* 28 */ "等级提升！",
            /* 29 */ lines("购买", "取消"),
            /* 30 */ lines("出售", "取消"),
            /* 31 */ lines("魔王倒下了。", "山谷重归平静，", "猫侠的旅程告一段落。", "", "谢谢游玩！"),
            /* 32 */ "按右软键返回",
            /* 33 */ "：学会了新配方",
            /* 34 */ lines("技能升级", "装备礼包", "三倍经验"),
            /* 35 */ lines("", "", "", "复活|立即原地复活，生命和内力全满。", "开启通道|开启通往密林的通道。",
                    "保存进度|在任何地方保存进度。", "召唤|召唤怪物。", "开启技能|开启技能【疾风】。", "开启技能|开启技能【天雷】。",
                    "技能升级|所有技能提升两级。", "装备礼包|获得一套装备。", "三倍经验|击败敌人获得三倍经验。",
                    "0", "0", "", "", "", "", "", "", "未付费，购买没有完成", "", "按任意键返回", "确认", "取消"),
            /* 36 */ "特价装备，需要购买",
            /* 37 */ "http://127.0.0.1:8080/",
            /* 38 */ "0",
        };
    }

    // ---------------------------------------------------------------- data sets 0-9

    /** A data set: column names (a leading $ marks a string column and is not written), then the rows. */
    static byte[] dataSet(String[] columns, Object[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int strings = 0, ints = 0;
        int[] descriptors = new int[columns.length];
        for (int col = 0; col < columns.length; ++col) {
            boolean isString = columns[col].startsWith("$");
            descriptors[col] = isString ? (strings++) << 8 : 16 << 24 | (ints++) << 8 | 1;
        }
        out.writeShort(columns.length);
        out.writeShort(rows.length);
        for (String column : columns) {
            out.writeUTF(column.startsWith("$") ? column.substring(1) : column);
        }
        for (int descriptor : descriptors) {
            out.writeInt(descriptor);
        }
        out.writeShort(strings);
        out.writeShort(ints);
        for (Object[] row : rows) {
            for (int col = 0; col < columns.length; ++col) {
                if (columns[col].startsWith("$")) {
                    out.writeUTF((String)row[col]);
                }
            }
            for (int col = 0; col < columns.length; ++col) {
                if (!columns[col].startsWith("$")) {
                    out.writeInt(row[col] instanceof Integer ? (Integer)row[col] : 0);
                }
            }
        }
        return bytes.toByteArray();
    }

    static Object[] r(Object... values) {
        return values;
    }

    static byte[][] dataSets() throws IOException {
        byte[][] sets = new byte[10][];
        // 0 equipment: slot 0-5, icon, durability, bonus min/max, hp/mp/attack/defence, price, colour, code
        sets[0] = dataSet(new String[] { "$name", "$text", "slot", "icon", "durability", "min", "max", "hp", "mp", "attack",
                "defence", "price", "colour", "code" }, new Object[][] {
            r("布帽", "普通的布帽", 0, 5, 60, 1, 3, 0, 0, 0, 2, 80, 0, 0),
            r("布衣", "普通的布衣", 1, 6, 80, 1, 4, 10, 0, 0, 3, 120, 0, 0),
            r("木剑", "练习用的木剑", 2, 7, 70, 2, 5, 0, 0, 4, 0, 150, 0, 0),
            r("护腕", "皮革护腕", 3, 8, 60, 1, 3, 0, 5, 1, 1, 90, 0, 0),
            r("布鞋", "轻便的布鞋", 4, 9, 60, 1, 3, 0, 0, 0, 2, 70, 0, 0),
            r("玉佩", "刻着猫纹的玉佩", 5, 10, 90, 2, 6, 10, 10, 0, 0, 200, 3, 0),
            r("铁剑", "锋利的铁剑", 2, 11, 100, 3, 8, 0, 0, 8, 0, 400, 3, 0),
        });
        // 1 the player's start row: stats 0-15
        sets[1] = dataSet(new String[] { "$name", "hp", "hpMax", "mp", "mpMax", "attack", "defence", "exp", "expNext", "str",
                "agi", "vit", "int", "points", "unused", "money", "level" }, new Object[][] {
            r("猫侠", 0, 50, 0, 20, 5, 2, 0, 0, 5, 2, 5, 5, 0, 0, 100, 1),
        });
        // 2 game constants: exp factor, attack/defence/hp-mp per point, hp and mp per start point,
        // bag size, regeneration % and intervals, skill cost factor, exchange fee, points a level
        sets[2] = dataSet(new String[] { "expFactor", "attackPer", "defencePer", "hpPer", "mpPer", "bagSize", "hpRegen",
                "mpRegen", "hpInterval", "mpInterval", "costFactor", "fee", "levelPoints" }, new Object[][] {
            r(20, 2, 1, 4, 2, 24, 2, 2, 60, 60, 5, 50, 3),
        });
        // 3 enemy stats, row = unit kind: hp, attack, defence, money, loot category, chance %, exp
        Object[][] enemies = new Object[13][];
        for (int kind = 0; kind < enemies.length; ++kind) {
            enemies[kind] = r("无", 10, 1, 0, 0, 1, 0, 1, 0);
        }
        enemies[1] = r("野狼", 30, 8, 1, 12, 1, 30, 10, 0);
        enemies[2] = r("术士", 24, 10, 0, 15, 1, 30, 12, 0);
        enemies[5] = r("弓手", 26, 9, 1, 15, 2, 30, 14, 0);
        // the boss: a level-1 rush loses, a level-2 player who drinks bought pills wins
        enemies[6] = r("魔王", 400, 10, 4, 500, 2, 100, 200, 0);
        sets[3] = dataSet(new String[] { "$name", "hp", "attack", "defence", "money", "category", "chance", "exp", "spare" },
                enemies);
        // 4 skills: name, damage factor, cooldown s, text, mp cost, enabled, spare, uses, level
        sets[4] = dataSet(new String[] { "$name", "factor", "cooldown", "$text", "cost", "enabled", "spare", "uses", "level" },
                new Object[][] {
            r("猫爪", 2, 1, "近身连击，伤害周围的敌人。", 4, 1, 0, 0, 1),
            r("疾风", 3, 3, "旋风护体，伤害周围的敌人。需要开启。", 8, 0, 0, 0, 1),
            r("火球", 3, 4, "召唤火焰，灼烧范围内的敌人。", 10, 1, 0, 0, 1),
            r("天雷", 5, 6, "召唤天雷，重创范围内的敌人。需要开启。", 16, 0, 0, 0, 1),
        });
        // 5 recipes: name, ingredients a and b, result, their codes, learnt, code
        String[][] recipes = {
            { "布帽", "小还丹", "金疮药" }, { "布衣", "小还丹", "大还丹" }, { "木剑", "金疮药", "清心散" }, { "护腕", "清心散", "小还丹" },
            { "布鞋", "金疮药", "金疮药" }, { "玉佩", "大还丹", "回气丹" }, { "铁剑", "木剑", "大还丹" }, { "大还丹", "小还丹", "小还丹" },
            { "回气丹", "清心散", "清心散" }, { "菊花茶", "金疮药", "清心散" }, { "百草露", "菊花茶", "菊花茶" }, { "布衣", "布帽", "布鞋" },
            { "护腕", "布鞋", "金疮药" }, { "玉佩", "护腕", "回气丹" }, { "铁剑", "木剑", "玉佩" }, { "百草露", "大还丹", "回气丹" },
            { "大还丹", "金疮药", "菊花茶" }, { "回气丹", "清心散", "菊花茶" }, { "布帽", "布鞋", "小还丹" }, { "木剑", "布衣", "小还丹" },
        };
        Object[][] recipeRows = new Object[recipes.length][];
        for (int i = 0; i < recipes.length; ++i) {
            recipeRows[i] = r("配方：" + recipes[i][0], recipes[i][1], recipes[i][2], recipes[i][0], 0, 0, 0, 0, 0);
        }
        sets[5] = dataSet(new String[] { "$name", "$a", "$b", "$result", "codeA", "codeB", "codeResult", "learnt", "code" },
                recipeRows);
        // 6 consumables: icon, hp, mp, price, code
        sets[6] = dataSet(new String[] { "$name", "$text", "spare", "icon", "hp", "mp", "price", "spare2", "code" },
                new Object[][] {
            r("小还丹", "恢复少量生命", 0, 0, 30, 0, 20, 0, 0),
            r("大还丹", "恢复大量生命", 0, 0, 80, 0, 50, 0, 0),
            r("清心散", "恢复少量内力", 0, 3, 0, 20, 20, 0, 0),
            r("回气丹", "恢复大量内力", 0, 3, 0, 60, 50, 0, 0),
            r("金疮药", "恢复生命", 0, 0, 50, 0, 30, 0, 0),
            r("菊花茶", "恢复生命和内力", 0, 4, 20, 20, 40, 0, 0),
            r("百草露", "恢复大量生命和内力", 0, 4, 80, 60, 120, 0, 0),
        });
        // 7 loot table: name, category, code
        sets[7] = dataSet(new String[] { "$name", "category", "code" }, new Object[][] {
            r("小还丹", 1, 0), r("清心散", 1, 0), r("金疮药", 1, 0), r("布帽", 1, 0), r("布鞋", 1, 0),
            r("大还丹", 2, 0), r("回气丹", 2, 0), r("护腕", 2, 0), r("铁剑", 2, 0),
            r("菊花茶", 3, 0), r("玉佩", 3, 0), r("布衣", 3, 0),
        });
        // 8 quest log, row = the last flag set; the names show before any quest (row -1)
        sets[8] = dataSet(new String[] { "$暂无任务", "$目前还没有任务。" }, new Object[][] {
            r("初入山谷", "四处看看吧。"),
            r("魔王的传闻", "石碑上写着：魔王盘踞在东边的山谷里。打败它！"),
        });
        // 9 the in-game stock: name, code
        sets[9] = dataSet(new String[] { "$name", "code" }, new Object[][] {
            r("小还丹", 0), r("大还丹", 0), r("清心散", 0), r("回气丹", 0), r("铁剑", 0),
        });
        return sets;
    }

    // ---------------------------------------------------------------- maps

    // Script codes: type << 28 | filter << 24 (bit 27: filter on extra) | action << 20 | arguments.
    static int code(int type, int filter, int action, int args) {
        return type << 28 | filter << 24 | action << 20 | args;
    }

    static int message(int type, int filter, int index) {
        return code(type, filter, 0, index << 2);
    }

    static int loadMapCode(int type, int map, int col, int row, int facing) {
        return code(type, 0, 1, map << 14 | col << 8 | row << 2 | facing);
    }

    /** On map entry, wakes the actor on the trigger's cell: its facing, its stats row = kind. */
    static int spawn(int kind, int facing) {
        return code(1, 0, 5, kind << 4 | 2 << 2 | facing);
    }

    /** Grid cell: terrain, static-layer index, actor index, script slot (1-based, 0 none). */
    static int cell(int terrain, int fixed, int actor, int slot) {
        return terrain | fixed << 4 | actor << 8 | slot << 12;
    }

    static byte[] map(String name, int[][] grid, byte[] fixedKinds, byte[] actorKinds, String[] block0Messages,
            int[] block0Codes, String[][] blockMessages, int[][] blockCodes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        writeShorts(out, allImages());
        writeStrings(out, block0Messages);
        writeInts(out, block0Codes);
        // kind 0, field shifts 0/4/8/12, cell step 24, tile 24 x 24
        out.write(new byte[] { 0, 0, 4, 8, 12, 0, 24, 0, 24, 0, 24, 24 });
        for (int mask : new int[] { 15, 15, 15, 15, 0 }) {
            out.writeInt(mask);
        }
        // terrain 1 grass (open), 2 wall (solid), 3 path (open)
        int[] tiles = { sprite(GRASS, 24, 24), 0, sprite(WALL, 24, 24), 15, sprite(GREY, 24, 24), 0 };
        out.writeShort(tiles.length / 2);
        for (int tile : tiles) {
            out.writeShort(tile);
        }
        out.writeShort(fixedKinds.length);
        out.write(fixedKinds);
        out.writeShort(actorKinds.length);
        out.write(actorKinds);
        out.writeShort(blockCodes.length);
        for (int i = 0; i < blockCodes.length; ++i) {
            writeStrings(out, blockMessages[i]);
            writeInts(out, blockCodes[i]);
        }
        out.writeByte(grid[0].length);
        out.writeByte(grid.length);
        for (int[] row : grid) {
            for (int value : row) {
                out.writeInt(value);
            }
        }
        return bytes.toByteArray();
    }

    /** A grid of grass walled round. */
    static int[][] walled(int cols, int rows) {
        int[][] grid = new int[rows][cols];
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                grid[y][x] = x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? 2 : 1;
            }
        }
        return grid;
    }

    static byte[][] maps() throws IOException {
        // Map 0: 16 x 14 cells. Static layer: 1 tree, 2 trader, 3 object; actors: 1 player, 2 wolf,
        // 3 sorcerer, 4 archer.
        int[][] grid = walled(16, 14);
        int[][] trees = { { 3, 3 }, { 4, 3 }, { 10, 2 }, { 12, 9 }, { 3, 10 }, { 4, 11 }, { 7, 11 } };
        for (int[] t : trees) {
            grid[t[1]][t[0]] = cell(1, 1, 0, 0);
        }
        grid[2][6] = cell(1, 2, 0, 1);  // trader
        grid[5][2] = cell(1, 3, 0, 2);  // save stone
        grid[9][2] = cell(1, 3, 0, 3);  // chest
        grid[2][8] = cell(1, 3, 0, 4);  // sign
        // the optional corner: walls at column 12 rows 1-4 and row 5 columns 13-14, gate at (13, 5)
        for (int y = 1; y <= 4; ++y) {
            grid[y][12] = 2;
        }
        grid[5][14] = 2;
        grid[5][13] = cell(3, 0, 0, 5);  // gate
        grid[7][15] = cell(3, 0, 0, 6);  // exit east to map 1
        grid[8][9] = cell(1, 0, 2, 7);
        grid[11][12] = cell(1, 0, 3, 8);
        grid[6][11] = cell(1, 0, 4, 9);
        grid[10][6] = cell(1, 0, 2, 7);
        String[][] blockMessages = {
            { "@2@商人：客官，要买点什么？", "商人：请选择|离开|交易|合成" },
            { "石碑微微发光，进度已保存。" },
            { "" },
            { "石碑上刻着魔王的传闻。" },
            { "" },
            { "" },
            { "" },
            { "" },
            { "" },
        };
        int[][] blockCodes = {
            { message(4, 0, 0), code(4, 0, 12, 1 << 14), code(11, 1, 7, 0), code(11, 2, 7, 1 << 14) },
            { code(4, 0, 9, 0), message(4, 0, 0) },
            { code(4, 1, 6, 100), code(4, 1, 3, 3 << 4 | 2) },
            { message(4, 0, 0), code(4, 0, 10, 1 << 1 | 1) },
            { code(4, 0, 11, 4 << 14) },
            { loadMapCode(4, 1, 2, 4, 1) },
            { spawn(1, 0) },
            { spawn(2, 0) },
            { spawn(5, 3) },
        };
        byte[] map0 = map("map0", grid, new byte[] { 4, 3, 7 }, new byte[] { 0, 1, 2, 5 },
                new String[] { "@1@猫侠：这里就是传说中的山谷吗？", "@1@猫侠：先去找商人打听一下吧。" },
                new int[] { message(0, 0, 0), message(0, 0, 1) }, blockMessages, blockCodes);
        // Map 1: 10 x 9 cells, the boss on a cell whose script ends the game when it dies.
        int[][] small = walled(10, 9);
        small[4][0] = cell(3, 0, 0, 1);  // exit west to map 0
        small[4][7] = cell(1, 0, 2, 2);  // boss
        byte[] map1 = map("map1", small, new byte[] { 4 }, new byte[] { 0, 6 },
                new String[] { "@1@猫侠：好重的杀气……" }, new int[] { message(0, 0, 0) },
                new String[][] { { "" }, { "" } },
                new int[][] { { loadMapCode(4, 0, 13, 7, 3) }, { spawn(6, 3), code(2, 0, 10, 100 << 1 | 1) } });
        return new byte[][] { map0, map1 };
    }

    // ---------------------------------------------------------------- writing

    static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (short value : values) {
            out.writeShort(value);
        }
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        out.writeShort(values.length);
        for (String value : values) {
            out.writeUTF(value);
        }
    }

    static byte[] png(int colour) throws IOException {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, 240, 320);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Silent sounds: a MIDI file with one empty track, and a short silent 8 kHz 8-bit WAV. */
    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.write(new byte[] { 0, (byte)0xFF, 0x2F, 0 });
        return bytes.toByteArray();
    }

    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; ++i) {
            out.write(128);
        }
        return bytes.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();
        boxes.add(0);  // mapValues[0] = 0: no box
        buildLayers();
        buildUnits();
        byte[][] maps = maps();
        byte[][] sets = dataSets();

        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(images);
        int[] imageOffsets = new int[COLOURS.length];
        for (int i = 0; i < COLOURS.length; ++i) {
            imageOffsets[i] = imageOut.size();
            byte[] png = png(COLOURS[i]);
            imageOut.writeShort(png.length);
            imageOut.write(png);
        }
        write(dir, "resimg.png", images.toByteArray());

        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        DataOutputStream uiOut = new DataOutputStream(ui);
        int[] layerOffsets = new int[layers.size()];
        for (int i = 0; i < layers.size(); ++i) {
            layerOffsets[i] = uiOut.size();
            writeShorts(uiOut, layerImages.get(i));
            writeShorts(uiOut, layers.get(i));
        }
        write(dir, "resUI.bin", ui.toByteArray());

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] setOffsets = new int[sets.length];
        for (int i = 0; i < sets.length; ++i) {
            setOffsets[i] = data.size();
            data.write(sets[i]);
        }
        write(dir, "resDataSets.bin", data.toByteArray());

        for (int i = 0; i < maps.length; ++i) {
            write(dir, "resmap" + i + ".bin", maps[i]);
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeInt(6 << 24);
        writeInts(out, new int[] { 0 });
        writeInts(out, setOffsets);
        writeInts(out, new int[] { 0 });
        writeInts(out, imageOffsets);
        writeInts(out, layerOffsets);
        writeInts(out, new int[maps.length]);
        out.writeUTF("res");
        writeStrings(out, strings());
        // the global start event: load map 0 with the player at (7, 7) facing down
        writeInts(out, new int[] { loadMapCode(0, 0, 7, 7, 0) });
        int[] boxValues = new int[boxes.size()];
        for (int i = 0; i < boxValues.length; ++i) {
            boxValues[i] = boxes.get(i);
        }
        writeInts(out, boxValues);
        writeShorts(out, new short[] { 0 });
        out.writeShort(sprites.size());
        for (int[] s : sprites) {
            out.writeInt(s[0]);
            out.writeInt(s[1]);
        }
        out.writeShort(frames.size());
        for (int[] f : frames) {
            writeInts(out, f);
        }
        out.writeByte(unitFlags.size());
        for (int i = 0; i < unitFlags.size(); ++i) {
            out.writeInt(unitFlags.get(i));
            out.writeByte(unitRows.get(i).length);
            for (short[] row : unitRows.get(i)) {
                writeShorts(out, row);
            }
        }
        write(dir, "res.png", header.toByteArray());

        ByteArrayOutputStream sin = new ByteArrayOutputStream();
        DataOutputStream sinOut = new DataOutputStream(sin);
        for (int degree = 0; degree < 360; ++degree) {
            sinOut.writeInt((int)Math.round(Math.sin(Math.toRadians(degree)) * 65536));
        }
        write(dir, "sin.bin", sin.toByteArray());
        write(dir, "music_main.mid", silentMidi());
        write(dir, "mid_fight1_1.mid", silentMidi());
        write(dir, "sound_hit1.wav", silentWav());
        write(dir, "sound_hit2.wav", silentWav());
    }
}
