/*
 * Keeps two sets of five on-screen text slots, drawn through CatMID.canvas.drawText. The first
 * holds swinging, rising labels in slotStates and slotLabels; the second is a stack of lines in
 * scrollSlots and scrollLabels that climb from near the bottom edge. Each update() call advances
 * both by one step, and render() draws them, so the call rate of update sets the animation speed.
 * addLines pushes wrapped text into the stack, reset returns slots to idle, and every piece of
 * state is static and shared by all callers.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

// 悬浮文字与滚动提示文字
public final class FloatText
{
    // 预留的飘字槽位（0-4），每行字段：x, y(×10), 计时, 上移计数, (未用), 样式
    private static short[][] slotStates = new short[5][6];
    // 滚动显示槽（0-4），字段：x, 滚动Y, 样式
    private static short[][] scrollSlots = new short[5][6];
    // 预留飘字对应的文字内容
    private static String[] slotLabels = new String[5];
    // 向上滚动的提示文字
    private static String[] scrollLabels = new String[5];
    // 简易正弦表，[0]=sin 值*1000，[1]=-cos 值*1000
    private static short[][] sineTable;

    /**
     * Slots start idle (timer 0), and every scroll line starts at screenHeight/3, which render
     * treats as hidden, so nothing is drawn before the first addLines. GameCanvas.screenHeight is
     * read here when the class initialises; reset() reads it again.
     */
    static
    {
        // 初始化为空闲并设定默认 y
        for (int i = 0; i < slotStates.length; i++)
        {
            slotStates[i][2] = 0;
            scrollSlots[i][1] = (short) (GameCanvas.screenHeight / 3);
        }
        // 构建 64 项正弦表（*1000）
        byte steps = 64;
        // Only column 0 is read in this file, and every index into the table is taken modulo 64.
        sineTable = new short[steps][2];
        sineTable[0][0] = 0;
        sineTable[0][1] = -1000;
        sineTable[1][0] = 98;
        sineTable[1][1] = -995;
        sineTable[2][0] = 195;
        sineTable[2][1] = -980;
        sineTable[3][0] = 290;
        sineTable[3][1] = -957;
        sineTable[4][0] = 383;
        sineTable[4][1] = -923;
        sineTable[5][0] = 471;
        sineTable[5][1] = -882;
        sineTable[6][0] = 556;
        sineTable[6][1] = -831;
        sineTable[7][0] = 634;
        sineTable[7][1] = -773;
        sineTable[8][0] = 707;
        sineTable[8][1] = -707;
        sineTable[9][0] = 773;
        sineTable[9][1] = -634;
        sineTable[10][0] = 831;
        sineTable[10][1] = -556;
        sineTable[11][0] = 882;
        sineTable[11][1] = -471;
        sineTable[12][0] = 923;
        sineTable[12][1] = -383;
        sineTable[13][0] = 957;
        sineTable[13][1] = -290;
        sineTable[14][0] = 980;
        sineTable[14][1] = -195;
        sineTable[15][0] = 995;
        sineTable[15][1] = -98;
        sineTable[16][0] = 1000;
        sineTable[16][1] = 0;
        sineTable[17][0] = 995;
        sineTable[17][1] = 98;
        sineTable[18][0] = 980;
        sineTable[18][1] = 195;
        sineTable[19][0] = 957;
        sineTable[19][1] = 290;
        sineTable[20][0] = 923;
        sineTable[20][1] = 383;
        sineTable[21][0] = 882;
        sineTable[21][1] = 471;
        sineTable[22][0] = 831;
        sineTable[22][1] = 556;
        sineTable[23][0] = 773;
        sineTable[23][1] = 634;
        sineTable[24][0] = 707;
        sineTable[24][1] = 707;
        sineTable[25][0] = 634;
        sineTable[25][1] = 773;
        sineTable[26][0] = 556;
        sineTable[26][1] = 831;
        sineTable[27][0] = 471;
        sineTable[27][1] = 882;
        sineTable[28][0] = 383;
        sineTable[28][1] = 923;
        sineTable[29][0] = 290;
        sineTable[29][1] = 957;
        sineTable[30][0] = 195;
        sineTable[30][1] = 980;
        sineTable[31][0] = 98;
        sineTable[31][1] = 995;
        sineTable[32][0] = 0;
        sineTable[32][1] = 1000;
        sineTable[33][0] = -98;
        sineTable[33][1] = 995;
        sineTable[34][0] = -195;
        sineTable[34][1] = 980;
        sineTable[35][0] = -290;
        sineTable[35][1] = 957;
        sineTable[36][0] = -383;
        sineTable[36][1] = 923;
        sineTable[37][0] = -471;
        sineTable[37][1] = 882;
        sineTable[38][0] = -556;
        sineTable[38][1] = 831;
        sineTable[39][0] = -634;
        sineTable[39][1] = 882;
        sineTable[40][0] = -707;
        sineTable[40][1] = 707;
        sineTable[41][0] = -773;
        sineTable[41][1] = 634;
        sineTable[42][0] = -831;
        sineTable[42][1] = 556;
        sineTable[43][0] = -882;
        sineTable[43][1] = 471;
        sineTable[44][0] = -923;
        sineTable[44][1] = 383;
        sineTable[45][0] = -957;
        sineTable[45][1] = 290;
        sineTable[46][0] = -980;
        sineTable[46][1] = 195;
        sineTable[47][0] = -995;
        sineTable[47][1] = 98;
        sineTable[48][0] = -1000;
        sineTable[48][1] = 0;
        sineTable[49][0] = -995;
        sineTable[49][1] = -98;
        sineTable[50][0] = -980;
        sineTable[50][1] = -195;
        sineTable[51][0] = -967;
        sineTable[51][1] = -290;
        sineTable[52][0] = -923;
        sineTable[52][1] = -383;
        sineTable[53][0] = -882;
        sineTable[53][1] = -471;
        sineTable[54][0] = -831;
        sineTable[54][1] = -556;
        sineTable[55][0] = -773;
        sineTable[55][1] = -634;
        sineTable[56][0] = -707;
        sineTable[56][1] = -707;
        sineTable[57][0] = -634;
        sineTable[57][1] = -773;
        sineTable[58][0] = -556;
        sineTable[58][1] = -831;
        sineTable[59][0] = -471;
        sineTable[59][1] = -882;
        sineTable[60][0] = -383;
        sineTable[60][1] = -923;
        sineTable[61][0] = -290;
        sineTable[61][1] = -957;
        sineTable[62][0] = -195;
        sineTable[62][1] = -980;
        sineTable[63][0] = -98;
        sineTable[63][1] = -995;
    }

    // 绘制已预留的飘字与滚动文字
    public static void render(Graphics g)
    {
        // The colour components are declared outside the loops, so a slot whose style is not 0, 1
        // or 2 keeps the colour of the slot before it, or black for the first.
        int red = 0;
        int green = 0;
        int blue = 0;
        // 绘制预留飘字
        for (int i = 0; i < 5; i++)
        {
            // 根据计时计算动画相位
            int phase = slotStates[i][2] / 2;
            // 按样式选择颜色：0=浅黄，1=浅蓝，2=黄
            if (slotStates[i][5] == 0)
            {
                red = 248;
                green = 231;
                blue = 161;
            }
            if (slotStates[i][5] == 1)
            {
                red = 161;
                green = 231;
                blue = 248;
            }
            if (slotStates[i][5] == 2)
            {
                red = 248;
                green = 255;
                blue = 120;
            }
            int color;
            // 出现初期颜色由暗渐亮
            if (slotStates[i][2] < 20)
            {
                // During the first 19 ticks, green and blue start 100 below the style colour and
                // gain 5 per phase step while red stays full. Style 0 at timer 10 (phase 5) gives
                // green 156 and blue 86. The two shifts by 8 move red into bits 16 to 23.
                color = (red << 8 << 8) + (blue - 100 + phase * 5) + (green - 100 + phase * 5 << 8);
            }
            else
            {
                color = blue + (green << 8) + (red << 8 << 8);
            }
            // 第二种颜色：按正弦表变化的灰度
            int shade = sineTable[(phase << 1) % 64][0] / 4 * 65793;
            // shade is a grey: 65793 is 0x010101, so one value from -250 to 250 lands in all three
            // channels, and 250 becomes 0xFAFAFA. Only slots with a running timer are drawn, half
            // a line height above their y, which is stored times ten.
            if (slotStates[i][2] > 0)
            {
                CatMID.canvas.drawText(g, slotStates[i][0], slotStates[i][1] / 10 - CatMID.canvas.lineHeight / 2, slotLabels[i], 1, 3, color, shade);
            }
        }
        // 绘制滚动文字
        for (int l = 0; l < 5; l++)
        {
            // offset grows as the line climbs, so the same brighten-from-dark rule as above
            // follows height. Style 2 at y 30 (offset 15) gives green 230 and blue 95.
            int offset = Math.abs(scrollSlots[l][1] / 2);
            if (scrollSlots[l][2] == 0)
            {
                red = 248;
                green = 231;
                blue = 161;
            }
            if (scrollSlots[l][2] == 1)
            {
                red = 161;
                green = 231;
                blue = 248;
            }
            if (scrollSlots[l][2] == 2)
            {
                red = 248;
                green = 255;
                blue = 120;
            }
            // 颜色随滚动位置变化
            int color = (red << 8 << 8) + (blue - 100 + offset * 5) + (green - 100 + offset * 5 << 8);
            int shade = sineTable[(offset << 1) % 64][0] / 4 * 65793;
            // 只绘制尚未升过屏幕三分之一高度的行
            if (scrollSlots[l][1] < GameCanvas.screenHeight / 3)
            {
                // The stored value is the height above the bottom edge, so a new line at 30 is
                // drawn at screenHeight - 30. On a 320-pixel screen it stays visible until the
                // value reaches 106, which is 76 updates later.
                CatMID.canvas.drawText(g, scrollSlots[l][0], GameCanvas.screenHeight - scrollSlots[l][1], scrollLabels[l], 0, 1, color, shade);
            }
        }
    }

    // 推进动画并管理槽位状态
    public static void update()
    {
        // Every scroll line rises one pixel per call, including lines already past the limit;
        // render's screenHeight/3 test keeps those hidden.
        int i = slotStates.length;
        for (int j = 0; j < i; j++)
        {
            // 滚动行向上移动
            scrollSlots[j][1]++;
        }
        for (int k = 0; k < i; k++)
        {
            // 处理活动预留飘字
            if (slotStates[k][2] > 0)
            {
                // 计时推进
                slotStates[k][2]++;
                // 前 40 帧使用正弦偏移
                if (slotStates[k][2] < 40)
                {
                    // 按正弦表调整位置，实现摇摆
                    int l = sineTable[((slotStates[k][2] << 1) + 48) % 64][0];
                    // The swing is centred on half the screen width and shrinks linearly. The
                    // offset is sine * (40 - timer) * 2 / 2000, at most 39 pixels at timer 1 and 0
                    // at timer 40. The index adds 48 and steps two entries per tick.
                    slotStates[k][0] = (short) (GameCanvas.screenWidth / 2 + (l * (40 - slotStates[k][2]) << 1) / 2000);
                }
                // 超过 80 帧后向上移出
                if (slotStates[k][2] > 80)
                {
                    // Addition binds before the shift, so the step works out to 1 + (timer - 80)
                    // in tenths-scaled units of ten. At timer 90 the slot moves 11 pixels up, and
                    // each later tick moves it one pixel further than the last.
                    slotStates[k][1] -= (1 + (slotStates[k][2] + -80 << 1) / 2) * 10;
                }
                // 110 帧后隐藏
                if (slotStates[k][2] > 110)
                {
                    // Clearing the timer after 110 ends the slot, and render and update skip it
                    // from then on; its x, y and label stay as they were.
                    slotStates[k][2] = 0;
                }
                // 处理上移计数
                if (slotStates[k][3] > 0)
                {
                    slotStates[k][3]--;
                    // 预留飘字上行动画
                    // Each pending count moves the slot up fontHeight/8 pixels. With a 16 px font
                    // that is 20 units, or 2 px.
                    slotStates[k][1] -= CatMID.canvas.lineHeight * 10 / 8;
                }
            }
        }
    }

    // 追加滚动提示文字
    public static void addLines(String s, int i)
    {
        // 将设定的文字换行后逐行显示
        String[] lines = CatMID.canvas.wrapMarkup(CatMID.canvas.stripMarkup(s), '|', GameCanvas.screenWidth);
        // Each wrapped line is pushed in as the new bottom entry, so a three-line text leaves its
        // last line in slot 0. Markup is stripped before the text is wrapped at '|' and at the
        // screen width.
        for (int j = 0; j < lines.length; j++)
        {
            // Copying from slot 3 down to slot 0 moves each entry one place up before it can be
            // overwritten, and slot 4's old line is lost. Scroll lines use only the first three
            // fields.
            for (int l = 3; l >= 0; l--)
            {
                // 把滚动槽向后推
                for (int k1 = 0; k1 < 3; k1++)
                {
                    scrollSlots[l + 1][k1] = scrollSlots[l][k1];
                }
                // 同步文字
                scrollLabels[l + 1] = scrollLabels[l];
            }
            // 插入新文字
            scrollLabels[0] = lines[j];
            scrollSlots[0][0] = 10;
            // 若空间不足，则将其它行上移一行
            if (scrollSlots[1][1] - CatMID.canvas.lineHeight < 30)
            {
                // If the previous newest line sits less than one line height above 30, slots 1 to
                // 4 all move up by one line height so the new line at 30 does not overlap it. With
                // a 16-pixel font, a line at 35 moves to 51.
                for (int i1 = 1; i1 < 5; i1++)
                {
                    scrollSlots[i1][1] += CatMID.canvas.lineHeight;
                }
            }
            scrollSlots[0][1] = 30;
            // 样式固定为 2
            scrollSlots[0][2] = 2;
        }
    }

    // 重置飘字槽，并将滚动行的 y 置为默认值
    public static void reset()
    {
        // Only the floating slots are reallocated. Scroll lines keep their text, x and style, and
        // are hidden by moving them to screenHeight/3; slotLabels is left unchanged.
        slotStates = new short[5][6];
        for (int i = 0; i < slotStates.length; i++)
        {
            slotStates[i][2] = 0;
            scrollSlots[i][1] = (short) (GameCanvas.screenHeight / 3);
        }
    }
}
