/*
 * Shows a full-screen title screen and, on the first key press, builds every static game table
 * before switching the display to a new MainCanvas. Three resource files are read whole as UTF-8
 * by loadResource. parseResource then cuts each file into comma-separated cells and
 * newline-separated records, and passes every cell with its record number and column to the
 * faction, city or general setter. Weapons, shop stock, faction rosters, alliances, general
 * arrivals and the city adjacency map are written from literals. All results go into static fields
 * of GameData and ImageBank, so the order of steps in initGameData decides which tables already
 * exist when each step runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import evsaria.Evsaria;

public final class StartCanvas extends GameCanvas
{
    /**
     * Kept so keyPressed can pass it to MainCanvas and look up its Display.
     */
    public Evsaria evsaria;
    public Image background;
    /**
     * True until the first key press; cleared so the game data is built exactly once.
     */
    public boolean active = true;

    public StartCanvas(Evsaria evsaria)
    {
        // Passing false leaves key events unsuppressed, so keyPressed below is actually called.
        super(false);

        this.setFullScreenMode(true);

        this.evsaria = evsaria;
        // The OK and cancel images are loaded here rather than in initGameData so they exist
        // before any key press.
        this.background = ImageBank.loadImage("/lib112.jg");

        ImageBank.okButtonImage = ImageBank.loadImage("/lib14.jg");
        ImageBank.cancelButtonImage = ImageBank.loadImage("/lib15.jg");
    }

    public final void paint(Graphics graphics)
    {
        // The background is drawn at the origin with no scaling; the version text is drawn over
        // it.
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xf85952);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // With HCENTER | TOP, x 88 is the horizontal centre of the string and y 120 is its top
        // edge.
        graphics.drawString("中级难度Demo 2.03", 88, 120, Graphics.HCENTER | Graphics.TOP);
    }

    public final void keyPressed(int keyCode)
    {
        if (this.active)
        {
            // Cleared before the slow build starts, so a second key press during or after it does
            // nothing.
            this.active = false;

            // All tables are filled before MainCanvas is constructed or shown.
            this.initGameData();
            GameData.mainCanvas = new MainCanvas(this.evsaria);

            Display.getDisplay(this.evsaria).setCurrent(GameData.mainCanvas);
        }
    }

    /**
     * Order matters: factions must exist before the city file adds cities to them, and cities must
     * exist before the general file places generals into cities and before initNeighbours.
     */
    public final void initGameData()
    {
        // Nine slots. File records fill slots from 1 upward, because parseResource numbers records
        // from 1, so slot 0 is not written here.
        GameData.factions = new Faction[9];

        // Slot 8 is built by hand with owner 0 and its own 37-slot city array. A ninth faction
        // record in the file would replace it.
        GameData.factions[8] = new Faction();
        GameData.factions[8].factionId = 0;
        GameData.factions[8].ownerId = 0;
        GameData.factions[8].cityCount = 0;
        GameData.factions[8].name = "自建";
        GameData.factions[8].cities = new City[37];

        final String factionData = this.loadResource("/lib114.jg");
        // The faction file must supply records 1..7: initFactionGenerals and the city owner lookup
        // both dereference factions[1] through factions[7].
        this.parseResource(factionData, 3);
        
        this.initFactionGenerals();
        this.initAlliances();
        this.initGeneralArrivals();

        // Index 0 stays null; parsing and initNeighbours fill cities 1..36 only.
        GameData.cities = new City[37];

        final String cityData = this.loadResource("/lib115.jg");
        // City record n becomes cities[n]. The owner column adds each city to the matching
        // factions, so the factions must already be parsed.
        this.parseResource(cityData, 1);

        // Weapon and shop tables depend on nothing parsed, so they can be built at any point
        // before play.
        this.initEquipment();

        // 232 slots; general record n becomes generals[n], so records 1..231 fit and slot 0 stays
        // empty.
        GameData.generals = new General[232];

        final String generalData = this.loadResource("/lib116.jg");

        // Created before parsing, with debutYear 189 and city 1. If the file has no records for these
        // slots they keep these defaults; if it does, field 0 replaces them with fresh objects.
        for (short i = 229; i < 232; i++)
        {
            GameData.generals[i] = new General();
            GameData.generals[i].id = i;
            GameData.generals[i].debutYear = 189;
            GameData.generals[i].cityIndex = 1;
        }

        // Parsed after the cities, because field 15 of each record adds the general to a city's
        // lists.
        this.parseResource(generalData, 2);

        ImageBank.factionMarkerSheet = ImageBank.loadImage("/lib113.jg");
        // The sheet is cut into nine 8×7 frames placed side by side. Frame i starts at x = i*8;
        // for example frame 3 starts at x 24, so the sheet must be at least 72 pixels wide.
        ImageBank.factionMarkers = new Image[9];

        for (byte i = 0; i < 9; i++)
        {
            ImageBank.factionMarkers[i] = Image.createImage(ImageBank.factionMarkerSheet, i * 8, 0, 8, 7, Sprite.TRANS_NONE);
        }

        // Runs after the city parse, since it dereferences cities[1] to cities[36] and fails if
        // any is missing.
        this.initNeighbours();
        // Called last, once every table built above is in place.
        GameData.loadAll();
    }

    public final String loadResource(String path)
    {
        // Stays null when reading fails, so callers get null instead of an exception.
        String result = null;

        try
        {
            // A missing resource yields a null stream; the read then throws and the catch below
            // returns null.
            InputStream input = getClass().getResourceAsStream(path);
            // Reads until the end of the stream, however the reads are split.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = input.read(chunk); n > 0; n = input.read(chunk)) bytes.write(chunk, 0, n);
            byte[] buffer = bytes.toByteArray();
            input.close();

            // Decoded as UTF-8 so multi-byte characters in names and titles come through intact.
            result = new String(buffer, "UTF-8");
        }
        catch (Exception e)
        {
            System.out.println("Load resource error" + path);
        }

        return result;
    }

    // Splits comma/line separated records; an empty cell is read as "0"
    public final void parseResource(String content, int type /*1=city 2=general 3=faction*/)
    {
        // Index where the current cell begins; moved past each separator.
        int start = 0;
        byte field = 0;
        // Records are numbered from 1, so the first line of a file fills array slot 1.
        short entity = 1;
        String value = null;

        try
        {
            // A cell is applied only when a separator follows it, so text after the last ',', '\r'
            // or '\n' in the file is never passed on.
            for (int index = 0; index < content.length(); index++)
            {
                if (content.charAt(index) == ',' || content.charAt(index) == '\n' || content.charAt(index) == '\r')
                {
                    // Two separators in a row, or a separator at the start of a record, produce an
                    // empty cell. It is passed as "0" so the numeric parsers do not fail on it.
                    if (index == start)
                    {
                        value = "0";
                    }
                    else
                    {
                        value = content.substring(start, index);
                    }

                    start = index + 1;

                    // Any type other than 1, 2 or 3 only advances the counters and applies
                    // nothing.
                    if (type == 1)
                    {
                        this.applyCityField(entity, field, value);
                    }
                    else if (type == 2)
                    {
                        this.applyGeneralField(entity, field, value);
                    }
                    else if (type == 3)
                    {
                        this.applyFactionField(entity, field, value);
                    }

                    // Only '\n' starts a new record; '\r' ends a cell like a comma. With CRLF
                    // endings, "a,b\r\n" applies "a" as field 0 and "b" as field 1, then the '\n'
                    // applies an extra "0" as field 2 before the record number advances.
                    if (content.charAt(index) == '\n')
                    {
                        entity++;
                        field = 0;
                    }
                    else
                    {
                        field++;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed number, a null content string or an index past an
            // array's end, stops parsing for the rest of this file. Cells already applied are
            // kept.
            System.out.println("splitResult error = " + e.getMessage());
        }
    }

    /**
     * Field 0 of each record must come first, because it creates the City that every later field
     * writes into.
     */
    public final void applyCityField(short index, byte field, String value)
    {
        switch (field)
        {
            case 0:
                // The cell's own text is ignored; the city's name comes from GameText by record
                // number, and the number fits the byte cast for records 1..36.
                GameData.cities[index] = new City((byte) index, GameText.cityNames[index]);
                GameData.cities[index].generals = new General[10];
                // hiddenCount and generalCount start at 0 because the general file fills them later.
                GameData.cities[index].hiddenCount = 0;
                GameData.cities[index].wandererCount = 0;
                GameData.cities[index].generalCount = 0;
                // facilities is reset because fields 16..19 OR their bits into it.
                GameData.cities[index].facilities = 0;

                break;

            case 1:
                GameData.cities[index].ownerId = Short.parseShort(value);

                // Owner 0 or less joins no faction. Otherwise the city is appended to every
                // faction among slots 1..7 with the same ownerId, and each append raises that
                // faction's cityCount. Slot 8 is never checked here.
                if (GameData.cities[index].ownerId > 0)
                {
                    for (byte i = 1; i < 8; i++)
                    {
                        if (GameData.cities[index].ownerId == GameData.factions[i].ownerId)
                        {
                            GameData.factions[i].cities[GameData.factions[i].cityCount++] = GameData.cities[index];
                        }
                    }
                }

                break;

            case 2:
                GameData.cities[index].lordName = value;
                break;

            case 3:
                GameData.cities[index].governorId = Short.parseShort(value);
                break;

            case 4:
                GameData.cities[index].governorName = value;
                break;

            case 5:
                GameData.cities[index].rule = Byte.parseByte(value);
                break;

            case 6:
                // Short.parseShort rejects values outside -32768..32767 with
                // NumberFormatException, which ends the whole city parse through the catch in
                // parseResource.
                GameData.cities[index].money = Short.parseShort(value);
                break;

            case 7:
                GameData.cities[index].food = Short.parseShort(value);
                break;

            case 8:
                GameData.cities[index].agriculture = Short.parseShort(value);
                break;

            case 9:
                GameData.cities[index].commerce = Short.parseShort(value);
                break;

            case 10:
                // Parsed as int, so population may exceed the short range used by the other
                // fields.
                GameData.cities[index].population = Integer.parseInt(value);
                break;

            case 11:
                GameData.cities[index].disasterPrevention = Byte.parseByte(value);
                break;

            case 12:
                // The cell's value is ignored; the count is rebuilt later as generals are placed.
                GameData.cities[index].generalCount = 0;
                break;

            case 13:
                GameData.cities[index].troops = Short.parseShort(value);
                break;

            case 14:
                GameData.cities[index].reserveTroops = Short.parseShort(value);
                break;

            case 15:
                GameData.cities[index].treasures = Byte.parseByte(value);
                break;

            case 16:
                // Only an exact 1 sets the bit. For example, 1 in fields 16 and 18 and 0 in 17 and
                // 19 leaves facilities at 1 | 4 = 5.
                if (Byte.parseByte(value) == 1)
                {
                    GameData.cities[index].facilities |= 1;
                }

                break;

            case 17:
                if (Byte.parseByte(value) == 1)
                {
                    GameData.cities[index].facilities |= 2;
                }

                break;

            case 18:
                if (Byte.parseByte(value) == 1)
                {
                    GameData.cities[index].facilities |= 4;
                }

                break;

            case 19:
                if (Byte.parseByte(value) == 1)
                {
                    GameData.cities[index].facilities |= 8;
                }

                break;

            case 20:
                GameData.cities[index].shopTable = Byte.parseByte(value);
                break;

            case 21:
                GameData.cities[index].battleShopTable = Byte.parseByte(value);
                break;

            default:
                break;
        }
    }

    /**
     * Field 0 must come first in each record, since it creates the General that the later fields
     * fill.
     */
    public final void applyGeneralField(short index, byte field, String value)
    {
        switch (field)
        {
            case 0:
                GameData.generals[index] = new General();
                // The id is the record number, not the text of the cell.
                GameData.generals[index].id = index;

                break;

            case 1:
                GameData.generals[index].name = value;
                break;

            case 2:
                // Parsed as int and then narrowed, so values outside -128..127 wrap; for example
                // 130 becomes -126.
                GameData.generals[index].strength = (byte) Integer.parseInt(value);
                break;

            case 3:
                GameData.generals[index].intellect = (byte) Integer.parseInt(value);
                break;

            case 4:
                GameData.generals[index].rankPoints = (short) Integer.parseInt(value);
                break;

            case 5:
                GameData.generals[index].health = (byte) Integer.parseInt(value);
                // Each general starts at full health: maxHealth takes the same value as health.
                GameData.generals[index].maxHealth = GameData.generals[index].health;
                break;

            case 6:
                GameData.generals[index].command = (byte) Integer.parseInt(value);
                break;

            case 7:
                GameData.generals[index].troopType = (byte) Integer.parseInt(value);
                break;

            case 8:
                GameData.generals[index].weapon = (byte) Integer.parseInt(value);
                break;

            case 9:
                GameData.generals[index].loyalty = (byte) Integer.parseInt(value);
                break;

            case 10:
                // The file gives troops in hundreds: 35 becomes 3500. Because the result is
                // narrowed to short, file values above 327 wrap.
                GameData.generals[index].troops = (short) (Integer.parseInt(value) * 100);
                break;

            case 11:
                GameData.generals[index].armor = (byte) Integer.parseInt(value);
                break;

            case 12:
                GameData.generals[index].level = (byte) Integer.parseInt(value);
                break;

            case 13:
                GameData.generals[index].debutYear = (short) Integer.parseInt(value);
                break;

            case 14:
                GameData.generals[index].cityIndex = (byte) Integer.parseInt(value);
                break;

            case 15:
                // Only generals with debutYear 189 are placed. Field 15 must follow fields 13 and 14
                // because it uses the debutYear and city index.
                if (GameData.generals[index].debutYear == 189)
                {
                    // cityIndex must name a parsed city; 0 or an index past 36 fails here and ends
                    // the general parse.
                    City city = GameData.cities[GameData.generals[index].cityIndex];

                    if (value.trim().compareTo("0") == 0)
                    {
                        // A value of 0 adds the general to hiddenGenerals, and hiddenCount counts the
                        // hidden generals added so far.
                        city.hiddenGenerals = GameData.appendGeneral(city.hiddenGenerals, city.hiddenCount, GameData.generals[index]);
                        city.hiddenCount++;
                    }
                    else if (value.trim().compareTo("1") == 0)
                    {
                        // Each city's generals array has 10 slots, so an eleventh general placed
                        // with "1" ends the parse. Values other than "0" and "1" place the general
                        // nowhere.
                        city.generals[city.generalCount++] = GameData.generals[index];
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Field 0 must come first in each record, since it creates the Faction that the later fields
     * fill.
     */
    public final void applyFactionField(short index, byte field, String value)
    {
        switch (field)
        {
            case 0:
                GameData.factions[index] = new Faction();
                // Unlike the city and general setters, this one reads field 0's value as the
                // faction id.
                GameData.factions[index].factionId = Byte.parseByte(value);
                // 37 slots, enough for every city index.
                GameData.factions[index].cities = new City[37];

                break;

            case 1:
                GameData.factions[index].ownerId = Short.parseShort(value);
                break;

            case 2:
                GameData.factions[index].name = value;
                break;

            case 3:
                // The cell's value is ignored; the count starts at 0 and grows as city records
                // name this faction's owner.
                GameData.factions[index].cityCount = 0;
                break;

            default:

                break;
        }
    }

    public final void initEquipment()
    {
        this.initWeapons();
        this.initShopTables();
    }

    public final void initWeapons()
    {
        // Entries fall in blocks of eight that match the shop-table fields: 0-7 for swordIds, 8-15
        // for bladeIds, 16-23 for polearmIds and 24-31 for armorIds.
        GameData.weaponTypes = new UnitType[32];
        // Wherever the second argument is nonzero it is ten times the third, as in 250 and 25.
        // Entries 5, 6, 7, 14 and 31 have 0 as their second argument.
        GameData.weaponTypes[0] = new UnitType("短剑", 50, 5);
        GameData.weaponTypes[1] = new UnitType("飞剑", 70, 7);
        GameData.weaponTypes[2] = new UnitType("长剑", 120, 12);
        GameData.weaponTypes[3] = new UnitType("破斩剑", 180, 18);
        GameData.weaponTypes[4] = new UnitType("大剑", 250, 25);
        GameData.weaponTypes[5] = new UnitType("七星剑", 0, 50);
        GameData.weaponTypes[6] = new UnitType("青釭剑", 0, 50);
        GameData.weaponTypes[7] = new UnitType("倚天剑", 0, 50);
        GameData.weaponTypes[8] = new UnitType("雍刀", 60, 6);
        GameData.weaponTypes[9] = new UnitType("眉尖刀", 100, 10);
        GameData.weaponTypes[10] = new UnitType("三尖刀", 150, 15);
        GameData.weaponTypes[11] = new UnitType("钩镰刀", 200, 20);
        GameData.weaponTypes[12] = new UnitType("偃月刀", 240, 24);
        GameData.weaponTypes[13] = new UnitType("凤嘴刀", 260, 26);
        GameData.weaponTypes[14] = new UnitType("龙牙刀", 0, 45);
        GameData.weaponTypes[15] = new UnitType("关王刀", 500, 50);
        GameData.weaponTypes[16] = new UnitType("矛", 80, 8);
        GameData.weaponTypes[17] = new UnitType("双戟", 100, 10);
        GameData.weaponTypes[18] = new UnitType("单钩枪", 120, 12);
        GameData.weaponTypes[19] = new UnitType("战斧", 200, 20);
        GameData.weaponTypes[20] = new UnitType("双钩枪", 250, 25);
        GameData.weaponTypes[21] = new UnitType("方天化戟", 300, 30);
        GameData.weaponTypes[22] = new UnitType("狼牙枪", 500, 50);
        GameData.weaponTypes[23] = new UnitType("蛇矛", 500, 50);
        GameData.weaponTypes[24] = new UnitType("纶巾", 50, 5);
        GameData.weaponTypes[25] = new UnitType("笼手", 80, 8);
        GameData.weaponTypes[26] = new UnitType("兜", 100, 10);
        GameData.weaponTypes[27] = new UnitType("硬皮", 150, 15);
        GameData.weaponTypes[28] = new UnitType("鹤氅", 200, 20);
        GameData.weaponTypes[29] = new UnitType("甲胄", 250, 25);
        GameData.weaponTypes[30] = new UnitType("圣者之衣", 500, 50);
        GameData.weaponTypes[31] = new UnitType("龙鳞宝铠", 0, 60);
    }

    public final void initShopTables()
    {
        // Six stock lists, each holding four weaponTypes indices per block of eight.
        GameData.shopTables = new GameSave[6];

        for (byte i = 0; i < 6; i++)
        {
            GameData.shopTables[i] = new GameSave();
        }

        byte[][] goods;

        // Table 0 offers the first four entries of every block.
        goods = new byte[][] { { 0, 1, 2, 3 }, { 8, 9, 10, 11 }, { 16, 17, 18, 19 }, { 24, 25, 26, 27 } };
        GameData.shopTables[0].swordIds = goods[0];
        GameData.shopTables[0].bladeIds = goods[1];
        GameData.shopTables[0].polearmIds = goods[2];
        GameData.shopTables[0].armorIds = goods[3];

        goods = new byte[][] { { 1, 2, 3, 4 }, { 10, 11, 12, 13 }, { 18, 19, 20, 21 }, { 26, 27, 28, 29 } };
        GameData.shopTables[1].swordIds = goods[0];
        GameData.shopTables[1].bladeIds = goods[1];
        GameData.shopTables[1].polearmIds = goods[2];
        GameData.shopTables[1].armorIds = goods[3];

        // Differs from table 1 only in its last armor id, 30 instead of 29.
        goods = new byte[][] { { 1, 2, 3, 4 }, { 10, 11, 12, 13 }, { 18, 19, 20, 21 }, { 26, 27, 28, 30 } };
        GameData.shopTables[2].swordIds = goods[0];
        GameData.shopTables[2].bladeIds = goods[1];
        GameData.shopTables[2].polearmIds = goods[2];
        GameData.shopTables[2].armorIds = goods[3];

        goods = new byte[][] { { 0, 1, 2, 3 }, { 8, 9, 10, 11 }, { 16, 17, 18, 23 }, { 24, 25, 26, 27 } };
        GameData.shopTables[3].swordIds = goods[0];
        GameData.shopTables[3].bladeIds = goods[1];
        GameData.shopTables[3].polearmIds = goods[2];
        GameData.shopTables[3].armorIds = goods[3];

        goods = new byte[][] { { 0, 1, 2, 3 }, { 8, 9, 10, 15 }, { 17, 18, 19, 20 }, { 24, 25, 26, 27 } };
        GameData.shopTables[4].swordIds = goods[0];
        GameData.shopTables[4].bladeIds = goods[1];
        GameData.shopTables[4].polearmIds = goods[2];
        GameData.shopTables[4].armorIds = goods[3];

        goods = new byte[][] { { 0, 1, 2, 3 }, { 8, 9, 10, 11 }, { 16, 17, 18, 22 }, { 24, 25, 26, 27 } };
        GameData.shopTables[5].swordIds = goods[0];
        GameData.shopTables[5].bladeIds = goods[1];
        GameData.shopTables[5].polearmIds = goods[2];
        GameData.shopTables[5].armorIds = goods[3];
    }

    public final void initFactionGenerals()
    {
        // Each generalIds array holds exactly generalCount ids. The ids are plain numbers here,
        // because the generals array is not built until later in initGameData.
        GameData.factions[1].generalIds = new short[] { 161, 5, 6, 181, 200 };
        GameData.factions[1].generalCount = 5;

        GameData.factions[2].generalIds = new short[] { 211, 225, 215, 213, 217, 56, 58, 204, 210, 63, 57 };
        GameData.factions[2].generalCount = 11;

        GameData.factions[3].generalIds = new short[] { 37, 8, 34 };
        GameData.factions[3].generalCount = 3;

        GameData.factions[4].generalIds = new short[] { 191, 138, 201, 155, 208 };
        GameData.factions[4].generalCount = 5;

        GameData.factions[5].generalIds = new short[] { 26, 25, 18, 19, 28, 21 };
        GameData.factions[5].generalCount = 6;

        GameData.factions[6].generalIds = new short[] { 40 };
        GameData.factions[6].generalCount = 1;

        GameData.factions[7].generalIds = new short[] { 140, 2, 172, 190, 160 };
        GameData.factions[7].generalCount = 5;
    }

    public final void initAlliances()
    {
        // Seven empty slots, and the shared static counter is reset to 0.
        GameData.alliances = new UnitStats[7];
        UnitStats.count = 0;
    }

    public final void initNeighbours()
    {
        // Row i lists the cities adjacent to city i, and row 0 is an empty placeholder. Every link
        // appears in both cities' rows; for example, 1 lists 3 and 3 lists 1. An edit to one row
        // therefore needs the mirror edit and a matching neighbourCount change.
        final byte[][] neighbours = new byte[][] {
            new byte[0],
            new byte[]{ 3, 5 },
            new byte[]{ 4 },
            new byte[]{ 1 },
            new byte[]{ 2, 8, 15 },
            new byte[]{ 1, 9 },
            new byte[]{ 8, 9, 12 },
            new byte[]{ 11 },
            new byte[]{ 4, 6, 12 },
            new byte[]{ 5, 6, 10, 14 },
            new byte[]{ 9, 13 },
            new byte[]{ 7, 15, 16, 18 },
            new byte[]{ 6, 8, 14, 15 },
            new byte[]{ 10, 17, 19, 20 },
            new byte[]{ 9, 12, 15, 19, 23 },
            new byte[]{ 4, 11, 12, 14, 21, 18 },
            new byte[]{ 11 },
            new byte[]{ 13, 22 },
            new byte[]{ 11, 15, 21, 24 },
            new byte[]{ 13, 14, 20, 23, 25 },
            new byte[]{ 13, 19, 22 },
            new byte[]{ 15, 18, 23 },
            new byte[]{ 17, 20, 32, 28 },
            new byte[]{ 14, 19, 21, 31, 34 },
            new byte[]{ 18, 27 },
            new byte[]{ 19, 30, 32, 34 },
            new byte[]{ 27, 31 },
            new byte[]{ 24, 26 },
            new byte[]{ 22, 29 },
            new byte[]{ 28 },
            new byte[]{ 25, 32, 34 },
            new byte[]{ 23, 26, 34, 35 },
            new byte[]{ 22, 25, 30 },
            new byte[]{ 35, 36 },
            new byte[]{ 23, 25, 30, 31 },
            new byte[]{ 31, 33 },
            new byte[]{ 33 },
        };
        
        for (int i = 1; i < 37; i++)
        {
            // Each city keeps a reference to its row of the literal table.
            GameData.cities[i].neighbourIds = neighbours[i];
        }
        
        // Each count below equals the length of that city's row; for example, city 15 has six
        // neighbours.
        GameData.cities[1].neighbourCount = 2;
        GameData.cities[2].neighbourCount = 1;
        GameData.cities[3].neighbourCount = 1;
        GameData.cities[4].neighbourCount = 3;
        GameData.cities[5].neighbourCount = 2;
        GameData.cities[6].neighbourCount = 3;
        GameData.cities[7].neighbourCount = 1;
        GameData.cities[8].neighbourCount = 3;
        GameData.cities[9].neighbourCount = 4;
        GameData.cities[10].neighbourCount = 2;
        GameData.cities[11].neighbourCount = 4;
        GameData.cities[12].neighbourCount = 4;
        GameData.cities[13].neighbourCount = 4;
        GameData.cities[14].neighbourCount = 5;
        GameData.cities[15].neighbourCount = 6;
        GameData.cities[16].neighbourCount = 1;
        GameData.cities[17].neighbourCount = 2;
        GameData.cities[18].neighbourCount = 4;
        GameData.cities[19].neighbourCount = 5;
        GameData.cities[20].neighbourCount = 3;
        GameData.cities[21].neighbourCount = 3;
        GameData.cities[22].neighbourCount = 4;
        GameData.cities[23].neighbourCount = 5;
        GameData.cities[24].neighbourCount = 2;
        GameData.cities[25].neighbourCount = 4;
        GameData.cities[26].neighbourCount = 2;
        GameData.cities[27].neighbourCount = 2;
        GameData.cities[28].neighbourCount = 2;
        GameData.cities[29].neighbourCount = 1;
        GameData.cities[30].neighbourCount = 3;
        GameData.cities[31].neighbourCount = 4;
        GameData.cities[32].neighbourCount = 3;
        GameData.cities[33].neighbourCount = 2;
        GameData.cities[34].neighbourCount = 4;
        GameData.cities[35].neighbourCount = 2;
        GameData.cities[36].neighbourCount = 1;
    }

    public final void initGeneralArrivals()
    {
        // 26 entries, listed with a first argument that never decreases (192 to 210) and a second
        // argument that always increases (138 to 227).
        GameData.generalArrivals = new MapNode[26];

        GameData.generalArrivals[0] = new MapNode(192, 138, 69);
        GameData.generalArrivals[1] = new MapNode(193, 140, 1);
        GameData.generalArrivals[2] = new MapNode(194, 160, 1);
        GameData.generalArrivals[3] = new MapNode(195, 172, 1);
        GameData.generalArrivals[4] = new MapNode(196, 179, 57);
        GameData.generalArrivals[5] = new MapNode(197, 190, 1);
        GameData.generalArrivals[6] = new MapNode(197, 191, 69);
        GameData.generalArrivals[7] = new MapNode(198, 194, 5);
        GameData.generalArrivals[8] = new MapNode(199, 200, 4);
        GameData.generalArrivals[9] = new MapNode(199, 201, 69);
        GameData.generalArrivals[10] = new MapNode(200, 204, 61);
        GameData.generalArrivals[11] = new MapNode(201, 210, 61);
        GameData.generalArrivals[12] = new MapNode(202, 211, 61);
        GameData.generalArrivals[13] = new MapNode(203, 212, 6);
        GameData.generalArrivals[14] = new MapNode(203, 213, 61);
        GameData.generalArrivals[15] = new MapNode(203, 214, 63);
        GameData.generalArrivals[16] = new MapNode(204, 215, 69);
        GameData.generalArrivals[17] = new MapNode(204, 216, 5);
        GameData.generalArrivals[18] = new MapNode(205, 217, 61);
        GameData.generalArrivals[19] = new MapNode(205, 218, 5);
        GameData.generalArrivals[20] = new MapNode(208, 219, 112);
        GameData.generalArrivals[21] = new MapNode(208, 220, 63);
        GameData.generalArrivals[22] = new MapNode(209, 222, 112);
        GameData.generalArrivals[23] = new MapNode(210, 225, 211);
        GameData.generalArrivals[24] = new MapNode(210, 226, 161);
        GameData.generalArrivals[25] = new MapNode(210, 227, 164);
    }
}
