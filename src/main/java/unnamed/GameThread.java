package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import evsaria.Evsaria;

/* GameThread — the game core that runs in its own thread.
 *
 * Runs the faction turn cycles and the end-of-cycle events, and
 * waits on itself while the UI is shown; the UI calls
 * notifyWaiters() to continue. */

public final class GameThread extends Thread {
    public Evsaria midlet;
    public GameMain controller; // main game controller
    public Faction faction; // player's faction
    public Faction currentFaction; // active faction for the current turn
    public AiController2 aiController; // AI controller for the non-player side
    public byte[] yetToAct; // 8 faction bits for current weighted draw
    public byte startIndex = 0; // first draw of the cycle to run
    public byte slotIndex; // save/load slot selector
    public boolean resumeRequested; // true when a saved game should be loaded
    public boolean exitRequested; // true when the game loop should stop without quitting the MIDlet
    public boolean cancelled; // true to abort the current turn cycle

    public GameThread(Evsaria midlet, Faction mainFaction){
        this.midlet = midlet;
        faction = mainFaction;
        resumeRequested = false;
        exitRequested = false;
        cancelled = false;
    }

    public final void createControllers() {
        /* The game mode selects the chooser and the AI controller. */
        if (GameData.mode == 1) {
            GameData.rules = new TargetPicker();
            aiController = new ComputerPlayer(this, this.controller);
        } else if (GameData.mode == 2) {
            GameData.rules = new BattlePlanner();
            aiController = new BattleAi2(this, this.controller);
        } else if (GameData.mode == 3) {
            GameData.rules = new Chooser();
            aiController = new BattleAi(this, this.controller);
        }
        GameData.rules.seedRandom();
    }

    /** Initialize a new game. */
    public final void startNewGame() {
        controller = new GameMain();
        createControllers();

        ImageBank.loadCommonImages();
        currentFaction = GameData.factions[1];
        controller.showCityView(midlet, faction, this);


        yetToAct = new byte[8];
        for (int i = 0; i < 8; i++) {
            yetToAct[i] = 1;
        }
    }

    /** Initialize a game from the record store of the selected slot. */
    public final void startLoadedGame() {
        faction = GameData.factions[1];
        controller = new GameMain();
        ImageBank.loadCommonImages();
        controller.init(midlet, this);
        yetToAct = new byte[8];
        loadGame();
    }

    /** Randomly pick a faction that has not acted yet in this cycle. */
    public final void pickNextFaction() {
        int roll = GameData.rules.random.nextInt();
        roll = Math.abs(roll);
        roll = roll % 8;
        roll++;

        int idx = 0;
        while (roll > 0) {
            roll -= yetToAct[idx];
            if (roll == 0) {
                break;
            }
            idx++;
            if (idx == 8)
                idx = 0;
        }
        // Clearing the bit keeps this faction from being drawn again before runPhase resets all
        // eight bits.
        yetToAct[idx] = 0;
        // Faction ids run from 1, so array slot idx maps to factions[idx + 1].
        currentFaction = GameData.factions[idx + 1];
    }

    /** Wake the game thread waiting for the UI. */
    public final synchronized void notifyWaiters() {
        notifyAll();
    }

    /** Play one cycle in which each faction acts once. Returns early when
     *  a load, exit or cancel request ends the cycle. */
    public final synchronized void runTurn() {
        for (byte i = startIndex; i < 8; i++) {
            System.gc();

            // On resume, the saved player turn is replayed without a draw, because its bit is
            // already 0 in the loaded yetToAct array.
            if (!resumeRequested) {
                pickNextFaction();
                // level is 0 for factions that own no cities (set in loadGame), so those factions
                // spend their draw but do not act.
                if (currentFaction.factionId <= 0)
                    continue; // Faction without cities — skip
            } else {
                currentFaction = faction;
            }

            // Factions are matched by level, not by reference. level equals the faction id
            // whenever the faction owns cities.
            if (currentFaction.factionId == faction.factionId) {
                // Player's turn.
                if (!resumeRequested) {
                    controller.startTurn();
                } else {
                    // The flag is cleared before waiting, so that a later resumeRequested can only
                    // come from a new load issued during this player turn.
                    resumeRequested = false;
                    controller.showCurrentCity();
                }

                try {
                    // Blocks until the UI calls notifyWaiters(). The monitor is held through the
                    // synchronized method.
                    wait();
                } catch (Exception e) {
                }

                // The player's UI may have requested a load, an exit or a cancel. The cycle ends
                // without resetting startIndex.
                if (resumeRequested || exitRequested || cancelled) {
                    return;
                }
            } else {
                // Non-player turn.
                controller.repaintCityView();
                aiController.playTurns(currentFaction);

                if (cancelled)
                    return;

                try {
                    // Pause so the AI's moves stay visible between non-player turns.
                    Thread.sleep(2000);
                } catch (Exception e) {}
            }
        }
        // Reached only after a full cycle, so the next cycle starts from its first draw.
        startIndex = 0;
    }

    /** True when the player's faction owns no cities. */
    public final boolean isDefeated() {
        if (faction.cityCount == 0) {
            return true;
        }
        return false;
    }

    /** True when the player owns every city on the map. */
    public final boolean ownsAllCities() {
        // City ids are 1..36. Slot 0 is never checked.
        for (byte i = 1; i < 37; i++) {
            if (GameData.cities[i].ownerId != faction.ownerId) {
                return false;
            }
        }
        return true;
    }

    /** End-of-cycle processing: checks whether the game is over, runs
     *  the phase events, heals generals, counts down alliances and
     *  resets the faction draw. Returns false when the game has ended. */
    public final boolean runPhase() {
        // Sized for all 36 cities, the most that any one event can hit.
        City[] affected = new City[37];
        byte count = 0;

        if (ownsAllCities()) {
            ResultCanvas2 resultCanvas = new ResultCanvas2(this, (byte) 0);
            Display.getDisplay(midlet).setCurrent(resultCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            return false;
        }
        if (isDefeated()) {
            ResultCanvas2 resultCanvas = new ResultCanvas2(this, (byte) 1);
            Display.getDisplay(midlet).setCurrent(resultCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            return false;
        }
        // Incremented before the events, so the checks for phase 4 and phase 10 below see the new
        // value.
        GameData.month++;
        /* Cities hit by the first event. */
        for (short c = 1; c < 37; c++) {
            if (GameData.rules.rollEvent()) {
                affected[count++] = GameData.cities[c];
            }
        }
        // When no city passes rollEvent, the rollRareEvent draw fills affected instead, and those cities
        // are handled by the fallback block below.
        if (count < 1) {
            for (short c = 1; c < 37; c++) {
                if (GameData.rules.rollRareEvent()) {
                    affected[count++] = GameData.cities[c];
                }
            }
        } else {
            for (short k = 0; k < count; k++) {
                GameData.rules.decayStats(affected[k]);
            }
            EventCanvas eventCanvas = new EventCanvas(
                    (byte) (GameData.rules.next() % 3 + 6), this, affected, count);
            Display.getDisplay(midlet).setCurrent(eventCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            // Resetting count here skips the second event when the first one already ran.
            count = 0;
            Display.getDisplay(midlet).setCurrent(controller.cityView);
            controller.cityView.repaint();
        }
        /* Fallback event when the first event hit no city. */
        if (count > 0) {
            for (short k = 0; k < count; k++) {
                GameData.rules.decaySoldiers(affected[k]);
            }
            EventCanvas eventCanvas = new EventCanvas((byte) 9, this, affected, count);
            Display.getDisplay(midlet).setCurrent(eventCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            // Resetting count keeps the cities of the second event out of the owned-city event,
            // which reuses affected from index 0.
            count = 0;
            Display.getDisplay(midlet).setCurrent(controller.cityView);
            controller.cityView.repaint();
        }
        /* Event on owned cities. */
        for (short c = 1; c < 37; c++) {
            // Only cities with an owner (ownerId > 0) are candidates.
            if (GameData.cities[c].ownerId > 0
                    && GameData.rules.rollRiot(GameData.cities[c])) {
                affected[count++] = GameData.cities[c];
            }
        }
        if (count > 0) {
            for (short k = 0; k < count; k++) {
                GameData.rules.applyRiotDamage(affected[k]);
            }
            EventCanvas eventCanvas = new EventCanvas((byte) 13, this, affected, count);
            Display.getDisplay(midlet).setCurrent(eventCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            Display.getDisplay(midlet).setCurrent(controller.cityView);
            controller.cityView.repaint();
        }
        /* Events at phases 4 and 10. */
        if (GameData.month == 4) {
            for (short c = 1; c < 37; c++) {
                GameData.cities[c].produceMoney();
            }
            EventCanvas eventCanvas = new EventCanvas((byte) 10, this, (City) null, null);
            Display.getDisplay(midlet).setCurrent(eventCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            Display.getDisplay(midlet).setCurrent(controller.cityView);
            controller.cityView.repaint();
        } else if (GameData.month == 10) {
            for (short c = 1; c < 37; c++) {
                GameData.cities[c].produceFood();
            }
            EventCanvas eventCanvas = new EventCanvas((byte) 11, this, (City) null, null);
            Display.getDisplay(midlet).setCurrent(eventCanvas);
            try {
                wait();
            } catch (Exception e) {
            }
            Display.getDisplay(midlet).setCurrent(controller.cityView);
            controller.cityView.repaint();
        }
        /* General recovery: a tenth of the maximum per cycle. */
        for (short g = 1; g < 232; g++) {
            if (GameData.generals[g].health < GameData.generals[g].maxHealth) {
                GameData.generals[g].health += GameData.generals[g].maxHealth / 10;
                if (GameData.generals[g].health > GameData.generals[g].maxHealth) {
                    GameData.generals[g].health = GameData.generals[g].maxHealth;
                }
            }
        }
        /* Count down alliances and remove expired ones. */
        for (short t = 0; t < UnitStats.count; t++) {
            // turnsLeft is the number of cycles an alliance has left. It ends when turnsLeft
            // reaches 0 or less.
            GameData.alliances[t].turnsLeft--;
            if (GameData.alliances[t].turnsLeft <= 0) {
                // The faction whose id equals the alliance's factionId is shown once. The thread waits
                // for the UI before the alliance is removed.
                for (byte f = 1; f <= 7; f++) {
                    if (GameData.factions[f].factionId != GameData.alliances[t].factionId) {
                        continue;
                    }
                    try {
                        controller.cityView.showAllianceCancelled(GameData.factions[f]);
                        controller.cityView.repaint();
                        wait();
                    } catch (Exception e) {
                    }
                    controller.cityView.repaint();
                    break;
                }
                // Move the last alliance into the freed slot and check it next.
                GameData.alliances[t] = GameData.alliances[UnitStats.count - 1];
                GameData.alliances[UnitStats.count - 1] = null;
                UnitStats.count--;
                t--;
            }
        }
        /* Reset faction draw bits (ids 1..8 = array slots 0..7). */
        for (short f = 1; f < 9; f++) {
            yetToAct[f - 1] = 1;
        }
        return true;
    }

    /** Run cycles until phase 13, a load or exit request, or the end of the game. */
    public final boolean runTurns() {
        // Phases 1..12 make up one turn. runPhase raises the phase, and startNewYear resets it
        // to 1.
        while (GameData.month < 13) {
            runTurn();
            // Load and exit requests both return true, so playLoop can inspect the flags. false
            // means the game ended in victory or defeat.
            if (resumeRequested) {
                return true;
            } else if (exitRequested) {
                return true;
            } else if (!runPhase()) {
                return false;
            }
        }
        return true;
    }

    /** Start the next turn: reset the phase and add the generals
     *  scheduled for this year to the city of their target general. */
    public final void startNewYear() {
        General newGen = null;
        General master = null;
        City target = null;
        // Must run before prepareTurn so the new turn starts at phase 1.
        GameData.month = 1;
        GameData.year++;
        GameData.prepareTurn(GameData.year);
        // The 26 order entries are scanned. Only those scheduled for the new year take effect.
        for (byte i = 0; i < 26; i++) {
            if (GameData.generalArrivals[i].year != GameData.year) {
                continue;
            }
            newGen = GameData.generals[GameData.generalArrivals[i].generalId];
            master = null;
            target = null;
            for (byte c = 1; c < 37; c++) {
                for (byte g = 0; g < GameData.cities[c].generalCount; g++) {
                    if (GameData.cities[c].generals[g].id == GameData.generalArrivals[i].targetGeneralId) {
                        master = GameData.generals[GameData.generalArrivals[i].targetGeneralId];
                        target = GameData.cities[c];
                        break;
                    }
                }
                if (target != null)
                    break;
            }
            // If the target general is in no city's generals list, the order is dropped.
            if (target == null)
                continue;
            // The generals array holds at most 10 entries. A full city takes the new general
            // through GameData.recruit into its hiddenGenerals instead.
            if (target.generalCount < 10) {
                target.generals[target.generalCount++] = newGen;
                // The arrival screen appears only for cities the player owns.
                if (target.ownerId == faction.ownerId) {
                    EventCanvas eventCanvas = new EventCanvas(
                            (byte) 12, this, newGen, master);
                    Display.getDisplay(midlet).setCurrent(eventCanvas);
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                    Display.getDisplay(midlet).setCurrent(controller.cityView);
                    controller.cityView.repaint();
                }
            } else {
                target.hiddenGenerals = GameData.appendGeneral(target.hiddenGenerals, target.hiddenCount, newGen); target.hiddenCount++;
            }
        }
    }

    /** Turn loop for one session: run cycles, then check the
     *  load/exit flags and start the next turn. */
    public final void playLoop() {
        while (runTurns()) {
            if (resumeRequested) {
                return;
            } else if (exitRequested) {
                return;
            } else {
                startNewYear();
            }
        }
    }

    /** Read one city entry from a byte array.
     *  Returns the byte size of the entry (28 bytes). */
    public final short readCity(City target, byte[] src, int idx) {
        target.ownerId = (short) ((src[idx + 1] << 8) | (src[idx + 0] & 0xFF));
        target.governorId = (short) ((src[idx + 3] << 8) | (src[idx + 2] & 0xFF));
        // Names are looked up only for owned cities. Owner and governor ids above 228 are renamed
        // again after the general records load.
        if (target.ownerId > 0) {
            target.lordName = GameData.generals[target.ownerId].name;
            target.governorName = GameData.generals[target.governorId].name;
        } else {
            target.lordName = null;
            target.governorName = null;
        }
        target.rule = src[idx + 4];
        target.money = (short) ((src[idx + 6] << 8) | (src[idx + 5] & 0xFF));
        target.food = (short) ((src[idx + 8] << 8) | (src[idx + 7] & 0xFF));
        target.agriculture = (short) ((src[idx + 10] << 8) | (src[idx + 9] & 0xFF));
        target.commerce = (short) ((src[idx + 12] << 8) | (src[idx + 11] & 0xFF));
        // This is a 4-byte little-endian int. Each lower byte is masked so that sign extension
        // cannot spill into the higher bytes.
        target.population = (src[idx + 16] << 24) | ((src[idx + 15] << 16) & 0xFF0000)
                | ((src[idx + 14] << 8) & 0xFF00) | (src[idx + 13] & 0xFF);
        target.disasterPrevention = src[idx + 17];
        target.generalCount = src[idx + 18];
        target.hiddenCount = src[idx + 19];
        target.wandererCount = src[idx + 20];
        target.troops = (short) ((src[idx + 22] << 8) | (src[idx + 21] & 0xFF));
        target.reserveTroops = (short) ((src[idx + 24] << 8) | (src[idx + 23] & 0xFF));
        target.treasures = src[idx + 25];
        target.facilities = src[idx + 26];
        target.shopTable = src[idx + 27];
        return 28;
    }

    /** Read 2 bytes (little-endian)
     *  and returns the GameData.generals[id] reference.
     *  Used for city generals/hiddenGenerals/wanderers. */
    public final General readGeneralRef(byte[] src, int idx) {
        // The cast to short sign-extends, so ids of 0x8000 and above become negative.
        int id = (short) ((src[idx + 1] << 8) | (src[idx + 0] & 0xFF));
        return GameData.generals[id];
    }

    /** Copy 11 bytes of state into the existing GameData.generals[id]
     *  entry and return the offset after them. */
    public final int readGeneral(byte[] src, int idx, short id) {
        General g = GameData.generals[id];
        g.troopType = src[idx];
        g.level = src[idx + 1];
        g.troops = (short) ((src[idx + 3] << 8) | (src[idx + 2] & 0xFF));
        g.health = src[idx + 4];
        g.intellect = src[idx + 5];
        g.loyalty = src[idx + 6];
        g.rankPoints = (short) ((src[idx + 8] << 8) | (src[idx + 7] & 0xFF));
        g.weapon = src[idx + 9];
        g.armor = src[idx + 10];
        // Each general entry is a fixed 11 bytes, which is why records 3 and 4 hold exactly 80
        // entries.
        return idx + 11;
    }

    /** Populate a Faction from 2 bytes (faction general id).
     *  Leader name is set from GameData.generals; cityCount is
     *  reset to 0 (filled later by scanning city.ownerId). */
    public final void readFaction(Faction target, byte[] src, int idx) {
        target.ownerId = (short) ((src[idx + 1] << 8) | (src[idx] & 0xFF));
        if (target.ownerId > 0) target.name = GameData.generals[target.ownerId].name;
        // Reset here because loadGame recounts cityCount from city ownership.
        target.cityCount = 0;
    }

    /** Load a save from the record store of the selected slot.
     *
     *  Record 1: faction draw bits, player faction, setup bytes,
     *  phase, turn, mode and cities 1-18
     *  Record 2: cities 19-36
     *  Record 3: generals 1-80 (11 bytes each)
     *  Record 4: generals 81-160 (11 bytes each)
     *  Record 5: generals 161-228, further GameData blocks, factions,
     *  alliances, flags and event ids */
    public final void loadGame() {
        RecordStore store = null;
        try {
            String storeName = new StringBuffer().append("record").append(slotIndex)
                    .toString();
            System.gc();
            store = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_ANY, false); // createIfNecessary=true, authmode=1, writable=false
            int off = 0;
            byte[] buf = store.getRecord(1);
            // Starts at -1 so that after counting the zero bits, startIndex is one less than the
            // number of draws already spent. For example, 3 zeros give 2, which resumes the cycle
            // at the player's saved draw.
            startIndex = -1;

            /* Faction draw bits (8 bytes). */
            for (int i = 0; i < 8; i++) {
                yetToAct[i] = buf[off + i];
                if (buf[off + i] == 0) {
                    startIndex++;
                }
            }
            off += 8;
            faction = GameData.factions[buf[off++]];
            // Reads two setup bytes. The offset is advanced separately on the next line.
            controller.setupCity(faction, buf[off], buf[off + 1]);

            off += 2;
            GameData.month = buf[off++];
            GameData.year = (short) ((buf[off + 1] << 8) | (buf[off] & 0xFF));
            off += 2;
            GameData.mode = buf[off++];
            // Must follow the read of mode, because the chooser and AI controller depend on it.
            createControllers();

            /* Cities 1-18 from record 1. */
            for (byte c = 1; c < 37; c++) {
                City city = GameData.cities[c];
                // Cities are variable-length: 28 fixed bytes, then 2 bytes for each general,
                // wanderer and hidden general id.
                off += readCity(city, buf, off);
                /* Generals, wanderers and hidden generals of the city. */
                for (short g = 0; g < city.generalCount; g++) {
                    city.generals[g] = readGeneralRef(buf, off);
                    off += 2;
                }
                if (city.wandererCount > 0) {
                    city.wanderers = new General[city.wandererCount];
                }
                for (short g = 0; g < city.wandererCount; g++) {
                    city.wanderers[g] = readGeneralRef(buf, off);
                    off += 2;
                }
                // The arrays are reallocated only when non-empty. A city with a count of 0 keeps
                // whatever array it already had.
                if (city.hiddenCount > 0) {
                    city.hiddenGenerals = new General[city.hiddenCount];
                }
                for (short g = 0; g < city.hiddenCount; g++) {
                    city.hiddenGenerals[g] = readGeneralRef(buf, off);
                    off += 2;
                }
                /* After city 18, switch to record 2. */
                if (c == 18) {
                    buf = store.getRecord(2);
                    off = 0;
                }
            }

            /* Generals 1-80 from record 3. */
            buf = store.getRecord(3);
            off = 0;
            for (short g = 1; g < 81; g++) {
                off = readGeneral(buf, off, g);
            }

            /* Generals 81-160 from record 4. */
            buf = store.getRecord(4);
            off = 0;
            for (short g = 81; g < 161; g++) {
                off = readGeneral(buf, off, g);
            }

            /* Generals 161-228 from record 5. */
            buf = store.getRecord(5);
            off = 0;
            for (short g = 161; g < 229; g++) {
                off = readGeneral(buf, off, g);
            }

            /* Further data read by GameData; returns the next offset. */
            int tableOff = GameData.readRoster(buf, off);

            /* 8 factions. */
            for (byte f = 1; f <= 8; f++) {
                Faction fa = GameData.factions[f];
                readFaction(fa, buf, tableOff);
                tableOff += 2;
                /* Populate member city list from cities owned. */
                for (short c = 1; c < 37; c++) {
                    if (GameData.cities[c].ownerId == fa.ownerId && fa.ownerId > 0) {
                        fa.cities[fa.cityCount++] = GameData.cities[c];
                    }
                }
                // A faction's level is its id, or 0 when it owns no cities, which makes runTurn
                // skip it.
                fa.factionId = fa.cityCount == 0 ? 0 : f;
            }
            /* Set lord/governor names from generals for owner ids above 228. */
            for (byte c = 1; c < 37; c++) {
                if (GameData.cities[c].ownerId > 228) {
                    GameData.cities[c].lordName = GameData.generals[GameData.cities[c].ownerId].name;
                }
                if (GameData.cities[c].governorId > 228) {
                    GameData.cities[c].governorName = GameData.generals[GameData.cities[c].governorId].name;
                }
            }

            /* Troop groups. */
            UnitStats.count = buf[tableOff++];
            // Groups are rebuilt as new objects. The counts are single bytes.
            for (byte t = 0; t < UnitStats.count; t++) {
                GameData.alliances[t] = new UnitStats();
                GameData.alliances[t].factionId = buf[tableOff++];
                GameData.alliances[t].turnsLeft = buf[tableOff++];
            }
            /* Flags and event ids. */
            if (buf[tableOff++] == 1)
                GameData.sound.musicOn = true;
            else
                GameData.sound.musicOn = false;
            if (buf[tableOff++] == 1)
                GameData.sound.effectsOff = true;
            else
                GameData.sound.effectsOff = false;
            GameData.sound.volumeLevel = buf[tableOff++];
            GameData.avatarTable[0] = (short) ((buf[tableOff + 1] << 8) | (buf[tableOff] & 0xFF));
            tableOff += 2;
            GameData.avatarTable[1] = (short) ((buf[tableOff + 1] << 8) | (buf[tableOff] & 0xFF));
            tableOff += 2;
            GameData.avatarTable[2] = (short) ((buf[tableOff + 1] << 8) | (buf[tableOff] & 0xFF));

            // Any exception, including a missing record, skips the rest of the load and leaves the
            // state partly filled.
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception x) {
            }
        }
    }

    /** Thread entry: handle new-game / loaded-game, then run the
     *  game loop. When a load is requested, playLoop returns via the
     *  resumeRequested flag and the game is reloaded from the slot. */
    public final synchronized void run() {
        if (resumeRequested == false) {
            startNewGame();
        } else {
            startLoadedGame();
        }
        /* Main loop — repeats after each load. */
        while (true) {
            playLoop();
            if (resumeRequested) {
                loadGame();
                continue;
            } else {
                break;
            }
        }
        /* Stop without quitting the MIDlet. */
        if (exitRequested) {
            return;
        }
        try {
            // Gives the result screen time before the MIDlet quits.
            this.sleep(2000L);
        } catch (Exception e) {}
        midlet.quit();
    }
}
