package unnamed;

import evsaria.Evsaria;

public final class CombatTurn
  extends BattleThread
{
    public GameThread gameHost;

    /**
     * The player side is always the city being fought over: its owner, generals and stock are
     * copied into the battle: playerFood takes the city's food, playerMoney takes
     * its money.
     */
    public CombatTurn(Evsaria evsaria, GameThread gameHost, short enemyFaction, City origin, City battleField, General[] enemyUnits, byte enemyUnitCount, short gold, short food)
    {
        this.evsaria = evsaria;
        this.gameHost = gameHost;
        this.enemyFaction = enemyFaction;
        this.battleField = battleField;
        this.playerFaction = this.battleField.ownerId;
        this.enemyUnits = enemyUnits;
        this.playerUnits = this.battleField.generals;
        this.enemyUnitCount = enemyUnitCount;
        this.playerUnitCount = this.battleField.generalCount;
        this.enemyMoney = gold;
        this.enemyFood = food;
        this.playerMoney = this.battleField.money;
        this.playerFood = this.battleField.food;
        this.playerDefending = true;
        this.gameState = gameHost.controller;
    }

    public final void deployUnits()
    {
        this.playerPositions = new Cell[10];
        this.enemyPositions = new Cell[10];
        this.playerStates = new byte[10];
        this.enemyStates = new byte[10];
        byte startCol = 0;
        byte startRow = 0;
        byte col = 0;
        byte row;

        // find the player's base cell (value 2) and face the deployment away from the map edge
        while (col < 31)
        {
            row = 0;

            while (row < TileGrid.rows)
            {
                if (TileGrid.grid[row][col] == 2)
                {
                    startCol = col;
                    startRow = row;

                    // On the right half of the map units spread leftward (step -1). enemyHorizontalSide
                    // and enemyVerticalSide are cleared along with the step values.
                    if (col > 15)
                    {
                        this.columnSign = -1;
                        this.enemyHorizontalSide = 0;
                    }

                    if (row > 10)
                    {
                        this.rowSign = -1;
                        this.enemyVerticalSide = 0;
                    }

                    break;
                }

                ++row;
            }

            ++col;
        }

        this.playerPositions[0] = new Cell();
        this.playerPositions[0].x = startCol;
        this.playerPositions[0].y = startRow;
        this.playerStates[0] = 0;
        // Bit 64 tags a cell as held by a player unit and bit 128 as held by an enemy unit. The
        // low bits keep the terrain value.
        TileGrid.grid[startRow][startCol] |= 64;

        // Starts at 1 because unit 0 already sits on the base cell. playerUnitCount comes from the
        // city's generalCount and must not exceed the 10 slots allocated above.
        for (byte unit = 1; unit < this.playerUnitCount; ++unit)
        {
            do
            {
                // Sets up the player's side: every unit after the first lands within 0..1 columns
                // and 0..4 rows of the base cell, stepping in the direction picked by columnSign
                // and rowSign. Draws repeat until getOccupant reports 0 for the cell.
                col = (byte)(Math.abs(GameData.rules.random.nextInt()) % 2 * this.columnSign + startCol);
                row = (byte)(Math.abs(GameData.rules.random.nextInt()) % 5 * this.rowSign + startRow);
            }
            while (this.getOccupant(TileGrid.grid[row][col]) > 0);

            this.playerPositions[unit] = new Cell();
            this.playerPositions[unit].x = col;
            this.playerPositions[unit].y = row;
            TileGrid.grid[row][col] |= 64;
            this.playerStates[unit] = 0;
        }

        for (byte unit = 0; unit < this.enemyUnitCount; ++unit)
        {
            do
            {
                // Enemy units land 8..9 columns from the base cell on the same side, so both sides
                // start facing each other across the map. Example: startCol 3 with columnSign 1
                // gives column 11 or 12.
                col = (byte)((Math.abs(GameData.rules.random.nextInt()) % 2 + 8) * this.columnSign + startCol);
                row = (byte)(Math.abs(GameData.rules.random.nextInt()) % 5 * this.rowSign + startRow);
            }
            while (this.getOccupant(TileGrid.grid[row][col]) > 0);

            this.enemyPositions[unit] = new Cell();
            this.enemyPositions[unit].x = col;
            this.enemyPositions[unit].y = row;
            TileGrid.grid[row][col] |= 128;
            this.enemyStates[unit] = 0;
        }
    }

    /**
     * When cityLost is true the city is lost, so it moves from the loser's list to the winner's.
     * Otherwise survivors are sorted into kept and captured, the routed enemies are sent to
     * friendly cities, and the battle resumes.
     */
    public final void handleResult(boolean cityLost)
    {
        System.gc();

        if (cityLost)
        {
            this.canvas.retreatForced = true;

            if (this.advanceRetreat())
            {
                return;
            }

            Faction winner = GameData.factions[this.findFactionIndex(this.enemyFaction)];
            Faction loser = GameData.factions[this.findFactionIndex(this.playerFaction)];
            // The count is decremented first, so the loop below checks one entry fewer. removed
            // defaults to the new count, so when no entry matches nothing is shifted. The shift
            // reads index + 1, which is at most the old count minus one.
            --loser.cityCount;
            byte removed = loser.cityCount;

            for (byte index = 0; index < loser.cityCount; ++index)
            {
                if (loser.cities[index].cityId == this.battleField.cityId)
                {
                    removed = index;
                    break;
                }
            }

            // close the gap left by the lost city
            for (byte index = removed; index < loser.cityCount; ++index)
            {
                loser.cities[index] = loser.cities[index + 1];
            }

            // The winner's generals array must have room at index generalCount. No bounds check is
            // made here.
            winner.cities[winner.cityCount] = this.battleField;
            ++winner.cityCount;
            this.battleField.ownerId = winner.ownerId;
            this.battleField.lordName = winner.name;
            this.battleField.governorId = this.enemyUnits[0].id;
            this.battleField.governorName = this.enemyUnits[0].name;

            if (this.gameState.battleEndType > 1)
            {
                this.canvas.messageId = 8;

                // The loser has no entries left, so pendingAction 3 marks it as eliminated.
                if (loser.cityCount <= 0)
                {
                    this.gameState.battleEndType = 3;
                }

                this.canvas.repaint();
            }
            else
            {
                this.resumeBattle();
            }

            return;
        }

        General[] capturedPlayers = new General[10];
        General[] capturedEnemies = new General[10];
        General[] keptPlayers = new General[10];
        byte keptPlayerCount = 0;
        byte capturedPlayerCount = 0;
        byte capturedEnemyCount = 0;
        GameMain gameController = this.gameHost.controller;
        byte index;
        byte cityIndex;

        for (index = 0; index < this.playerUnitCount; ++index)
        {
            // State 0 or above 3 means the unit is still on the field. State 2 means captured.
            // States 1 and 3 are dropped from both lists.
            if (this.playerStates[index] == 0 || this.playerStates[index] > 3)
            {
                keptPlayers[keptPlayerCount++] = this.playerUnits[index];
            }
            else if (this.playerStates[index] == 2)
            {
                capturedPlayers[capturedPlayerCount++] = this.playerUnits[index];
            }
        }

        this.playerUnits = keptPlayers;
        this.playerUnitCount = keptPlayerCount;
        General[] keptEnemies = new General[10];
        byte keptEnemyCount = 0;

        // The enemy leader is down (state 2 or 3), or no city remains to fall back to. The
        // supplies carried are then credited to this city further below.
        if (this.enemyStates[0] == 2 || this.enemyStates[0] == 3 || this.controller.pickRetreatCity() < 0)
        {
            this.suppliesLeftBehind = true;

            if (this.enemyUnits[0].loyalty == 100)
            {
                gameController.selectedFaction = GameData.factions[this.findFactionIndex(this.battleField.ownerId)];
                gameController.battleEndType = 1;
            }
        }

        for (index = 0; index < this.enemyUnitCount; ++index)
        {
            if (this.enemyStates[index] == 0 || this.enemyStates[index] > 3)
            {
                keptEnemies[keptEnemyCount++] = this.enemyUnits[index];
            }
            else if (this.enemyStates[index] == 2)
            {
                capturedEnemies[capturedEnemyCount++] = this.enemyUnits[index];
            }
        }

        this.enemyUnits = keptEnemies;
        this.enemyUnitCount = keptEnemyCount;
        index = 0;

        while (index < this.enemyUnitCount)
        {
            if ((cityIndex = this.controller.pickRetreatCity()) >= 0)
            {
                // Only the first unit to retreat brings the money and food it carried. Both
                // amounts are capped at 9999.
                if (!this.suppliesLeftBehind && index == 0)
                {
                    City city = GameData.cities[cityIndex];
                    city.money += this.enemyMoney;
                    city.food += this.enemyFood;

                    if (city.money > 9999)
                    {
                        city.money = 9999;
                    }

                    if (city.food > 9999)
                    {
                        city.food = 9999;
                    }
                }

                this.sendUnitToCity(this.enemyUnits[index], cityIndex, cityLost);
                ++index;
                continue;
            }

            // no city left to retreat to: the rest are captured
            for (byte rest = index; rest < this.enemyUnitCount; ++rest)
            {
                capturedEnemies[capturedEnemyCount++] = this.enemyUnits[rest];
            }

            break;
        }

        index = 0;

        // Captured player units are freed into a friendly city. When no city remains, they rejoin
        // this city's roster.
        while (index < capturedPlayerCount)
        {
            if ((cityIndex = this.controller.pickRetreatCity()) >= 0)
            {
                GameData.rules.randomizeLoyalty(capturedPlayers[index]);
                this.sendUnitToCity(capturedPlayers[index], cityIndex, cityLost);
                ++index;
                continue;
            }

            byte rest = index;

            while (rest < capturedPlayerCount)
            {
                this.playerUnits[this.playerUnitCount++] = capturedPlayers[rest++];
            }

            break;
        }

        for (index = 0; index < capturedEnemyCount; ++index)
        {
            // Once the roster holds 10 units, any further captives are kept in the city's captive
            // list rather than joining the roster.
            if (this.playerUnitCount >= 10)
            {
                this.battleField.hiddenGenerals = GameData.appendGeneral(this.battleField.hiddenGenerals, this.battleField.hiddenCount, capturedEnemies[index]);
                ++this.battleField.hiddenCount;
            }
            else
            {
                GameData.rules.randomizeLoyalty(capturedEnemies[index]);
                this.playerUnits[this.playerUnitCount++] = capturedEnemies[index];
            }
        }

        this.setBattleUnits(this.playerStates, this.playerUnits, this.playerUnitCount);
        // The food left after the battle is written back, replacing the value copied in the
        // constructor.
        this.battleField.food = this.playerFood;

        if (this.suppliesLeftBehind)
        {
            this.battleField.money += this.enemyMoney;
            this.battleField.food += this.enemyFood;

            if (this.battleField.money > 9999)
            {
                this.battleField.money = 9999;
            }

            if (this.battleField.food > 9999)
            {
                this.battleField.food = 9999;
            }
        }

        this.battleOver = true;
        this.resumeBattle();
    }

    public final void cleanup()
    {
        this.gameHost.notifyWaiters();
    }

    public final void runEnemyTurn()
    {
        this.controller.playAttackerTurn();
    }

    public final boolean handleAction(byte index)
    {
        // An enemy unit standing on terrain value 2, the player's base cell, ends the battle with
        // message 21.
        if ((TileGrid.grid[this.enemyPositions[index].y][this.enemyPositions[index].x] & 15) == 2)
        {
            this.canvas.messageId = 21;
            return true;
        }

        return false;
    }
}
