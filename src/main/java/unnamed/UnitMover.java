package unnamed;

import evsaria.Evsaria;

/**
 * Runs one battle turn for the defending city tFaction. Its own generals are kept in enemyUnits
 * and the arriving ones in units, and both lists are capped at 10 by the cell arrays built in
 * setupView.
 */
public final class UnitMover extends BattleThread {

    /**
     * The city's grain and gold are captured here as attackBonus and defenseBonus before the
     * battle can change them. handleResult later hands these captured amounts to a city or back to
     * this one.
     */
    public UnitMover(Evsaria parent, GameController controller_r, short targetIndex, City fromCity, City tFaction, General[] units, byte unitCount, short hp, short morale) {
        // fromCity is accepted but not used
        game = parent;
        battleState = controller_r;
        this.targetIndex = targetIndex;
        officer = tFaction;
        officerClass = officer.ownerId;
        this.units = units;
        enemyUnits = officer.generals;
        this.unitCount = unitCount;
        // The defender count comes from the city's agricultureLevel. It must not exceed 10,
        // because moveCells and moveFlags hold only 10 entries.
        enemyCount = officer.agricultureLevel;
        startHp = hp;
        startMorale = morale;
        attackBonus = officer.grain;
        defenseBonus = officer.gold;
        done = false;
    }
    
    @Override
    public final void setupView() {
        byte col, row, col0, row0;
        col0 = row0 = 0;
        
        // Index 0 of moveCells is the defending leader's cell, and slots 1 to enemyCount-1 are
        // filled below.
        moveCells = new Cell[10];
        targetCells = new Cell[10];
        moveFlags = new byte[10];
        targetFlags = new byte[10];
        
        for (col = 0; col < 32; col++) {// find the starting cell (marked 2); every column is scanned, so the last match wins
            for (row = 0; row < 19; row++) {
                if ( MapController.grid[row][col] != 2 ) continue;
                col0 = col;
                row0 = row;
                // A start cell in the right half (column over 15) makes later placements step
                // leftward. One in the lower rows (row over 10) makes them step upward.
                if ( col > 15 ) {
                    columnSign = -1;
                }
                else {
                    columnBase = 0;
                }
                if ( row > 10 ) {
                    rowSign = -1;
                }
                else rowBase = 0;
                // This break leaves only the row loop. The column loop keeps scanning, which is
                // why a later match overrides an earlier one.
                break;
            }
        }
        
        moveCells[0] = new Cell();
        moveCells[0].column = col0;
        moveCells[0].row = row0;
        moveFlags[0] = 0;
        // Bit 0x80 marks a cell taken by a defender. Bit 0x40 is used below for the arriving
        // units, and both are OR-ed in so the terrain bits stay intact.
        MapController.grid[row0][col0] |= 0x80;
        
        System.out.println ( "diff :" + GameData.difficulty );
        // Only difficulty 3 uses the fixed formation around the leader. Every other level scatters
        // the defenders at random.
        if ( GameData.difficulty == 3 ) {
            sortUnits();
            placeFormation ( columnSign , rowSign );
        }
        else {
            byte i, c, r; // c : column ; r : row ; i : unit iterator
            for (i = 1; i < enemyCount; i++) {
                // pick a random cell next to the starting cell
                do {
                    // The column offset is 0 or 1 and the row offset is 0 to 4, both stepped
                    // toward the map interior by the signs. Two defenders can land on the same
                    // cell, since only the terrain class is checked.
                    c = (byte)((Math.abs( GameData.rng.random.nextInt()) % 2 * columnSign) + col0);
                    r = (byte)((Math.abs( GameData.rng.random.nextInt()) % 5 * rowSign) + row0);
                }
                while ( getTerrainClass ( MapController.grid[r][c] ) > 0 ); // retry until the terrain class is 0

                moveCells[i] = new Cell();
                moveCells[i].column = c;
                moveCells[i].row = r;
                MapController.grid[r][c] |= 0x80;
                moveFlags[i] = 0;
            }
        }
        // Arriving units are placed 8 or 9 columns away from the start cell, toward the interior.
        // For example, col0 = 20 with columnSign -1 gives column 11 or 12, and with rowSign -1 row
        // 16 to 20 becomes row0-0 to row0-4.
        for (byte i = 0; i < unitCount; i++) {
            byte c, r;

            // Like the defender loop, this retries until a cell of terrain class 0 turns up. If
            // every candidate cell has a higher class, it never ends.
            do {
                c = (byte)((Math.abs( GameData.rng.random.nextInt()) % 2 + 8) * (this.columnSign) + col0);
                r = (byte)((Math.abs( GameData.rng.random.nextInt()) % 5 * (this.rowSign)) + row0);
            }
            while ( getTerrainClass ( MapController.grid[r][c]) > 0 );

            targetCells[i] = new Cell();
            targetCells[i].column = c;
            targetCells[i].row = r;
            
            MapController.grid[r][c] |= 0x40;
            targetFlags[i] = 0;
        }
    }

    // bubble sort of the defending generals after the first, by initiative
    public final void sortUnits ( ) {
        for ( byte i = 1; i < enemyCount; i++ ) {
            for ( byte k = 1; k < enemyCount - 1; k++ ) {
                if ( enemyUnits[ k ].initiative > enemyUnits[ k + 1 ].initiative ) {
                    General temp = enemyUnits [ k ];
                    enemyUnits [ k ] = enemyUnits[ k + 1 ] ;
                    enemyUnits [ k + 1 ] = temp;
                }
            }
        }
    }
    
    /**
     * The four sign combinations pick the four mirrored formation variants. With any other pair of
     * signs, no defender past the leader is placed.
     */
    public final void placeFormation ( byte columnSign , byte rowSign ) {
        if (columnSign == 1 && rowSign == -1 ) {
            for (byte i = 1; i < enemyCount; i++) placeUnit ( i , 1 );
        }
        else if ( columnSign == 1 && rowSign ==  1 ) {
                for (byte i = 1; i < enemyCount; i++) placeUnit ( i , 2 );
        }
        else if ( columnSign == -1 && rowSign ==  1 ) {
            for (byte i = 1; i < enemyCount; i++) placeUnit ( i , 3 );
        }
        else if ( columnSign == -1 && rowSign == -1 ) {
            for ( byte i = 1 ; i < enemyCount ; i++ ) placeUnit ( i , 4 );
        }
    }
    
    /**
     * Offsets are taken from moveCells[0], so setupView must set the leader's cell first. Only i
     * from 1 to 9 have slots, and any other i is ignored and leaves moveCells[i] null.
     */
    public final void placeUnit ( byte i, int direction ) {
        // places unit i in a fixed pattern around the first unit's cell; direction picks the mirrored variant
        if ( direction == 1) {
            switch( i) {
                case 1:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 2:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 3:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 4:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 5:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 6:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 7:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 2);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 8:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 2);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 9:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 2);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                default:
                    break;
            }
        }
        else if ( direction == 2) {
            switch ( i ) {
                case 1:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 2:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 3:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 4:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 5:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 6:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 7:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 2);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 8:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 2);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 9:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 2);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                default:
                    break;
            }
        }
        else if ( direction == 3 ) {
            switch ( i ) {
                case 1:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 2:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 3:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 4:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 5:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 6:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 7:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 2);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 8:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 2);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 9:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 2);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                default:
                    break;
            }
        }
        else if ( direction == 4 ) {
            switch ( i ) {
                case 1:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 2:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 3:
                    moveCells[i] = new Cell();
                    moveCells[i].column = moveCells[0].column;
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 4:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column + 1);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 5:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 6:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 1);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 7:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 2);
                    moveCells[i].row = (byte)(moveCells[0].row - 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 8:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 2);
                    moveCells[i].row = moveCells[0].row;
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                case 9:
                    moveCells[i] = new Cell();
                    moveCells[i].column = (byte)(moveCells[0].column - 2);
                    moveCells[i].row = (byte)(moveCells[0].row + 1);
                    MapController.grid[moveCells[i].row][moveCells[i].column] |= 0x80;
                    moveFlags[i] = 0;
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public final void handleResult ( boolean leaderAlive ) {
		// If the leader survived, the city stays with its owner and no units are moved. The turn
		// just advances or shows the result screen.
		System.gc();
        // Process battle results
        if (leaderAlive) {            
            canvas.resultReady = true;
            
            if ( advanceAiTurn() == true )
                return;
            // A pending action above 1 switches to display mode 8. If the target faction holds no
            // city, it escalates to action 3.
            if (battleState.pendingAction > 1) {
                
                canvas.displayMode = 8;
                if (GameData.factions[findTypeIndex(targetIndex)].cityCount <= 0) {
                    battleState.pendingAction = 3;
                }
                canvas.repaint();
            } else {
                resumeBattle();
            }        
            return;
        }
        
        General[] attackingUnits = new General[10];
        General[] enemyAttackers = new General[10];
        General[] remainingUnits = new General[10];
        byte count2 = 0;
        byte l = 0;
        byte m = 0;
        
        // Arriving units are split by targetFlags. Flag 0 or a flag above 3 stays in the field,
        // and 2 marks a unit to be moved to a city. Flags 1 and 3 drop the unit from every list.
        for (byte j = 0; j < unitCount; j++) {
            if ( targetFlags[j] != 0 && targetFlags[j] <= 3) {
                if ( targetFlags[j] != 2) {
                    continue;
                }
                attackingUnits[l++] = units[j];
            } else {
                remainingUnits[count2++] = units[j];
            }
        }
        
        // The arriving side is rebuilt from the survivors only, so unitCount shrinks before any
        // general is added back below.
        units = remainingUnits;
        unitCount = count2;
        remainingUnits = new General[10];
        
        byte count = 0;
        // A leader flagged 2 or 3, or no city for checkThreats to offer, counts as a retreat. That
        // decides whether the bonuses go to another city or back to this one.
        if (moveFlags[0] == 2 || moveFlags[0] == 3 || controller.checkThreats () < 0) {            
            retreating = true;

            // A retreating leader with readiness exactly 100 queues action 1 for the losing
            // faction.
            if ( enemyUnits[0].readiness == 100) {
                battleState.selectedFaction = GameData.factions[findTypeIndex(officer.ownerId)];
                battleState.pendingAction = 1;
            }
        }
        
        // The defenders are split the same way as the arriving units. Those flagged 2 are later
        // taken over by the winner instead of being moved.
        for (byte n = 0; n < enemyCount; n++) {
            if ( moveFlags[n] == 0 || moveFlags[n] > 3 ) {
                remainingUnits[count++] = enemyUnits[n];
            } else if (moveFlags[n] != 2) {
                continue;
            } else {
                enemyAttackers[m++] = enemyUnits[n];
            }
        }
        
        enemyUnits = remainingUnits;
        enemyCount = count;
        
        byte enemyIndex = 0;
        // Each surviving defender goes to the city checkThreats offers. Once it reports none,
        // every defender not yet moved joins enemyAttackers and is taken over by the winner.
        while (enemyIndex < enemyCount) {
            byte cityIndex = controller.checkThreats();
            if (cityIndex >= 0) {
                // Only the first defender, and only when not retreating, carries the captured
                // grain and gold to its new city. Both values are capped at 9999.
                if ( !retreating && enemyIndex == 0) {
                    final City city = GameData.cities[cityIndex];
                    
                    city.grain += attackBonus;
                    city.gold += defenseBonus;

                    if (city.grain > 9999) city.grain = 9999;
                    if (city.gold > 9999) city.gold = 9999;
                }
                moveGeneral( enemyUnits[enemyIndex], cityIndex, leaderAlive );
                enemyIndex++;
                continue;
            }
            for (byte rest = enemyIndex; rest < enemyCount; rest++) {
                enemyAttackers[m++] = enemyUnits[rest];
            }
            break;
        }
        
        byte attackerIndex = 0;
        // Arriving units flagged 2 move to a city while one is offered. Any left over rejoin the
        // field units.
        while (attackerIndex < l) {
            byte cityIndex;
            if ((cityIndex = controller.checkThreats()) >= 0) {
                GameData.rng.recordGeneral(attackingUnits[attackerIndex]);
                moveGeneral( attackingUnits[attackerIndex], cityIndex, leaderAlive );
                attackerIndex++;
                continue;
            }
            for (byte rest = attackerIndex; rest < l; rest++) {
                units[unitCount++] = attackingUnits[rest];
            }
            break;
        }
        
        byte winnerIndex = 0;
        while (winnerIndex < m) {
            // Taken-over generals fill the field list up to 10. Past that they are appended to the
            // city's officers, and defenseLevel serves as that list's count.
            if ( unitCount >= 10 ) {
                officer.officers = GameData.addOfficer(officer.officers, officer.defenseLevel, enemyAttackers[winnerIndex]);
                officer.defenseLevel++;
            }
            else {
                GameData.rng.recordGeneral(enemyAttackers[winnerIndex]);
                units[unitCount++] = enemyAttackers[winnerIndex];
            }
            winnerIndex++;
        }

        setBattleUnits(targetFlags, units, unitCount);

        
        Faction faction1 = GameData.factions[findTypeIndex(targetIndex)];

        // remove city from faction, deactivate faction if no cities remaining        
        Faction faction = GameData.factions[findTypeIndex(officer.ownerId)];
        // The count is lowered before the search, so only the first cityCount-1 entries are
        // checked. If the city is not among them, col stays at the new count and no entries shift.
        faction.cityCount--;
        byte col = faction.cityCount;
        
        for (byte col0 = 0; col0 < faction.cityCount; col0++) {
            if (faction.cities[col0].cityId == officer.cityId) {
                col = col0;
                break;
            }
        }
        
        // Entries past the removed one slide down by one. For example, with cities A,B,C and B
        // removed, the new count is 2 and C moves to index 1.
        for (byte shiftIndex = col; shiftIndex < faction.cityCount; shiftIndex++) {
            faction.cities[shiftIndex] = faction.cities[shiftIndex + 1];
        }
        
        // The target faction's city array must have room for one more entry, because nothing
        // checks its capacity here.
        faction1.cities[faction1.cityCount] = officer;
        faction1.cityCount++;

        officer.ownerId = faction1.factionId;
        officer.lordName = faction1.leaderName;
        // The city takes the soldiers and governor of the first field unit, so unitCount must be
        // at least 1 here.
        officer.soldiers = units[0].soldiers;
        officer.governorName = units[0].governorName;
        
        // deactivate faction
        if (faction.cityCount == 0) {
            // An eliminated faction overrides any action queued above with action 0.
            battleState.pendingAction = 0;
            faction.alive = 0;
        }
        
        // restore the values passed in at construction
        officer.gold = startMorale;
        officer.grain = startHp;

        // On a retreat no defender carried the captured grain and gold away, so they return to
        // this city, capped at 9999 like the city transfer above.
        if ( retreating == true ) {
            officer.grain += attackBonus ;
            officer.gold += defenseBonus ;
            if (officer.grain > 9999) officer.grain = 9999 ;
            if (officer.gold > 9999) officer.gold = 9999 ;
        }
        moved = true;
        resumeBattle();
    }

    @Override
    public final void cleanup ( ) {
        battleState.finishTurn();
    }
    
    @Override
    public final boolean handleKey ( byte keyCode ) {        
        return false;
    }

    @Override
    public final void updateState() {
        controller.isNearbyThreat();
    }
}
