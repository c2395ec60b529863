/*
 * Holds the game's fixed Chinese display strings in static arrays, plus a few stateless helpers
 * that draw them onto an MIDP Graphics at fixed screen positions. Callers pick strings by index,
 * so the order of each array is part of its contract; cityNames and troopTypes keep an empty first
 * slot. The helpers read only their arguments and GameData's year and month. Each sets its own
 * font, but not all set a colour, so the caller's colour can carry into the drawn text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameText {
   public static final String[] cityNames = new String[]{"", "敦煌", "云南", "凉州", "成都", "天水", "下弁", "建宁", "江州", "汉中", "长安", "上庸", "武陵", "洛阳", "荆州", "江陵", "桂阳", "并州", "长沙", "陈留", "冀州", "江夏", "幽州", "豫州", "豫章", "兖州", "淮南", "庐江", "渤海", "辽东", "徐州", "扬州", "青州", "山越", "广陵", "会稽", "\u8351\u5dde"};
   public static final String[] menuCategories = new String[]{"军事", "人事", "内政", "战略", "集市", "系统"};
   /**
    * Rows line up with menuCategories by index. The rows differ in length and the third row holds
    * an empty entry, so an item index is valid only for its own row.
    */
   public static final String[][] menuItems = new String[][]{{"移动", "战争", "征兵", "输送"}, {"搜索", "登用", "奖赏", "任命"}, {"开垦", "劝商", "", "治水", "巡查"}, {"同盟", "离间", "招揽", "情报"}, {"金粮", "武器", "学院", "医馆"}, {"存储", "读取", "环境", "退出"}};
   public static final String[] searchResults = new String[]{"一无所获!", "征得粮草:", "获得黄金", "偶遇贤才", "寻得宝物."};
   public static final String[][] eventMessages = new String[][]{{"末将即刻出发!", "无目标城池!", "誓死拿下敌军城池!", "", ""}, {"成功结盟", "同盟失败", "", "", ""}, {"登用成功", "登用失败", "武将的忠诚度提高!", " 吾誓与此城同命!", "此城乃君主治所!"}, {"本城农业水平提高了!", "城市的经济迅猛发展!", "此城田土广辟", "本城抗灾能力提高", "城市秩序更加稳定", "此城人民丰赡", "此城无惧水旱", "此城户口殷盛"}, {"交易成功", "成功购得武器", "马匹", "武将智力得到提高", "体力恢复了"}, {"离间失败", "离间成功", "招揽失败", "招揽成功", "破坏"}};
   public static final String[] tacticNames = new String[]{"火计", "陷阱", "虚兵", "要击", "乱水", "火箭", "共杀", "伪击转杀", "笼络", "落石", "连环", "十面埋伏", "水攻", "连弩", "劫火", "奇门遁甲"};
   public static final String[] orderNames = new String[]{"前进", "待机", "撤退", "包围", "计策"};
   public static final String[] troopTypes = new String[]{"", "平军", "水军", "山军"};
   public static final String[] seasonNames = new String[]{"春", "夏", "秋", "冬"};
   public static final String[] leftRight = new String[]{"左", "右"};
   public static final String[] upDown = new String[]{"上", "下"};
   public static String[] endingTexts = new String[]{" 经过多年征战,终于实现了宇内混一!", " 势力被消灭了,全国局势仍处于混乱之中..."};
   public static final String[] skillNames = new String[]{"咒缚 3", "挑战 5", "连弩 7", "呐喊 8", "火矢 10", "爆炎 12"};
   public static final String[] skillLabels = new String[]{" ", "咒", " ", "弩", "士", "火"};
   public static final String[] battleResults = new String[]{"", "击毙敌将!", "我方武将阵亡!", "擒获敌将!", "我方武将被俘!", "敌将逃窜!", "我方武将已撤退!"};
   public static final String[] soundOptions = new String[]{"音乐", "音效", "音量"};
   public static final String[] onOffOptions = new String[]{"开启", "关闭"};
   public static final String[] levelNames = new String[]{"微", "低", "中", "高", "强"};

   /**
    * Draws the item name in bold at x 13 and its category in plain at x 60, with anchor 20 being
    * TOP|LEFT. For example, category 3, item 3 draws 情报 and then 战略. The plain font stays set on g
    * afterwards.
    */
   public static final void drawMenuTitle(Graphics g, byte category, byte item) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.setColor(16275794);
      g.drawString(menuItems[category][item], 13, 4, 20);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      g.drawString(menuCategories[category], 60, 4, 20);
   }

   /**
    * Month 7 gives (7 - 1) / 3 = 2, the third season name. A month of 13 prints as 0, and because
    * integer division truncates -1 / 3 to 0 it takes the first season. No colour is set here, so
    * the text uses whatever colour g already holds.
    */
   public static final void drawDate(Graphics g) {
      // months 1-12 map to the four seasons
      int season = (GameData.month % 13 - 1) / 3;
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.drawString((new StringBuffer()).append(String.valueOf(GameData.year)).append(" 年 ").append(String.valueOf(GameData.month % 13)).append(" 月 ").append(seasonNames[season]).toString(), 9, 4, 20);
   }

   /**
    * Anchor 17 is TOP|HCENTER, so the text is centred on x 88 with its top at y 192, the same
    * bottom line StrategyCanvas uses for its info text.
    */
   public static final void drawCenteredText(Graphics g, String text) {
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString(text, 88, 192, 17);
   }

   /**
    * Splits text into lines of charsPerLine characters spaced 13 pixels apart; e.g. 10 characters at
    * 4 per line gives 3 lines of 4, 4 and 2. An empty string still gives one empty line.
    */
   public static final void drawWrappedText(Graphics g, String text, byte charsPerLine, int x, int y) {
      int length = text.length();
      // This is a ceiling division, and charsPerLine must be above zero or the division throws
      // ArithmeticException.
      byte lineCount = (byte)((length - 1) / charsPerLine + 1);

      for(byte line = 0; line < lineCount; ++line) {
         int start = line * charsPerLine;
         int end = start + charsPerLine;
         if(end > length) {
            end = length;
         }

         // The clamp above shortens the last slice to the end of the text, so substring never runs
         // past length.
         g.drawString(text.substring(start, end), x, y + line * 13, 20);
      }

   }
}
