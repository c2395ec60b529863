package unnamed;

/**
 * Runtime combat participant carrying a grid Cell, combat values
 * and action flags for battles.
 */
public final class CombatUnit
{
    /** Current grid position on the tile map. */
    public Cell position;
    /** Mode used by computeStats (0, 1, or 2/3). */
    public byte unitType;
    /** Computed attack value. */
    public short attack;
    /** Computed defense value. */
    public short defense;
    /** Direction of the most recent move: 0=up, 1=down, 2=left, 3=right. */
    public byte lastDirection;
    public byte mobility;
    public byte range;
    public boolean hasActed;
    public boolean canMove;
    public short health;
    public byte order;
    
    public CombatUnit()
    {
        hasActed = false;
        canMove = true;
    }
    
    /** The two combatants set via setCombatants(). */
    public static General attacker;
    public static General defender;
    /** 13% of each general's defense value. */
    public static byte attackerBonus;
    public static byte defenderBonus;
    
    /**
     * Computes attack and defense from the attacker's or defender's attack value.
     * Mode 0 adds the weapon and armor bonuses, mode 1 uses the plain value,
     * modes 2 and 3 use 3/5 of it. Attack is at least 1; outside mode 0 defense equals attack.
     */
    public final void computeStats(boolean isAttacker)
    {
        General general;
        if(isAttacker)
            general = attacker;
        else
            general = defender;
        
        if(unitType == 0)
        {
            // Mode 0 example: attack 80 with a 25 percent bonus gives 80 + 20 = 100.
            attack = (short)(general.strength + (general.strength * GameData.weaponTypes[general.weapon].bonusPercent) / 100);
        }
        else if(unitType == 1)
        {
            attack = general.strength;
        }
        else if(unitType == 2 || unitType == 3)
        {
            // Modes 2 and 3: attack 80 gives 48. Other mode values leave attack at its previous
            // value.
            attack = (short)((general.strength * 3) / 5);
        }
        // Keeps attack at least 1; for example, attack 1 in mode 2 gives 0 and is raised to 1.
        if(attack == 0)
        {
            attack = 1;
        }
        if(unitType == 0)
            defense = (short)(general.strength + (general.strength * GameData.weaponTypes[general.armor].bonusPercent) / 100);
        else
            defense = attack;
        
    }
    
    /** Sets attacker and defender generals and pre-computes their 13% defense bonuses. */
    public static final void setCombatants(General attackerGeneral, General defenderGeneral)
    {
        attacker = attackerGeneral;
        // Defense 100 gives 13. The result fits a byte only while defense is at most 983.
        attackerBonus = (byte)((attacker.intellect * 13) / 100);
        defender = defenderGeneral;
        defenderBonus = (byte)((defender.intellect * 13) / 100);
    }
    
    /**
     * Moves this unit up (north) on the tile map, carrying the top two flag bits
     * of the old cell to the new one and clearing them (and other bits outside 0x32) on the old cell.
     */
    public final void moveUp(byte[][] grid)
    {
        // 192 keeps the top two bits. The old cell then keeps only bits 0x32, and the caller must
        // ensure the neighboring cell lies inside the grid.
        byte flags = (byte)((grid[position.y][position.x] & 192));
        grid[position.y][position.x] &= 50;
        position.y--;
        lastDirection = 0;
        grid[position.y][position.x] = (byte)(grid[position.y][position.x] | flags);
    }
    
    public final void moveDown(byte[][] grid)
    {
        byte flags = (byte)((grid[position.y][position.x] & 192));
        grid[position.y][position.x] &= 50;
        position.y++;
        lastDirection = 1;
        grid[position.y][position.x] = (byte)(grid[position.y][position.x] | flags);
    }
    
    public final void moveLeft(byte[][] grid)
    {
        byte flags = (byte)((grid[position.y][position.x] & 192));
        grid[position.y][position.x] &= 50;
        position.x--;
        lastDirection = 2;
        grid[position.y][position.x] = (byte)(grid[position.y][position.x] | flags);
    }
    
    public final void moveRight(byte[][] grid)
    {
        byte flags = (byte)((grid[position.y][position.x] & 192));
        grid[position.y][position.x] &= 50;
        position.x++;
        lastDirection = 3;
        grid[position.y][position.x] = (byte)(grid[position.y][position.x] | flags);
    }
}
