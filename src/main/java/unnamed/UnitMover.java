package unnamed;

import evsaria.Evsaria;

/**
 * Runs one battle turn for the defending city targetCity. Its own generals are kept in enemyUnits
 * and the arriving ones in units, and both lists are capped at 10 by the cell arrays built in
 * deployUnits.
 */
public final class UnitMover extends BattleThread {

    /**
     * The city's money and food are captured here as enemyMoney and enemyFood before the
     * battle can change them. handleResult later hands these captured amounts to a city or back to
     * this one.
     */
    public UnitMover(Evsaria parent, GameMain gameMain, short playerFaction, City fromCity, City targetCity, General[] units, byte unitCount, short carriedGold, short carriedFood) {
        // fromCity is accepted but not used
        evsaria = parent;
        gameState = gameMain;
        this.playerFaction = playerFaction;
        battleField = targetCity;
        enemyFaction = battleField.ownerId;
        this.playerUnits = units;
        enemyUnits = battleField.generals;
        this.playerUnitCount = unitCount;
        // The defender count comes from the city's generalCount. It must not exceed 10,
        // because enemyPositions and enemyStates hold only 10 entries.
        enemyUnitCount = battleField.generalCount;
        playerMoney = carriedGold;
        playerFood = carriedFood;
        enemyMoney = battleField.money;
        this.enemyFood = battleField.food;
        playerDefending = false;
    }
    
    @Override
    public final void deployUnits() {
        byte col, row, startCol, startRow;
        startCol = startRow = 0;
        
        // Index 0 of enemyPositions is the defending leader's cell, and slots 1 to enemyUnitCount-1 are
        // filled below.
        enemyPositions = new Cell[10];
        playerPositions = new Cell[10];
        enemyStates = new byte[10];
        playerStates = new byte[10];
        
        for (col = 0; col < TileGrid.cols; col++) {// find the starting cell (marked 2); every column is scanned, so the last match wins
            for (row = 0; row < TileGrid.rows; row++) {
                if ( TileGrid.grid[row][col] != 2 ) continue;
                startCol = col;
                startRow = row;
                // A start cell in the right half (column over 15) makes later placements step
                // leftward. One in the lower rows (row over 10) makes them step upward.
                if ( col > 15 ) {
                    columnSign = -1;
                }
                else {
                    enemyHorizontalSide = 0;
                }
                if ( row > 10 ) {
                    rowSign = -1;
                }
                else enemyVerticalSide = 0;
                // This break leaves only the row loop. The column loop keeps scanning, which is
                // why a later match overrides an earlier one.
                break;
            }
        }
        
        enemyPositions[0] = new Cell();
        enemyPositions[0].x = startCol;
        enemyPositions[0].y = startRow;
        enemyStates[0] = 0;
        // Bit 0x80 marks a cell taken by a defender. Bit 0x40 is used below for the arriving
        // units, and both are OR-ed in so the terrain bits stay intact.
        TileGrid.grid[startRow][startCol] |= 0x80;
        
        System.out.println ( "diff :" + GameData.mode );
        // Only difficulty 3 uses the fixed formation around the leader. Every other level scatters
        // the defenders at random.
        if ( GameData.mode == 3 ) {
            sortUnits();
            placeFormation ( columnSign , rowSign );
        }
        else {
            byte i, c, r; // c : column ; r : row ; i : unit iterator
            for (i = 1; i < enemyUnitCount; i++) {
                // pick a random cell next to the starting cell
                do {
                    // The column offset is 0 or 1 and the row offset is 0 to 4, both stepped
                    // toward the map interior by the signs.
                    c = (byte)((Math.abs( GameData.rules.random.nextInt()) % 2 * columnSign) + startCol);
                    r = (byte)((Math.abs( GameData.rules.random.nextInt()) % 5 * rowSign) + startRow);
                }
                while ( getOccupant ( TileGrid.grid[r][c] ) > 0 ); // retry until the cell is free

                enemyPositions[i] = new Cell();
                enemyPositions[i].x = c;
                enemyPositions[i].y = r;
                TileGrid.grid[r][c] |= 0x80;
                enemyStates[i] = 0;
            }
        }
        // Arriving units are placed 8 or 9 columns away from the start cell, toward the interior.
        // For example, startCol = 20 with columnSign -1 gives column 11 or 12, and with rowSign -1 row
        // 16 to 20 becomes startRow-0 to startRow-4.
        for (byte i = 0; i < playerUnitCount; i++) {
            byte c, r;

            // Like the defender loop, this retries until a free cell turns up. If
            // every candidate cell is occupied, it never ends.
            do {
                c = (byte)((Math.abs( GameData.rules.random.nextInt()) % 2 + 8) * (this.columnSign) + startCol);
                r = (byte)((Math.abs( GameData.rules.random.nextInt()) % 5 * (this.rowSign)) + startRow);
            }
            while ( getOccupant ( TileGrid.grid[r][c]) > 0 );

            playerPositions[i] = new Cell();
            playerPositions[i].x = c;
            playerPositions[i].y = r;
            
            TileGrid.grid[r][c] |= 0x40;
            playerStates[i] = 0;
        }
    }

    // bubble sort of the defending generals after the first, by initiative
    public final void sortUnits ( ) {
        for ( byte i = 1; i < enemyUnitCount; i++ ) {
            for ( byte k = 1; k < enemyUnitCount - 1; k++ ) {
                if ( enemyUnits[ k ].strength > enemyUnits[ k + 1 ].strength ) {
                    General general = enemyUnits [ k ];
                    enemyUnits [ k ] = enemyUnits[ k + 1 ] ;
                    enemyUnits [ k + 1 ] = general;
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
            for (byte i = 1; i < enemyUnitCount; i++) placeUnit ( i , 1 );
        }
        else if ( columnSign == 1 && rowSign ==  1 ) {
                for (byte i = 1; i < enemyUnitCount; i++) placeUnit ( i , 2 );
        }
        else if ( columnSign == -1 && rowSign ==  1 ) {
            for (byte i = 1; i < enemyUnitCount; i++) placeUnit ( i , 3 );
        }
        else if ( columnSign == -1 && rowSign == -1 ) {
            for ( byte i = 1 ; i < enemyUnitCount ; i++ ) placeUnit ( i , 4 );
        }
    }
    
    /**
     * Offsets are taken from enemyPositions[0], so deployUnits must set the leader's cell first. Only i
     * from 1 to 9 have slots, and any other i is ignored and leaves enemyPositions[i] null.
     */
    public final void placeUnit ( byte i, int variant ) {
        // places unit i in a fixed pattern around the first unit's cell; variant picks the mirrored layout
        if ( variant == 1) {
            switch( i) {
                case 1:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 2:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 3:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 4:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 5:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 6:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 7:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 8:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 2);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 9:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                default:
                    break;
            }
        }
        else if ( variant == 2) {
            switch ( i ) {
                case 1:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 2:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 3:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 4:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 5:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 6:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 7:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 8:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 2);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 9:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                default:
                    break;
            }
        }
        else if ( variant == 3 ) {
            switch ( i ) {
                case 1:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 2:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 3:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 4:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 5:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 6:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 7:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 8:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 2);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 9:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                default:
                    break;
            }
        }
        else if ( variant == 4 ) {
            switch ( i ) {
                case 1:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 2:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 3:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = enemyPositions[0].x;
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 4:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x + 1);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 5:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 6:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 1);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 7:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y - 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 8:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 2);
                    enemyPositions[i].y = enemyPositions[0].y;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                case 9:
                    enemyPositions[i] = new Cell();
                    enemyPositions[i].x = (byte)(enemyPositions[0].x - 2);
                    enemyPositions[i].y = (byte)(enemyPositions[0].y + 1);
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] |= 0x80;
                    enemyStates[i] = 0;
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public final void handleResult ( boolean playerLost ) {
		// If the player lost, the city stays with its owner and no units are moved. The turn
		// just advances or shows the result screen.
		System.gc();
        // Process battle results
        if (playerLost) {            
            canvas.retreatForced = true;
            
            if ( advanceRetreat() == true )
                return;
            // A pending action above 1 switches to display mode 8. If the target faction holds no
            // city, it escalates to action 3.
            if (gameState.battleEndType > 1) {
                
                canvas.messageId = 8;
                if (GameData.factions[findFactionIndex(playerFaction)].cityCount <= 0) {
                    gameState.battleEndType = 3;
                }
                canvas.repaint();
            } else {
                resumeBattle();
            }        
            return;
        }
        
        General[] capturedPlayers = new General[10];
        General[] capturedEnemies = new General[10];
        General[] remainingUnits = new General[10];
        byte keptPlayerCount = 0;
        byte capturedPlayerCount = 0;
        byte capturedEnemyCount = 0;
        
        // Arriving units are split by playerStates. State 0 or a state above 3 stays in the field,
        // and 2 marks a unit to be moved to a city. States 1 and 3 drop the unit from every list.
        for (byte j = 0; j < playerUnitCount; j++) {
            if ( playerStates[j] != 0 && playerStates[j] <= 3) {
                if ( playerStates[j] != 2) {
                    continue;
                }
                capturedPlayers[capturedPlayerCount++] = playerUnits[j];
            } else {
                remainingUnits[keptPlayerCount++] = playerUnits[j];
            }
        }
        
        // The arriving side is rebuilt from the survivors only, so unitCount shrinks before any
        // general is added back below.
        playerUnits = remainingUnits;
        playerUnitCount = keptPlayerCount;
        remainingUnits = new General[10];
        
        byte keptEnemyCount = 0;
        // A leader flagged 2 or 3, or no city for pickRetreatCity to offer, counts as a retreat. That
        // decides whether the bonuses go to another city or back to this one.
        if (enemyStates[0] == 2 || enemyStates[0] == 3 || controller.pickRetreatCity () < 0) {            
            suppliesLeftBehind = true;

            // A retreating leader with readiness exactly 100 queues action 1 for the losing
            // faction.
            if ( enemyUnits[0].loyalty == 100) {
                gameState.selectedFaction = GameData.factions[findFactionIndex(battleField.ownerId)];
                gameState.battleEndType = 1;
            }
        }
        
        // The defenders are split the same way as the arriving units. Those flagged 2 are later
        // taken over by the winner instead of being moved.
        for (byte n = 0; n < enemyUnitCount; n++) {
            if ( enemyStates[n] == 0 || enemyStates[n] > 3 ) {
                remainingUnits[keptEnemyCount++] = enemyUnits[n];
            } else if (enemyStates[n] != 2) {
                continue;
            } else {
                capturedEnemies[capturedEnemyCount++] = enemyUnits[n];
            }
        }
        
        enemyUnits = remainingUnits;
        enemyUnitCount = keptEnemyCount;
        
        byte enemyIndex = 0;
        // Each surviving defender goes to the city pickRetreatCity offers. Once it reports none,
        // every defender not yet moved joins capturedEnemies and is taken over by the winner.
        while (enemyIndex < enemyUnitCount) {
            byte cityIndex = controller.pickRetreatCity();
            if (cityIndex >= 0) {
                // Only the first defender, and only when not retreating, carries the captured
                // money and food to its new city. Both values are capped at 9999.
                if ( !suppliesLeftBehind && enemyIndex == 0) {
                    final City city = GameData.cities[cityIndex];
                    
                    city.money += enemyMoney;
                    city.food += enemyFood;

                    if (city.money > 9999) city.money = 9999;
                    if (city.food > 9999) city.food = 9999;
                }
                sendUnitToCity( enemyUnits[enemyIndex], cityIndex, playerLost );
                enemyIndex++;
                continue;
            }
            for (byte rest = enemyIndex; rest < enemyUnitCount; rest++) {
                capturedEnemies[capturedEnemyCount++] = enemyUnits[rest];
            }
            break;
        }
        
        byte attackerIndex = 0;
        // Arriving units flagged 2 move to a city while one is offered. Any left over rejoin the
        // field units.
        while (attackerIndex < capturedPlayerCount) {
            byte cityIndex;
            if ((cityIndex = controller.pickRetreatCity()) >= 0) {
                GameData.rules.randomizeLoyalty(capturedPlayers[attackerIndex]);
                sendUnitToCity( capturedPlayers[attackerIndex], cityIndex, playerLost );
                attackerIndex++;
                continue;
            }
            for (byte rest = attackerIndex; rest < capturedPlayerCount; rest++) {
                playerUnits[playerUnitCount++] = capturedPlayers[rest];
            }
            break;
        }
        
        byte winnerIndex = 0;
        while (winnerIndex < capturedEnemyCount) {
            // Taken-over generals fill the field list up to 10. Past that they are appended to the
            // city's hiddenGenerals.
            if ( playerUnitCount >= 10 ) {
                battleField.hiddenGenerals = GameData.appendGeneral(battleField.hiddenGenerals, battleField.hiddenCount, capturedEnemies[winnerIndex]);
                battleField.hiddenCount++;
            }
            else {
                GameData.rules.randomizeLoyalty(capturedEnemies[winnerIndex]);
                playerUnits[playerUnitCount++] = capturedEnemies[winnerIndex];
            }
            winnerIndex++;
        }

        setBattleUnits(playerStates, playerUnits, playerUnitCount);

        
        Faction winner = GameData.factions[findFactionIndex(playerFaction)];

        // remove city from faction, deactivate faction if no cities remaining        
        Faction loser = GameData.factions[findFactionIndex(battleField.ownerId)];
        // The count is lowered before the search, so only the first cityCount-1 entries are
        // checked. If the city is not among them, removed stays at the new count and no entries shift.
        loser.cityCount--;
        byte removed = loser.cityCount;
        
        for (byte index = 0; index < loser.cityCount; index++) {
            if (loser.cities[index].cityId == battleField.cityId) {
                removed = index;
                break;
            }
        }
        
        // Entries past the removed one slide down by one. For example, with cities A,B,C and B
        // removed, the new count is 2 and C moves to index 1.
        for (byte shiftIndex = removed; shiftIndex < loser.cityCount; shiftIndex++) {
            loser.cities[shiftIndex] = loser.cities[shiftIndex + 1];
        }
        
        // The target faction's city array must have room for one more entry, because nothing
        // checks its capacity here.
        winner.cities[winner.cityCount] = battleField;
        winner.cityCount++;

        battleField.ownerId = winner.ownerId;
        battleField.lordName = winner.name;
        // The city takes the governorId and name of the first field unit, so unitCount must be
        // at least 1 here.
        battleField.governorId = playerUnits[0].id;
        battleField.governorName = playerUnits[0].name;
        
        // deactivate faction
        if (loser.cityCount == 0) {
            // An eliminated faction overrides any action queued above with action 0.
            gameState.battleEndType = 0;
            loser.factionId = 0;
        }
        
        // restore the values passed in at construction
        battleField.food = playerFood;
        battleField.money = playerMoney;

        // On a retreat no defender carried the captured money and food away, so they return to
        // this city, capped at 9999 like the city transfer above.
        if ( suppliesLeftBehind == true ) {
            battleField.money += enemyMoney ;
            battleField.food += enemyFood ;
            if (battleField.money > 9999) battleField.money = 9999 ;
            if (battleField.food > 9999) battleField.food = 9999 ;
        }
        battleOver = true;
        resumeBattle();
    }

    @Override
    public final void cleanup ( ) {
        gameState.onBattleFinished();
    }
    
    @Override
    public final boolean handleAction ( byte unitIndex ) {        
        return false;
    }

    @Override
    public final void runEnemyTurn() {
        controller.playDefenderTurn();
    }
}
