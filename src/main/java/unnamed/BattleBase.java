/*
 * Shared game rules behind a single Random field. The field must be filled by seedRandom before
 * any roll method runs. Roll methods turn a general's stats into costs, yields, search finds,
 * loyalty changes and escape chances. The bookkeeping methods change City, General and Faction
 * fields for leader changes, decay, riots and rank gains. Four-digit arrays back digit-by-digit
 * number entry. loadMap reads a comma-separated map resource into TileGrid.grid. Subclasses supply
 * target choice and succession.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

public abstract class BattleBase
{
    /**
     * Stays null until seedRandom is called, and every roll method draws from it.
     */
    public Random random;
    
    public final void seedRandom()
    {
        this.random = new Random();
    }
    
    /**
     * Used with % n to draw from 0..n-1; n must be positive.
     */
    public final int next()
    {
        return Math.abs(this.random.nextInt());
    }
    
    /**
     * Base 10, plus 8 above intellect 70 or 4 above 50, plus an even 0..8. Intellect 60 gives
     * 14..22.
     */
    public final int rollCost(final General leader)
    {
        int cost = 10;
        if (leader.intellect > 70)
        {
            cost += 8;
        }
        else if (leader.intellect > 50)
        {
            cost += 4;
        }
        return cost += 2 * (Math.abs(this.random.nextInt()) % 5);
    }
    
    /**
     * Leadership below 12 always yields 1. Otherwise the result is uniform between 70% of maxGain and
     * maxGain. Leadership 80 with amount 50 gives maxGain 40, so the result is 28..40.
     */
    public final int rollYield(final General leader, final int amount)
    {
        if (leader.intellect < 12)
        {
            return 1;
        }
        int maxGain = leader.intellect * amount / 100;
        final int minGain = maxGain * 7 / 10;
        return minGain + Math.abs(this.random.nextInt()) % (maxGain - minGain + 1);
    }
    
    /**
     * Base 10, plus 6 above intellect 70 or 3 above 50, plus 0..3. Intellect 80 gives 16..19.
     */
    public final int rollGrowth(final General leader)
    {
        int growth = 10;
        if (leader.intellect > 70)
        {
            growth += 6;
        }
        else if (leader.intellect > 50)
        {
            growth += 3;
        }
        return growth += Math.abs(this.random.nextInt()) % 4;
    }
    
    /**
     * Like rollYield, but the lower bound is half of maxGain. Leadership 80 with amount 50 gives
     * 20..40.
     */
    public final int rollHalfRange(final General leader, final int amount)
    {
        if (leader.intellect < 12)
        {
            return 1;
        }
        final int maxGain = leader.intellect * amount / 100;
        final int minGain = maxGain / 2;
        return minGain + Math.abs(this.random.nextInt()) % (maxGain - minGain + 1);
    }
    
    /**
     * Amount 200 is special and yields 11..18. Otherwise amount/8 rounds up with chance (amount%8)/8;
     * amount 20 gives 2, or 3 half the time. Results above 7 then lose 1 or 0.
     */
    public final int rollLoyaltyGain(final int amount)
    {
        int gain;
        if (amount == 200)
        {
            gain = 11 + Math.abs(this.random.nextInt()) % 8;
        }
        else
        {
            gain = amount / 8;
            if (Math.abs(this.random.nextInt()) % 8 < amount % 8)
            {
                ++gain;
            }
            if (gain > 7)
            {
                gain += Math.abs(this.random.nextInt()) % 2 - 1;
            }
        }
        return gain;
    }
    
    /**
     * Money cost is one per five rounded up, so amount 7 costs 2. population drops by the full
     * amount.
     */
    public final void applyGain(final short amount, final City city)
    {
        // Troops move from the population into reserveTroops.
        city.reserveTroops += amount;
        city.money -= (amount + 4) / 5;
        city.population -= amount;
    }
    
    /**
     * Leadership below 17 returns a flat 1000. Otherwise the result is in [maxGain/2, maxGain-1]
     * hundreds; leadership 80 with amount 50 gives 2000..3900. leadership*amount/100 must be at
     * least 1, or the modulus becomes zero.
     */
    public final int rollCapacity(final General leader, final int amount)
    {
        if (leader.intellect < 17)
        {
            return 1000;
        }
        final int maxGain = leader.intellect * amount / 100;
        final int minGain = maxGain / 2;
        return (minGain + Math.abs(this.random.nextInt()) % (maxGain - 1 - minGain + 1)) * 100;
    }
    
    /**
     * The result is packed as type + (value << 8), so callers read the low byte as the type; type
     * 3 with value 5 is 1283. A 0..119 roll above leadership means nothing found, returned as 0.
     */
    public final int rollSearchResult(final General leader, final byte officerCount)
    {
        int type = 0;
        int value = 0;
        final byte intellect = leader.intellect;
        final byte command = leader.command;
        // Intellect is a byte, so a roll of 120 or more is never reached. High-intellect leaders
        // can still fail on rolls above their intellect.
        final int roll = Math.abs(this.random.nextInt()) % 120;
        if (roll > intellect)
        {
            return 0;
        }
        // Rolls 60..79 with officerCount > 0 give type 3, value 0..officerCount-1. Other rolls to 79
        // give type 1 (even roll) or type 2 (odd roll).
        if (roll <= 79)
        {
            if (roll > 59 && officerCount != 0)
            {
                // officerCount is nonzero here, so the modulus is safe.
                value = Math.abs(this.random.nextInt()) % officerCount;
                type = 3;
            }
            else
            {
                // The value is 60% of a draw from [1.2, 1.7) times command; command 50 gives
                // 36..50. Command must be at least 2, or the modulus is zero.
                final int low = command * 12 / 10;
                final int high = command * 17 / 10;
                value = (low + Math.abs(this.random.nextInt()) % (high - low)) * 6 / 10;
                if (roll % 2 == 1)
                {
                    type = 2;
                }
                else
                {
                    type = 1;
                }
            }
        }
        else
        {
            // Type 4 value weights: 4 at 5%, 3 at 10%, 2 at 25% and 1 at 60%.
            final int amountRoll = Math.abs(this.random.nextInt()) % 100;
            if (amountRoll < 5)
            {
                value = 4;
            }
            else if (amountRoll < 15)
            {
                value = 3;
            }
            else if (amountRoll < 40)
            {
                value = 2;
            }
            else
            {
                value = 1;
            }
            type = 4;
        }
        return type + (value << 8);
    }
    
    /**
     * True when the defender's best stat, minus the attacker's command, is below a 0..39 roll. A
     * best stat of 70 against command 50 succeeds on rolls 21..39, a chance of 19/40.
     */
    public final boolean checkThreat(final General attacker, final General defender)
    {
        final byte attackerCommand = attacker.command;
        final byte higherStat = (defender.intellect > defender.strength) ? defender.intellect : defender.strength;
        final byte bestStat = (higherStat > defender.command) ? higherStat : defender.command;
        return bestStat - attackerCommand < Math.abs(this.random.nextInt()) % 40;
    }
    
    /**
     * Intellect 30..70 gives 6..12, and any other intellect gives 6..10.
     */
    public final int rollFloodControlCost(final General leader)
    {
        if (leader.intellect >= 30 && leader.intellect <= 70)
        {
            return Math.abs(this.random.nextInt()) % 7 + 6;
        }
        return Math.abs(this.random.nextInt()) % 5 + 6;
    }
    
    /**
     * Uniform in 35..51.
     */
    public final int rollHealthGain()
    {
        return 35 + Math.abs(this.random.nextInt()) % 17;
    }
    
    /**
     * The base is amount/160, raised by growth*2/625 of itself, then a rating bonus of 1/5 to 4/5
     * is added. With amount 16000, growth 50 and rating 85, the base is 100, then 116, and the
     * total is 116 + 69 = 185. Each step divides as an int, so the order of the divisions changes
     * the result.
     */
    public final int calcIncome(final int growth, final int rating, final int amount)
    {
        int base = 125 * amount / 20000;
        base = base + base * growth * 2 / 5 / 125;
        int total = base;
        if (rating > 90)
        {
            total += base * 4 / 5;
        }
        else if (rating > 80)
        {
            total += base * 3 / 5;
        }
        else if (rating > 70)
        {
            total += base * 2 / 5;
        }
        else if (rating > 50)
        {
            total += base / 5;
        }
        return total;
    }
    
    /**
     * Returns 0 on success, -1 on failure. attackerCommand 90 gives 81; against defenderIntellect 30 the
     * margin is 51, so success needs a roll below 51, a 51% chance.
     */
    public final int evaluateMatch(final General attacker, final General defender)
    {
        final byte attackerCommand = attacker.command;
        final byte defenderIntellect = defender.intellect;
        final int squared = attackerCommand * attackerCommand / 100;
        final int margin = squared - defenderIntellect;
        if (margin <= Math.abs(this.random.nextInt()) % 100)
        {
            return -1;
        }
        return 0;
    }
    
    /**
     * High defender loyalty raises the bar by 20 or 50. Past the 0..29 check, the diff is
     * positive, so the second modulus is safe. The result is 1 + (0..diff-1)/10; a diff of 50
     * gives 1..5.
     */
    public final int rollLoyaltyLoss(final General attacker, final General defender)
    {
        final byte attackerIntellect = attacker.intellect;
        int resistance = defender.intellect;
        final byte loyalty = defender.loyalty;
        if (loyalty > 96)
        {
            resistance += 50;
        }
        else if (loyalty > 89)
        {
            resistance += 20;
        }
        if (attackerIntellect - resistance <= Math.abs(this.random.nextInt()) % 30)
        {
            return 0;
        }
        final int roll = Math.abs(this.random.nextInt()) % (attackerIntellect - resistance);
        final int tens = roll / 10;
        return tens * 1 + 1;
    }
    
    /**
     * Only targets with loyalty 35 or less can be recruited. Leadership 19 or more always passes
     * the 0..19 roll.
     */
    public final boolean tryRecruit(final General recruiter, final General target)
    {
        if (target.loyalty > 35)
        {
            return false;
        }
        if (recruiter.intellect >= Math.abs(this.random.nextInt()) % 20)
        {
            // Success changes loyalty in place, so the caller sees the new value on the same
            // General.
            randomizeLoyalty(target);
            return true;
        }
        return false;
    }
    
    /**
     * Rerolls loyalty into a band on the opposite side of 50. Loyalty 80 becomes 20..34, loyalty 20
     * becomes 65..79, and loyalty 50 becomes 49..51. The draws come from GameData.battle, not from
     * this instance.
     */
    public final void randomizeLoyalty(final General who)
    {
        // One of the two band ends is replaced by a random offset while the other stays as the low
        // end. For loyalty 80, mirrored is 20, midpoint is 35 and becomes 0..14, so the sum is
        // 20..34.
        int mirrored = 100 - who.loyalty;
        int midpoint = (mirrored + 50) / 2;
        if (mirrored == midpoint)
        {
            midpoint = GameData.rules.next() % 3 - 1;
        }
        else if (who.loyalty > 50)
        {
            midpoint = GameData.rules.next() % (midpoint - mirrored);
        }
        else
        {
            mirrored = GameData.rules.next() % (mirrored - midpoint);
        }
        who.loyalty = (byte)(mirrored + midpoint);
    }
    
    /**
     * Every city of the side takes the leader's id and name as its owner.
     */
    public final void setLeader(final Faction side, final City city, final General leader)
    {
        General carried = city.generals[0];
        for (int i = 0; i < side.cityCount; ++i)
        {
            final City ownedCity = side.cities[i];
            ownedCity.ownerId = leader.id;
            ownedCity.lordName = leader.name;
        }
        // The generals before the leader's old slot shift right by one, overwriting that slot, and
        // the leader goes to slot 0. [A,B,L,C] becomes [L,A,B,C].
        for (int i = 0; i < city.generalCount; ++i)
        {
            if (carried.id == leader.id)
            {
                break;
            }
            final General displaced = city.generals[i + 1];
            city.generals[i + 1] = carried;
            carried = displaced;
        }
        city.generals[0] = leader;
        city.governorId = leader.id;
        city.governorName = leader.name;
        leader.loyalty = 100;
        side.ownerId = leader.id;
        side.name = leader.name;
    }
    
    /**
     * Returns the largest i in 1..15 with i*i at most value, so 50 gives 7, 225 or more gives 15,
     * and anything below 1 gives 0.
     */
    public final byte floorSqrt(final short value)
    {
        for (byte i = 15; i > 0; --i)
        {
            if (i * i <= value)
            {
                return i;
            }
        }
        return 0;
    }
    
    public final boolean tryEscape(final General runner, final General captor)
    {
        // Intellect 60 against 50 gives 30, whose floor root is 5, for a chance of 50. The roll
        // 0..99 must be at most 50, so 51 of 100 rolls succeed.
        final int value = runner.intellect + 20 - captor.intellect;
        if (value < 0)
        {
            return false;
        }
        final int chance = floorSqrt((byte)value) * 10;
        if (this.next() % 100 <= chance)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Finds the general whose id is governorId, which setLeader writes. If none matches, leaderIndex
     * stays 0 and the order is unchanged.
     */
    public final void moveLeaderFirst(final City city)
    {
        byte leaderIndex = 0;
        for (byte i = 0; i < city.generalCount; ++i)
        {
            if (city.generals[i].id != city.governorId)
            {
                continue;
            }
            leaderIndex = i;
            break;
        }
        final General leader = city.generals[leaderIndex];
        // The generals ahead of the leader keep their order, so [A,B,L,C] becomes [L,A,B,C].
        for (byte i = leaderIndex; i > 0; --i)
        {
            city.generals[i] = city.generals[i - 1];
        }
        city.generals[0] = leader;
    }
    
    /**
     * Digit positions run from 0 (ones) to 3 (thousands), as decodeDigits reads them, and the
     * index stops at both ends.
     */
    public final byte incrementDigitIndex(final byte i)
    {
        byte result = i;
        if (result < 3)
        {
            ++result;
        }
        return result;
    }
    
    public final byte decrementDigitIndex(final byte i)
    {
        byte result = i;
        if (result > 0)
        {
            --result;
        }
        return result;
    }
    
    /**
     * Each digit wraps on its own, 9 to 0, with no carry into the next position.
     */
    public final void incrementDigit(final byte[] digits, final byte index)
    {
        if (digits[index] < 9)
        {
            ++digits[index];
        }
        else
        {
            digits[index] = 0;
        }
    }
    
    /**
     * Wraps 0 to 9 with no borrow from the next position.
     */
    public final void decrementDigit(final byte[] digits, final byte index)
    {
        if (digits[index] > 0)
        {
            --digits[index];
        }
        else
        {
            digits[index] = 9;
        }
    }
    
    public final boolean isValueAbove(final int threshold, final byte[] buf)
    {
        // Strictly greater, so a value equal to threshold returns false.
        if (this.decodeDigits(buf) > threshold)
        {
            return true;
        }
        return false;
    }
    
    public final short decodeDigits(final byte[] buf)
    {
        // The array is read little-endian by digit: {4,3,2,1} gives 1234.
        return (short)(buf[3] * 1000 + buf[2] * 100 + buf[1] * 10 + buf[0]);
    }
    
    /**
     * 1234 gives {4,3,2,1}. Values of 10000 or more leave more than 9 in buf[3].
     */
    public final byte[] encodeDigits(final short value)
    {
        final byte[] buf = new byte[4];
        buf[3] = (byte)(value / 1000);
        buf[2] = (byte)(value / 100 % 10);
        buf[1] = (byte)(value / 10 % 10);
        buf[0] = (byte)(value % 10);
        return buf;
    }
    
    public final void loadMap(final byte mapId)
    {
        final String file = "/map/" + mapId + ".map";
        final String content = this.readResource(file);
        this.parseRecords(content);
    }
    
    /**
     * Reads available() bytes in one read call and decodes them with the platform default charset.
     * Any exception, including a missing resource, returns null.
     */
    public final String readResource(final String filename)
    {
        String content = null;
        try
        {
            final InputStream is = this.getClass().getResourceAsStream(filename);
            final byte[] b = new byte[is.available()];
            is.read(b);
            is.close();
            content = new String(b);
        }
        catch (final Exception e)
        {
            System.out.println("Load resource error");
        }
        return content;
    }
    
    /**
     * Commas and line breaks end a field. '\n' starts the next row at column 0, while ',' and '\r'
     * move to the next column. An empty field is not stored but still advances the column. The
     * last field is stored only if a separator follows it, so "1,2\r\n3" sets row 0 to 1,2 and
     * drops the 3. A null content throws here and only the message is printed.
     */
    public final void parseRecords(final String content)
    {
        try
        {
            byte n = 0;
            byte i = 0;
            int fieldStart = 0;
            int pos = 0;
            String record = null;
            while (pos < content.length())
            {
                if (content.charAt(pos) == ',' || content.charAt(pos) == '\n' || content.charAt(pos) == '\r')
                {
                    if (pos != fieldStart)
                    {
                        record = content.substring(fieldStart, pos);
                        this.setTableValue(i, n, record);
                    }
                    fieldStart = pos + 1;
                    if (content.charAt(pos) == '\n')
                    {
                        ++i;
                        n = 0;
                    }
                    else
                    {
                        ++n;
                    }
                }
                ++pos;
            }
        }
        catch (final Exception e)
        {
            System.out.println("splitResult error = " + e.toString());
        }
    }
    
    public final void setTableValue(final short row, final byte column, final String text)
    {
        // A non-numeric or out-of-byte-range field throws NumberFormatException, which ends
        // parseRecords and leaves the later fields unset.
        TileGrid.grid[row][column] = Byte.parseByte(text);
    }
    
    /**
     * Only entries 1..8 are searched, so a return of 0 also means that no faction has this
     * ownerId.
     */
    public final byte findIndexById(final short ownerId)
    {
        byte i = 1;
        while (i < 9)
        {
            if (GameData.factions[i].ownerId == ownerId)
            {
                return i;
            }
            else
            {
                ++i;
            }
        }
        return 0;
    }
    
    /**
     * The gain shrinks as strength rises: 64 becomes 68 and 85 becomes 87. Strength 90..99 gains
     * nothing, while below 50, or 100 and above, falls to the default and gains 6.
     */
    public final void gainLevelBonus(final General general)
    {
        switch (general.strength / 10)
        {
        case 5:
        {
            general.strength += 5;
            return;
        }
        case 6:
        {
            general.strength += 4;
            return;
        }
        case 7:
        {
            general.strength += 3;
            return;
        }
        case 8:
        {
            general.strength += 2;
            return;
        }
        case 9:
        {
            return;
        }
        default:
        {
            general.strength += 6;
            return;
        }
        }
    }
    
    public final void updateRank(final General general)
    {
        // A negative rankPoints is reset to 30000 and then lands in the top tier, rank 8.
        byte rank = 0;
        if (general.rankPoints < 0)
        {
            general.rankPoints = 30000;
            rank = 0;
        }
        if (general.rankPoints < 2000)
        {
            rank = 1;
        }
        else if (general.rankPoints < 4000)
        {
            rank = 2;
        }
        else if (general.rankPoints < 7000)
        {
            rank = 3;
        }
        else if (general.rankPoints < 10000)
        {
            rank = 4;
        }
        else if (general.rankPoints < 15000)
        {
            rank = 5;
        }
        else if (general.rankPoints < 20000)
        {
            rank = 6;
        }
        else if (general.rankPoints < 30000)
        {
            rank = 7;
        }
        else
        {
            general.rankPoints = 30000;
            rank = 8;
        }
        // Level only goes up. A jump of several ranks in one call still gives a single strength
        // bonus.
        if (general.level < rank)
        {
            general.level = rank;
            this.gainLevelBonus(general);
        }
    }
    
    /**
     * Removes up to half of value in proportion to ratio/divisor: 1000 with ratio 45 of 90 gives
     * 250, and ratio 0 gives 0.
     */
    public final int scaleByRatio(final int value, final byte ratio, final int divisor)
    {
        final int half = value / 2;
        return ratio * half / divisor;
    }
    
    /**
     * Each loss uses disasterPrevention before it drops; 45 takes money from 1000 to 750,
     * then falls to 40.
     */
    public final void decayStats(final City city)
    {
        if (city.disasterPrevention < 90)
        {
            city.money -= this.scaleByRatio(city.money, city.disasterPrevention, 90);
            city.food -= this.scaleByRatio(city.food, city.disasterPrevention, 90);
            city.rule -= this.scaleByRatio(city.rule, city.disasterPrevention, 90);
        }
        if (city.disasterPrevention < 99)
        {
            city.commerce -= this.scaleByRatio(city.commerce, city.disasterPrevention, 99);
            city.agriculture -= this.scaleByRatio(city.agriculture, city.disasterPrevention, 99);
        }
        if (city.disasterPrevention > 0)
        {
            // The drop is a tenth plus one, so 45 becomes 40, 5 becomes 4, and 0 stays 0.
            city.disasterPrevention -= city.disasterPrevention / 10 + 1;
        }
    }
    
    /**
     * city.troops is rebuilt as the sum of troops after decay. reserveTroops then loses a share of
     * that total, so the order of these steps matters.
     */
    public final void decaySoldiers(final City city)
    {
        if (city.disasterPrevention < 90)
        {
            city.troops = 0;
            for (byte i = 0; i < city.generalCount; ++i)
            {
                city.generals[i].troops -= this.scaleByRatio(city.generals[i].troops, city.disasterPrevention, 90);
                city.troops += city.generals[i].troops;
            }
            city.reserveTroops -= this.scaleByRatio(city.troops, city.disasterPrevention, 90);
            city.rule -= this.scaleByRatio(city.rule, city.disasterPrevention, 90);
        }
        if (city.disasterPrevention < 99)
        {
            // Population uses the 99 divisor, as commerce and agriculture do in decayStats.
            city.population -= this.scaleByRatio(city.population, city.disasterPrevention, 99);
        }
        if (city.disasterPrevention > 0)
        {
            city.disasterPrevention -= city.disasterPrevention / 10 + 1;
        }
    }
    
    /**
     * Subtracts a draw of 0..limit-1, so 90 with 2/3 gives limit 60 and a result of 31..90. A
     * limit of 0 leaves value unchanged.
     */
    public final short reduceWithRandom(final short value, final int numerator, final int denominator)
    {
        final int limit = value * numerator / denominator;
        if (limit > 0)
        {
            return (short)(value - this.next() % limit);
        }
        return value;
    }
    
    /**
     * Any value % 1 is 0, so the only effect is to clamp a negative rule to zero. The draw
     * still advances the generator.
     */
    public final void decayFatigue(final City city)
    {
        city.rule -= this.next() % 1;
        if (city.rule < 0)
        {
            city.rule = 0;
        }
    }
    
    /**
     * Lower rule means harsher cuts. troops is rebuilt as the sum of the reduced troops
     * in each tier.
     */
    public final void applyRiotDamage(final City city)
    {
        if (city.rule < 15)
        {
            city.population /= 3;
            city.agriculture /= 3;
            city.commerce /= 3;
            city.money /= 2;
            city.food /= 2;
            this.decayFatigue(city);
            city.reserveTroops = this.reduceWithRandom(city.reserveTroops, 2, 3);
            int total = 0;
            for (byte i = 0; i < city.generalCount; ++i)
            {
                city.generals[i].troops = this.reduceWithRandom(city.generals[i].troops, 2, 3);
                total += city.generals[i].troops;
            }
            city.troops = (short)total;
        }
        else if (city.rule < 30)
        {
            // Rule 15..29 is the middle tier: half of population, agriculture and commerce is
            // lost, and money and food are cut to 3/7.
            city.population /= 2;
            city.agriculture /= 2;
            city.commerce /= 2;
            city.money = (short)(city.money * 3 / 7);
            city.food = (short)(city.food * 3 / 7);
            this.decayFatigue(city);
            city.reserveTroops = this.reduceWithRandom(city.reserveTroops, 1, 2);
            int total = 0;
            for (byte i = 0; i < city.generalCount; ++i)
            {
                city.generals[i].troops = this.reduceWithRandom(city.generals[i].troops, 1, 2);
                total += city.generals[i].troops;
            }
            city.troops = (short)total;
        }
        else
        {
            // Rule 30 and above is the mildest tier: two thirds are kept, and money and food are
            // cut to 1/7.
            city.population = city.population * 2 / 3;
            city.agriculture = (short)(city.agriculture * 2 / 3);
            city.commerce = (short)(city.commerce * 2 / 3);
            city.money = (short)(city.money * 1 / 7);
            city.food = (short)(city.food * 1 / 7);
            this.decayFatigue(city);
            city.reserveTroops = this.reduceWithRandom(city.reserveTroops, 1, 5);
            int total = 0;
            for (byte i = 0; i < city.generalCount; ++i)
            {
                city.generals[i].troops = this.reduceWithRandom(city.generals[i].troops, 1, 5);
                total += city.generals[i].troops;
            }
            city.troops = (short)total;
        }
    }
    
    /**
     * The riot chance falls with rule: 20% at 0, 11% at 14, 10% at 15, 6% at 29, and 1
     * or 2% for 30..39. Then 0.2% or 0.1% for 40..49, and zero for 50 or more.
     */
    public final boolean rollRiot(final City city)
    {
        if (city.rule < 15)
        {
            final int threshold = city.rule * 10 / 15 + 80;
            if (this.next() % 100 >= threshold)
            {
                return true;
            }
        }
        else if (city.rule < 30)
        {
            final int threshold = (city.rule - 15) / 3 + 90;
            if (this.next() % 100 >= threshold)
            {
                return true;
            }
        }
        else if (city.rule < 40)
        {
            final int threshold = (city.rule - 30) / 5 + 98;
            if (this.next() % 100 >= threshold)
            {
                return true;
            }
        }
        else if (city.rule < 60)
        {
            // At 1000 scale: rule 40..44 gives threshold 998, which is 2 in 1000; rule 45..49
            // gives 999, which is 1 in 1000; from 50 the threshold is at least 1000 and never met.
            final int threshold = (city.rule - 40) / 5 + 998;
            if (this.next() % 1000 >= threshold)
            {
                return true;
            }
        }
        return false;
    }
    
    public final boolean rollEvent()
    {
        final int chance = 4;
        // Only months 3 through 10 can trigger it, with a 4 in 500 (0.8%) chance.
        if (GameData.month < 11 && GameData.month > 2)
        {
            final int roll = this.next() % 500;
            if (roll >= chance)
            {
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public final boolean rollRareEvent()
    {
        // A roll of 0 or 1 out of 1000, a 0.2% chance.
        return this.next() % 1000 <= 1;
    }
    
    public abstract byte chooseTarget(final short ownerId, final City[] cities, final byte count, final City city);
    
    public abstract void chooseSuccessor(final byte factionIndex);
}
