/*
 * Full-screen list for picking generals for a command; setCities and then setMode must run before
 * it is shown, because setMode may filter a candidate list out of those cities. In modes 1 and 3,
 * fire toggles each of the city's generals, and the extra row after the list opens an OK/cancel
 * row; OK gathers the picks into selectedGenerals and then moves them to otherCity (mode 1) or
 * first asks for a leader (mode 3) before handing the list to controller.setGeneralList. In
 * single-pick modes processSelection marks one general as chosen and reports it through
 * controller.setTargetGeneral, with 0 for OK, 1 for cancel and 2 for cancel at a final step, while
 * mode 112 instead wakes the game thread. The selected flag on each General is shared by the
 * drawing and the selection logic.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * General picker used by several modes; mode decides which list is shown and what confirming does.
 * multiSelect toggles several picks; otherwise fire makes a single pick.
 */
public final class TroopSelectCanvas extends GameCanvas {
    public GameMain controller;

    public City city = null;
    public City otherCity=null;

    /**
     * 0 is OK and 1 is cancel on the button row shown while confirming.
     */
    public byte confirmChoice = 0;
    /**
     * Row cursor; a value equal to the shown list's count is the extra row drawn after the last
     * general.
     */
    public byte selectedIndex = 0;
    public boolean confirming = false;
    public boolean multiSelect = false;
    public General[] selectedGenerals = new General[10];
    /**
     * While toggling, the number of generals marked; after OK, the number of entries gathered into
     * selectedGenerals.
     */
    public byte selectedCount = 0;
    /**
     * Set to 1 once processSelection has marked a general, and needed before the extra row opens
     * the OK/cancel row.
     */
    public byte hasPick = 0;
    public General[] candidates = new General[10];
    public byte candidateCount = 0;
    /**
     * General reported to the controller; mode 112 sets it to null on cancel.
     */
    public General chosen = new General();
    /**
     * Set by removeSelected when a dispatched general is the city's governor, which changes the
     * setGeneralList code to 2.
     */
    public boolean governorLeft = false;
    public byte mode = 0;
    /**
     * Second stage of mode 3, where the leader is picked from selectedGenerals instead of the city
     * list.
     */
    public boolean choosingLeader = false;
    /**
     * Set by modes 111 and 112; it turns the cancel result from 1 into 2.
     */
    public boolean finalStep = false;
    /**
     * Dialog asking whether to give up the city, opened in mode 1 when every general is leaving.
     */
    public boolean confirmStep = false;
    public byte confirmCursor = 0;
    /**
     * Set when the general whose id is otherCity.ownerId is among those moved, so moveLeaderFirst
     * reorders that city.
     */
    public boolean rulerArrived = false;
    /**
     * Once the candidate list is built, the Down key uses candidateCount as its bound.
     */
    public boolean candidatesBuilt = false;
    public boolean inputEnabled = true;

    public TroopSelectCanvas(GameMain gameMain) {
        super(false);
        setFullScreenMode(true);
        controller = gameMain;
    }

    @Override
    public final void paint(Graphics g) {
        drawScreen(g);
        if (confirmStep) {
            drawConfirm(g);
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        byte maxIndex;
        switch (keyCode) {
            case -7: // Soft key 2
                // Mode 100 ignores soft key 2, so the new-governor pick cannot be cancelled.
                if (mode == 100 ){
                   return;
                }
                // Cancel reports 2 at a final step and 1 otherwise; mode 112 clears chosen and
                // wakes waiters instead of reporting.
                if (finalStep) {
                    if (mode == 112){
                        chosen = null;
                        controller.gameThread.notifyWaiters();
                        break;
                    }
                    controller.setTargetGeneral(chosen, 2);
                    
                } else {
                    controller.setTargetGeneral(chosen, 1);

                }
                break;
            case -5: // Fire key
            case KEY_NUM5: // 5 key
                confirmSelection();
                break;
            case -3: //Game key Left
            case -4: //Game key Right
            case KEY_NUM4: //Left arrow
            case KEY_NUM6: //Right arrow
                // While the confirm dialog is open, left and right move its cursor only, not the
                // OK/cancel confirmChoice.
                if (confirmStep) {
                    confirmCursor++;
                    confirmCursor &= 1;
                    break;
                }
                if (confirming) {
                    confirmChoice++;
                    confirmChoice &= 1;
                }
                break;
            case KEY_NUM2: //Up arrow
            case -1: //Game key Up
                // Up and Down are ignored while either confirm row is open, so the marked row
                // cannot change under it.
                if (!confirming&&(!confirmStep)) {
                    if (selectedIndex>0) selectedIndex--;
                }
                break;
            case KEY_NUM8: //Down arrow 
            case -2: //Game key Down 
                // maxIndex is the count of the list on screen, so the cursor can go one past the
                // last general onto the extra row; with 3 generals it ranges from 0 to 3.
                if (choosingLeader) {
                    maxIndex = selectedCount;
                } else if (candidatesBuilt) {
                    maxIndex = candidateCount;
                } else {
                    if (mode == 7) {
                        maxIndex = city.wandererCount;
                    } else {
                        maxIndex = city.generalCount;
                    }
                }
                if ((!confirming)&&(!confirmStep)) {
                    if (selectedIndex<maxIndex) selectedIndex++;
                }
                break;
        }
        repaint();

    }

    public void confirmSelection() {

        // The list is picked in the same order of cases as drawScreen uses, so the rows acted on
        // are the rows drawn.
        if (multiSelect) {
            toggleSelection();
        } else {
            if (mode == 7) {
                processSelection(city.wanderers, city.wandererCount);
            } else if ((mode == 8)||(mode == 18) ||(mode == 19) ||(mode == 20)||(mode == 21)) {
                processSelection(candidates, candidateCount);
            } else if (choosingLeader) {
                processSelection(selectedGenerals, selectedCount);
            } else {
                processSelection(city.generals, city.generalCount);
            }
        }
    }

    public void setMode(byte newMode) {
        // Only the listed modes set multiSelect and finalStep; any other mode keeps their earlier
        // values.
        mode = newMode;
        // Modes not listed keep the earlier multiSelect and finalStep values.
        switch (mode) {
            case 1:
            case 3:
                multiSelect = true;
                break;
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 16:
            case 100:
                multiSelect = false;
                break;
            case 8:
            case 18:
            case 19:
            case 20:
            case 21:

                // buildCandidates reads city and otherCity, so setCities must have run before this
                // mode is set.
                buildCandidates();
                multiSelect = false;
                break;
            case 111:
            case 112:
                finalStep = true;
                multiSelect = false;
                break;
        }
        // Each mode change turns input back on after the confirm steps turned it off.
        inputEnabled = true;
    }

    public void setCities(City currentCity, City targetCity) {
        city = currentCity;
        otherCity = targetCity;
    }

    public void drawScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawImage(ImageBank.generalListBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Leader stage shows selectedGenerals, mode 7 the city's wanderers, candidate modes the
        // filtered candidates, and every other mode the city's generals. Selector y is 26 + 12 *
        // selectedIndex, 4 pixels below the row text at 22 + 12 * idx; index 2 gives 50 against
        // text at 46.
        if (choosingLeader) {
            drawGenerals(g, selectedCount, selectedGenerals);
            g.drawImage(ImageBank.selectorImage, 8, 26 + 12 * selectedIndex, Graphics.TOP | Graphics.LEFT);
            GameText.drawCenteredText(g, "请任命军队主将");
        } else if (mode == 7) {
            drawGenerals(g, city.wandererCount, city.wanderers);
            g.drawImage(ImageBank.selectorImage, 8, 26 + 12 * selectedIndex, Graphics.TOP | Graphics.LEFT);
            GameText.drawCenteredText(g, "请选择武将");
        } else if ((mode != 8) && (mode != 18) && (mode != 19) && (mode != 20) && (mode != 21)) {
            drawGenerals(g, city.generalCount, city.generals);
            g.drawImage(ImageBank.selectorImage, 8, 26 + 12 * selectedIndex, Graphics.TOP | Graphics.LEFT);
            // Mode 100 shows its own prompt over the same list.
            if (mode == 100) {
                GameText.drawCenteredText(g, "请任命新太守");
            } else {
                GameText.drawCenteredText(g, "请选择武将");
            }
        } else {
            drawGenerals(g, candidateCount, candidates);
            g.drawImage(ImageBank.selectorImage, 8, 26 + 12 * selectedIndex, Graphics.TOP | Graphics.LEFT);
            GameText.drawCenteredText(g, "请选择武将");
        }
        if (confirming) {
            drawConfirmButtons(g);
        }
    }

    public void drawConfirmButtons(Graphics g) {
        g.drawImage(ImageBank.selectorImage, 47 + 45 * confirmChoice, 171, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageBank.okButtonImage, 55, 166, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageBank.cancelButtonImage, 100, 166, Graphics.TOP | Graphics.LEFT);
    }

    public void drawGenerals(Graphics g, byte count, General[] generals) {
        for (byte idx = 0; idx < count; idx++) {
            // Marked generals are drawn in 0xD37460; the rest are drawn in white.
            if (generals[idx].selected) {
                g.setColor(0xD37460);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(generals[idx].name, 15, 22 + 12 * idx, Graphics.TOP | Graphics.LEFT);
            // Columns for health, strength, intellect, command and loyalty sit at x 68 to 160 in
            // 23-pixel steps.
            g.drawString(String.valueOf(generals[idx].health), 68, 22 + 12 * idx, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(generals[idx].strength), 91, 22 + 12 * idx, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(generals[idx].intellect), 114, 22 + 12 * idx, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(generals[idx].command), 137, 22 + 12 * idx, Graphics.TOP | Graphics.HCENTER);
            // Loyalty above 99 is shown as "--".
            if (generals[idx].loyalty>99){
                g.drawString("--", 160, 22 + 12 * idx, Graphics.TOP | Graphics.HCENTER);
            }
            else g.drawString(String.valueOf(generals[idx].loyalty), 160, 22 + 12 * idx, Graphics.TOP | Graphics.HCENTER);
        }
        // The extra row goes at position count, right under the last general, and is highlighted
        // when the cursor is on it.
        if (selectedIndex == count) {
            g.setColor(0xD37460);
        } else {
            g.setColor(0xFFFFFF);
        }

        g.drawString("决定", 15, 22 + 12 * count, Graphics.TOP | Graphics.LEFT);
        // Color goes back to white so text drawn later is not tinted.
        g.setColor(0xFFFFFF);
    }

    public void toggleSelection() {
        // Before confirming, fire on a general row flips that general's flag and keeps
        // selectedCount in step with it.
        if ((!confirming) && (selectedIndex < city.generalCount)) {
            if (city.generals[selectedIndex].selected == false) {
                city.generals[selectedIndex].selected = true;
                selectedCount++;
            } else {
                city.generals[selectedIndex].selected = false;
                selectedCount--;
            }

            return;
        }
        if (confirming) { // Make final selection
            // selectedCount is rebuilt while picks are gathered in city order; on cancel nothing
            // is gathered, so the controller gets an empty list with code 1.
            selectedCount = 0;
            // Input is off while the list is handed on; branches that stay on this screen turn it
            // back on.
            inputEnabled = false;
            if (confirmChoice == 0) {
                for (byte idx = 0; idx < city.generalCount; idx++) {
                    if (city.generals[idx].selected) {
                        selectedGenerals[selectedCount++] = city.generals[idx];
                    }
                }
                if (mode == 1) {
                    // In the dialog, cursor 0 gives up the city and moves everyone; cursor 1
                    // closes both confirm rows and returns to the list with the marks kept.
                    if (confirmStep) {

                        if (confirmCursor == 0) {
                            moveToCity();
                        } else {
                            inputEnabled = true;
                            confirmStep = false;
                            confirming = false;
                            confirmCursor = 0;
                        }

                    } else {
                        // otherCity holds at most 10 generals, so too many is passed on with code
                        // 3 and nothing moves; 4 picks into a city with 7 would make 11.
                        if ((selectedCount + otherCity.generalCount) > 10) {
                            inputEnabled = false;
                            controller.setGeneralList(selectedGenerals, selectedCount, 3, city);
                            return;
                        }
                        // Moving every general would leave the city empty, so the give-up dialog
                        // is asked first.
                        if (selectedCount == city.generalCount) {
                            confirmStep = true;
                            inputEnabled = true;
                            repaint();
                            return;
                        }
                        dispatchSelected();

                    }
                } else if (mode == 3) {
                    // When the city's first general is not picked and more than one is, a leader
                    // is chosen first; marks are cleared so the leader list starts blank.
                    // Otherwise the list goes on as gathered with code 0.
                    if ((!city.generals[0].selected) && (selectedCount > 1)) {
                        choosingLeader = true;
                        confirmChoice = 0;
                        selectedIndex = 0;
                        confirming = false;
                        inputEnabled = true;
                        multiSelect = false;
                        for (byte idx = 0; idx < selectedCount; idx++) {
                            selectedGenerals[idx].selected = false;
                        }
                        return;
                    }
                    controller.setGeneralList(selectedGenerals, selectedCount, 0, city);
                }

            } else {//confirmChoice = 1
                controller.setGeneralList(selectedGenerals, selectedCount, 1, city);
            }
        } else {//Not confirming and the cursor is past the general list
            // On the extra row with at least one pick, the OK/cancel row opens; with no picks,
            // fire does nothing.
            if ((selectedIndex == city.generalCount) && (selectedCount > 0)) {
                confirming = true;
            }
            return;
        }

    }

    public void processSelection(General[] generals, byte count) {
        // The check for the extra row sits inside the loop, so an empty list (count 0) makes fire
        // do nothing. On a general row only that row stays marked; for count 3 and cursor 1, rows
        // 0 and 2 are cleared.
        if (confirming == false) {
            for (byte idx = 0; idx < count; idx++) {
                if ((selectedIndex == count) && (hasPick > 0)) {
                    // Mode 100 skips the OK/cancel row and reports the first marked general with 0
                    // at once.
                    if (mode == 100){
                        for (byte i=0;i<count;i++){
                            if (generals[i].selected){
                                chosen=generals[i];
                            break;
                            }
                        }
                        controller.setTargetGeneral(chosen, 0);
                        return;
                    }
                    confirming = true;
                    hasPick = 0;
                    return;
                }
                if (idx == selectedIndex) {
                    generals[idx].selected = true;
                    hasPick = 1;
                } else {
                    generals[idx].selected = false;
                }
            }
        } else { //confirming is true 
            if (confirmChoice == 0) { //user pressed OK
                byte idx;
                // chosen is the first marked general, and idx is left at its position for the
                // leader swap.
                for (idx = 0; idx < count; idx++) {
                    if (generals[idx].selected) {
                        chosen = generals[idx];
                        break;
                    }
                }
                if (choosingLeader) {
                    // The chosen leader is swapped into slot 0; picking index 2 of [A, B, C] gives
                    // [C, B, A].
                    if (idx > 0) {
                        General displaced = selectedGenerals[0];
                        selectedGenerals[0] = selectedGenerals[idx];
                        selectedGenerals[idx] = displaced;
                    }
                    choosingLeader = false;
                    inputEnabled = false;
                    controller.setGeneralList(selectedGenerals, selectedCount, 0, city);
                    return;
                }
                inputEnabled = false;
                // Mode 112 wakes the waiting game thread instead of reporting through
                // setTargetGeneral.
                if (mode == 112){
                        controller.gameThread.notifyWaiters();
                    return;
                }
                controller.setTargetGeneral(chosen, 0);
                return;
            }
            
            if (finalStep) { //User pressed Cancel             
                if (mode == 112){
                    chosen = null;
                    controller.gameThread.notifyWaiters();
                    return;
                }
                controller.setTargetGeneral(chosen, 2);
            } else {
                controller.setTargetGeneral(chosen, 1);
            }

        }
    }

    public void drawConfirm(Graphics g) {
        // Give-up dialog; the selector x is 35 or 80, beside the OK button at 55 or the cancel
        // button at 100.
        g.drawImage(ImageBank.messageFrame, 88, 50, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("是否放弃此城市？", 88, 70, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ImageBank.okButtonImage, 55, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ImageBank.cancelButtonImage, 100, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ImageBank.selectorImage, 35 + 45 * confirmCursor, 104, Graphics.TOP | Graphics.HCENTER);
    }

    public void buildCandidates() {
        candidatesBuilt = true;
        // Filters: mode 8 keeps generals other than the owner with loyalty below 90, mode 19 those
        // below their max health, mode 18 those with intellect below 80, and modes 20 and 21 the
        // target city's generals other than its owner. Entries are appended from the current
        // candidateCount.
        if (mode == 8) {
            for (byte idx = 0; idx < city.generalCount; idx++) {
                if (city.generals[idx].id != city.ownerId) {
                    if (city.generals[idx].loyalty < 90) {
                        candidates[candidateCount++] = city.generals[idx];
                    }
                }
            }
        } else if (mode == 19){
            for (byte idx=0;idx<city.generalCount;idx++){
               if (city.generals[idx].health<city.generals[idx].maxHealth){
                   candidates[candidateCount++]=city.generals[idx];
               }
            }
            
        }else if (mode == 18){
            for (byte idx=0;idx<city.generalCount;idx++){
               if (city.generals[idx].intellect<80){
                   candidates[candidateCount++]=city.generals[idx];
               }
            }
        }else if ((mode==20)||(mode==21)){
            for (byte idx=0;idx<otherCity.generalCount;idx++)
                if (otherCity.generals[idx].id!=otherCity.ownerId){
                    candidates[candidateCount++]=otherCity.generals[idx];
                }    
        }     
        
    }

    public void moveToCity() {
        // Same move as dispatchSelected, but every general leaves, so there is nothing to remove
        // from city first.
        for (byte iterator = 0; iterator < selectedCount; iterator++) {
            // Each moved general's troops are moved from this city's troops to the target's.
            otherCity.generals[otherCity.generalCount] = selectedGenerals[iterator];
            otherCity.generalCount++;
            otherCity.troops += selectedGenerals[iterator].troops;
            city.troops -= selectedGenerals[iterator].troops;
            if (selectedGenerals[iterator].id == otherCity.ownerId) {
                otherCity.governorId = otherCity.ownerId;
                otherCity.governorName = otherCity.lordName;
                rulerArrived = true;
            }

        }
        // The abandoned city is cleared of owner, lord, governor and generals.
        city.ownerId = 0;
        city.lordName = "";
        city.governorId = 0;
        city.governorName = "";
        city.generalCount = 0;

        // The count is lowered before the search, and the last entry is copied over the city's
        // slot; for [X, Y, Z] and city Y the list becomes [X, Z]. If city is the last entry, the
        // search ends at its slot and the copy changes nothing.
        controller.faction.cityCount--;

        byte idx;
        for (idx = 0; idx < controller.faction.cityCount; idx++) {
            if (controller.faction.cities[idx] == city) {
                break;
            }
        }
        controller.faction.cities[idx] = controller.faction.cities[controller.faction.cityCount];

        if (rulerArrived) {
            GameData.rules.moveLeaderFirst(otherCity);
        }
        confirmStep = false;
        // The canvas now points at the target city, and that city is what goes to setGeneralList.
        city = otherCity;
        controller.setGeneralList(selectedGenerals, selectedCount, 0, city);
    }

    public void dispatchSelected() {
        // Picked generals leave city first, so the arrays and counts are consistent before they
        // are added to otherCity.
        removeSelected();

        for (byte iterator = 0; iterator < selectedCount; iterator++) {
            otherCity.generals[otherCity.generalCount] = selectedGenerals[iterator];
            otherCity.generalCount++;
            otherCity.troops += selectedGenerals[iterator].troops;
            city.troops -= selectedGenerals[iterator].troops;
            if (selectedGenerals[iterator].id == otherCity.ownerId) {
                otherCity.governorId = otherCity.ownerId;
                otherCity.governorName = otherCity.lordName;
                rulerArrived = true;
            }
        }
        if (rulerArrived) {
            GameData.rules.moveLeaderFirst(otherCity);
        }

        // Code 2 tells the controller that the governor left with the group; 0 is used otherwise.
        if (governorLeft) {
            controller.setGeneralList(selectedGenerals, selectedCount, 2, city);
        } else {
            controller.setGeneralList(selectedGenerals, selectedCount, 0, city);
        }

        inputEnabled = false;
    }

    public void removeSelected() {

        byte idx = 0;
        // Unselected generals keep their order in a new array; governorLeft is set when a
        // selected general's id matches city.governorId.
        General[] keptGenerals = new General[10];
        for (byte iterator = 0; iterator < city.generalCount; iterator++) {
            if (city.generals[iterator].selected == false) {
                keptGenerals[idx++] = city.generals[iterator];
            } else if (city.generals[iterator].id == city.governorId) {
                governorLeft = true;
            }
        }
        // The new array and count replace the old ones; 5 generals with 2 picked leave 3, in their
        // old order.
        city.generalCount = idx;
        city.generals = keptGenerals;
    }

}
