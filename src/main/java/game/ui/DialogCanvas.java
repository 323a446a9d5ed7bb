/*
 * Shows a modal, scrollable text dialog and blocks the calling thread until the player leaves it.
 * show() wraps the chosen text, makes this canvas current and repaints every 70 ms while a second
 * thread running run() polls keys through CatMID.canvas. The two threads hand off through the
 * static animating flag. Confirming starts a BattleField given this canvas and waits on the static
 * busy flag; a confirmed result then sets a bit in GameCanvas.unlockFlags and saves. The static
 * lines, visibleLines and scrollOffset are shared by show, run and paint, and are cleared when
 * show returns.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 对话画布：展示可滚动的文本，有“确认”/“取消”选项。若玩家确认，则启动 BattleField 线程并等待其结束。
public final class DialogCanvas extends Canvas implements Runnable
{

    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * canvas along with its static dialog state.
     */
    private static DialogCanvas instance = null;

    private String message = "";

    /** 两段文本内容，可供外部读取 */
    public static String pageTwo = null;
    public static String pageOne = null;

    /** 处理线程运行标志 */
    public static boolean busy = false;

    /** 玩家确认结果：true=确认、false=取消/关闭 */
    public static boolean confirmed = false;

    /** 内部线程运行控制标志 */
    private static boolean animating = false;

    // 可滚动对话文本 - 每条要显示的文本
    private static String[] lines = null;
    // 一屏可显示的文本行数
    private static int visibleLines = 0;
    // 滚动偏移（相对 lines 的索引起始行）
    private static int scrollOffset = 0;

    // 当前对话界面状态持有者
    StateHolder state = null;

    // 屏幕宽高缓存（构造时固定）
    private int screenWidth = GameCanvas.screenWidth;
    private int screenHeight = GameCanvas.screenHeight;

    // 使用系统默认字体
    private static Font font = Font.getDefaultFont();
    // 字体高度（用于计算行间距）
    private int lineHeight = font.getHeight();

    // 当前对话对应的文本索引
    int choice = -1;

    // 分行时使用的缓存
    private static Vector lineBuffer = null;

    public static int[] stats = new int[9];

    private DialogCanvas()
    {
        // Full screen before the first show, so the host lays the dialog out at the size paint
        // draws for and the soft-key labels at the bottom are on screen.
        setFullScreenMode(true);
    }

    /** 获取单例实例 */
    public static DialogCanvas getInstance()
    {
        if (instance == null)
        { // 如果还没有创建，则新建
            instance = new DialogCanvas();
        } // 如果已经存在，则直接返回已有的实例
        return instance;
    }

    /**
     * 显示对话文本并等待玩家选择。
     *
     * @return true=用户确认、false=取消/关闭
     */
    public final boolean show(Canvas display, int unused, String two, String one, int choice)
    {
        CatMID.canvas.keepInput = true;
        // Input on the game canvas is cleared before the dialog takes over, because run() reads
        // its keys from that same canvas through pollKey.
        CatMID.canvas.resetInput();

        // Kept on the instance because runDialog later turns it into an unlock bit; it is reset to
        // -1 when show ends.
        this.choice = choice;

        // 若配置文本以“1”结尾，则从资源文件读取两段文本
        if (GameCanvas.skipLines(CatMID.canvas.strings[38], 0).endsWith("1"))
        {
            // When the configuration line ends in "1", both pages come from the resource split at
            // '|': the first part goes to pageOne and the second to pageTwo, and a missing part
            // becomes the empty string. loadResource returns null if the resource cannot be read.
            String text = new String(loadResource("/yicha.txt"));
            DialogCanvas.pageOne = nthPart(text, 0);
            DialogCanvas.pageTwo = nthPart(text, 1);
        }
        else
        {
            DialogCanvas.pageTwo = two;
            DialogCanvas.pageOne = one;
        }

        // 取出文本并分行，准备渲染
        String snapshot = GameCanvas.skipLines(CatMID.canvas.strings[35], choice);
        // The dialog text is taken from the strings[35] block at index choice.
        lines = wrapText(snapshot, '|', screenWidth);

        // 计算可见的行数，底部预留按钮区域
        visibleLines = (screenHeight - 30) / lineHeight;
        // visibleLines counts the whole text lines that fit above a 30-pixel strip kept for the
        // soft-key labels. It is capped at the line count so that paint centres only real lines
        // and the scroll limit lines.length - visibleLines never goes negative. Example: a height
        // of 320 with a 16-pixel font gives (320 - 30) / 16 = 18, and a 5-line text gives 5.
        if (visibleLines > lines.length)
        {
            visibleLines = lines.length;
        }

        // 切换为当前对话界面，重绘
        state = StateHolder.create(this, 0);      // 切换到新建的状态
        Display.getDisplay(CatMID.midlet).setCurrent(this);  // 显示本画布

        repaint();     // 需要重绘画面
        // 如果状态创建成功，启动输入线程
        if (state != null)
        {
            // animating is raised before the thread starts, so the wait loop below cannot read a
            // stale false and fall through before run() has read any key. run() clears it on
            // cancel or after the closing key.
            animating = true;
            new Thread(this).start();
            // The calling thread stays here until run() clears animating, which is what lets
            // show() return the player's choice directly.
            while (animating)
            {
                // 等待线程结束
                try
                {
                    repaint();   // 需要重绘画面
                    Thread.sleep(70);   // 线程休眠70毫秒
                }
                catch (InterruptedException exception)
                {
                }
            }
        }
        else
        {
            // With no input thread, nothing else can write confirmed, so it is forced to false
            // here.
            confirmed = false;       // 重置确认标志
            // 短延迟
            try
            {
                Thread.sleep(300);   // 线程休眠300毫秒
            }
            catch (InterruptedException exception)
            {
            }
        }

        // 清理内部状态
        scrollOffset = visibleLines = 0;
        // Scroll state and lines are static, so they are reset here so that the next show() does
        // not start scrolled or draw the old text. While lines is null, paint stops after clearing
        // the screen.
        this.choice = -1;

        // 清空输入，及关闭对话开关
        CatMID.canvas.resetInput();
        StateHolder.reset();
        lines = null;
        repaint();
        // keepInput is cleared before the previous displayable comes back.
        CatMID.canvas.keepInput = false;

        // 将画布换回
        Display.getDisplay(CatMID.midlet).setCurrent(display);

        // 防止粘键
        CatMID.canvas.resetInput();

        // confirmed was last written by run(): false on cancel, or otherwise the result of
        // runDialog.
        return confirmed;
    }

    // 按 '|' 与最大宽度分行
    private static String[] wrapText(String s, char breakOn, int maxWidth)
    {
        // Widths come from the default font's charWidth. A line is cut before the character that
        // would push the running width past maxWidth, and that character's width seeds the next
        // line. Example: with maxWidth 100 and 10-pixel characters, each line holds 10 characters
        // and the 11th starts the next line.
        int startIndex = 0, endIndex = 0;
        int lineWidth = 0, charWidth = 0;

        int length = s.length();

        if (lineBuffer == null)
        {
            lineBuffer = new Vector();
        }

        // 清空上次缓存
        lineBuffer.removeAllElements();

        while (endIndex < length)
        {
            char ch = s.charAt(endIndex);
            charWidth = font.charWidth(ch);
            lineWidth += charWidth;

            // A '|' ends the line without being copied and is skipped; the width counted for it is
            // dropped by the reset. Two '|' in a row produce an empty line.
            if (ch == '|')
            {
                lineBuffer.addElement(s.substring(startIndex, endIndex));
                endIndex++;
                startIndex = endIndex;
                lineWidth = 0;
            }
            else if (lineWidth > maxWidth)
            {
                // The character that overflowed is not consumed here; it becomes the first
                // character of the new line before endIndex moves past it.
                lineBuffer.addElement(s.substring(startIndex, endIndex));
                startIndex = endIndex;
                lineWidth = charWidth;
                endIndex++;
            }
            else
            {
                endIndex++;
            }
        }

        // 加上剩余内容
        lineBuffer.addElement(s.substring(startIndex, endIndex));

        // 复制结果
        int lineCount = lineBuffer.size();
        // The text after the last break is always appended, so the array holds at least one
        // element. An empty string gives one empty line, and text ending in '|' ends with an empty
        // line.
        String[] lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++)
        {
            lines[i] = (String) lineBuffer.elementAt(i);
        }

        // 释放缓存
        lineBuffer.removeAllElements();
        // The buffer is dropped after each call and rebuilt on the next, so nothing stays
        // allocated between dialogs. The null check at the top relies on this.
        lineBuffer = null;
        System.gc();

        return lines;
    }

    /**
     * 启动 BattleField 线程并阻塞等待，直至 busy=false。
     *
     * @return true 表示玩家确认，false 表示取消/关闭
     */
    private boolean runDialog()
    {
        // busy and confirmed are set before the BattleField thread starts. That thread receives
        // this canvas, and the loop below checks every 70 ms until busy turns false; confirmed is
        // read right after that, so it must already hold the outcome.
        busy = true;
        confirmed = false;
        // 计时：开始
        System.currentTimeMillis();

        // 启动线程
        new Thread(new BattleField(this)).start();
        // 阻塞等待结束
        while (busy)
        {
            try
            {
                Thread.sleep(70);
            }
            catch (InterruptedException exception)
            {
            }
        }
        // 计时：结束
        System.currentTimeMillis();
        busy = false;
        // 如果玩家确认，则标记该事件已解锁（位标志）
        if (confirmed)
        {

            // The subtraction binds before the shift, so choice 5 sets bit 2 (value 4) and choice
            // 3 sets bit 0. The flags are saved at once through saveGame.
            GameCanvas.unlockFlags |= 1 << choice - 3;
            GameMap.saveGame();
        }
        return confirmed;
    }

    /**
     * Keys are forwarded to the game canvas, whose pollKey() feeds run(), so key state stays in
     * one place while this canvas is shown.
     */
    public final void keyPressed(int keycode)
    {
        CatMID.canvas.keyPressed(keycode);
    }

    public final void keyReleased(int keycode)
    {
        CatMID.canvas.keyReleased(keycode);
    }

    /** 可外部设置的提示消息 */
    public final void setMessage(String msg)
    {
        // Drawn by paint in StateHolder states 1 to 5 only.
        message = msg;
    }

    protected final void paint(Graphics graphics)
    {
        setFullScreenMode(true);

        graphics.setFont(font);

        graphics.setColor(0x000000);
        // The whole canvas is cleared to black on every paint, so switching states leaves nothing
        // behind from the previous one.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        switch (StateHolder.getCurrent())
        {
            case 0:
                graphics.setColor(0xFFFFFF);
                // Returning here leaves a black screen while show() has not yet built the lines,
                // or has already cleared them.
                if (lines == null) return;

                // 垂直居中显示
                final int startY = (getHeight() - (visibleLines * lineHeight)) / 2;
                // startY centres only the visible window: 320 - 18 * 16 = 32, halved to 16.
                // Drawing also stops early once scrollOffset + i passes the last line. Anchor 0 is
                // treated as TOP|LEFT in MIDP.
                for (int i = 0; i < visibleLines && i + scrollOffset < lines.length; i++)
                {
                    int y = startY + i * lineHeight;
                    graphics.drawString(lines[scrollOffset + i], 0, y, 0);
                }
                // 左下角按钮、右下角按钮
                graphics.drawString(GameCanvas.skipLines(CatMID.canvas.strings[35], 23), 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                // Button labels are strings[35] entries 23 (left) and 24 (right).
                graphics.drawString(GameCanvas.skipLines(CatMID.canvas.strings[35], 24), getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 1:
            case 2:
            case 3:
                graphics.setColor(255, 0, 0);
                // 居中显示提示消息
                graphics.drawString(message, getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
            // States 4 and 5 place the message with its bottom at a quarter of the height, and
            // strings[35] entry 22 just below the centre line.
            case 4:
            case 5:
                graphics.setColor(255, 0, 0);
                // 提示消息显示在上方，下方显示附加文本
                graphics.drawString(message, getWidth() >> 1, getHeight() >> 2, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(GameCanvas.skipLines(CatMID.canvas.strings[35], 22), getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * 输入线程。
     * - 第一阶段：处理上下滚动；确认键调用 runDialog()，取消键直接结束
     * - 第二阶段：等待任意按键后结束
     */
    public final void run()
    {
        // 是否仍处于第一阶段
        boolean first = true;
        // Phase one loops without sleeping and reads one key per pass from the game canvas: -1 and
        // -2 scroll, -6 confirms and -7 cancels, while any other code only repaints.
        while (first)
        {   // 循环开始
            // 更新按键输入状态
            CatMID.canvas.key = CatMID.canvas.pollKey();  // 按键状态更新
            // 如果玩家请求向上滚动或向下滚动，则调整滚动偏移
            if (CatMID.canvas.key == -1 || CatMID.canvas.key == -2)
            {
                if (CatMID.canvas.key == -1)
                {         // 上方向键
                    scrollOffset--;
                } else if (CatMID.canvas.key == -2)
                {  // 下方向键
                    scrollOffset++;
                }
                // 限制滚动范围
                if (scrollOffset <= 0)
                {
                    // The clamp keeps scrollOffset within 0 to lines.length - visibleLines. With
                    // 25 lines and 18 visible it stops at 7, and when all lines fit the upper
                    // bound is 0.
                    scrollOffset = 0;
                } else if (scrollOffset >= lines.length - visibleLines)
                {
                    scrollOffset = lines.length - visibleLines;
                }
            }
            if (CatMID.canvas.key == -6)
            {                 // 确认键
                first = false;
                // runDialog blocks this input thread until the BattleField run clears busy; its
                // result becomes the dialog's answer.
                confirmed = runDialog();
            } else if (CatMID.canvas.key == -7)
            {            // 取消键
                // Cancel skips phase two, so show()'s wait loop ends on its next check and returns
                // false.
                confirmed = false;
                animating = false;
                return;
            }
            // 重绘画面
            repaint();
        }                                       // 循环结束
        // 清空输入
        CatMID.canvas.resetInput();
        // 第二阶段循环：等待任意按键，直到 animating=false
        while (true)
        {                                     // 循环开始
            // Phase two polls every 40 ms and ends on the first non-zero key code. Clearing
            // animating also releases show()'s wait loop.
            CatMID.canvas.key = CatMID.canvas.pollKey(); // 按键状态更新
            if (CatMID.canvas.key != 0)               // 如果有按键事件
            {                            // 停止并返回
                animating = false;
            }

            try                                          // 线程休眠40毫秒
            {
                Thread.sleep(40);
            } catch (InterruptedException exception)
            {
            }
            if (!animating)
            {
                return;                             // 退出线程
            }
            repaint();                                   // 重绘
        }
    }

    // 读取资源文件为字节数组
    private byte[] loadResource(String path)
    {

        byte[] data = null;
        try
        {
            // path.getClass() is String.class, and the leading '/' makes the name absolute, so the
            // lookup starts at the root of the application's resources.
            InputStream is = path.getClass().getResourceAsStream(path);
            InputStream dis = (new DataInputStream(is));
            try
            {
                data = readAllBytes(dis);
            } finally
            {
                // 确保关闭
                dis.close();
            }
        } catch (Exception ex)
        {
            // Any failure is printed and leaves data null, so callers get null instead of an
            // exception. This includes a missing resource, which fails when its null stream is
            // read.
            System.out.println("IOUtils.getResourceAsByteArray(String) failed to load resource " + path);
        }

        return data;

    }

    // 读取流的所有字节，用于加载资源
    private static byte[] readAllBytes(final InputStream theInputStream) throws IOException
    {
        // Bytes are read into fixed-size chunks: each full chunk is stored in the Vector and
        // replaced, so the result length is the chunk count times buf.length plus the bytes left
        // in the last chunk. With one-byte chunks, a 3-byte stream leaves three stored chunks and
        // count 0, so the result is those 3 bytes in order.
        final Vector collectedBytes = new Vector();
        byte[] buf = new byte[1];
        int n = 0, count = 0;
        do
        {
            // n starts at 0, so the first pass adds nothing. A read that returns 0 or -1 ends the
            // loop.
            count += n;
            if (count == buf.length)
            {
                collectedBytes.addElement(buf);
                buf = new byte[1];
                count = 0;
            }
        } while ((n = theInputStream.read(buf, count, buf.length - count)) > 0);
        final int subArrayCount = collectedBytes.size();
        final int remainingByte = count;
        final byte[] combinedBytes = new byte[buf.length * subArrayCount + remainingByte];
        for (int i = 0; i < subArrayCount; i++)
        {
            final byte[] subArray = (byte[]) collectedBytes.elementAt(i);
            System.arraycopy(subArray, 0, combinedBytes, i * buf.length, buf.length);
        }
        if (count > 0)
        {
            System.arraycopy(buf, 0, combinedBytes, subArrayCount * buf.length, count);
        }
        return combinedBytes;
    }

    // 取出以 '|' 分隔的第 n 段文本，不存在时返回空串
    private static String nthPart(String s, int n)
    {
        // Each pass cuts the leading part off at the first '|' and counts n down, and the current
        // part is returned once n is 0 or less. Example: "a|b|c" with n 1 gives "b" and with n 5
        // gives "", and "a||b" with n 1 gives the empty middle part.
        int k;
        while (s.length() > 0)
        {                         // 循环开始
            k = s.indexOf('|');                       // 管道字符索引
            String part;
            if (k < 0)
            {                      // 找不到：剩余全部为一段
                part = s;
                s = "";
            } else
            {                              // 找到：截取管道前的部分
                part = s.substring(0, k);
                s = s.substring(k + 1);         // 移动到管道后
            }
            if (n <= 0)
            {                           // 到达指定段
                return part;
            }
            // 已处理片段，减计数
            n--;
        }
        return "";
    }
}
