import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs one frame of play per updateFrame call and keeps nearly all game state in
 * static fields, so every helper reads and writes the same shared values.
 */
public final class GameManager extends Canvas implements Runnable {
    public static Graphics screen;
    public static Image img;
    public static Graphics bufferGraphics;
    public static boolean sceneRestored;
    public static Random randomGenerator = new Random();
    public static int stateParam;
    public static int stateFrame;
    public static long currentTime;
    public static long lastTime;
    public static int secondTimer;
    public static int auxCounter;
    public static Sprite[] images = new Sprite[306];
    public static byte[] scratchBytes = new byte[64];
    public static byte[] spareBytes = new byte[64];
    public static int storedIndex;
    public static int storedCount;
    public static int storedMode;
    public static byte[][] audioData = new byte[2][];
    public static Actor actorList = null;
    public static Actor lastActor = null;
    public static int gameState;
    public static int overlayState;
    public static int previousState;
    public static int previousOverlay;
    public static boolean pauseRequested;
    public static int redrawFlags;
    public static boolean optionFlag;
    public static int dialogTextId = -1;
    public static int dialogType;
    public static int textOffset;
    public static int nextTextOffset;
    public static int dialogSubject;
    public static int pendingCount;
    public static int timerEventId;
    public static int pendingMode;
    public static int countdownSeconds;
    public static byte[] lastDialog = new byte[2];
    public static short[] statusTimers = new short[6];
    public static short[] textParams = new short[4];
    public static byte[] roomExits = new byte[20];
    public static int selectionIndex;
    public static int textBankOffset;
    public static int messageId;
    public static int selectionCount;
    public static int scriptActive;
    public static Sprite font;
    public static int currentRoom;
    public static byte[][] markerData;
    public static byte[] markerPosition = new byte[2];
    public static int lastMenuIndex;
    public static int menuEnabled;
    public static int scoreValue;
    public static int bonusValue;
    public static byte[] slotTable;
    public static Actor[] actorSlots = new Actor[47];
    /**
     * One record per actor slot: the dialog text id, then the two text parameters that were stored
     * when that dialog finished.
     */
    public static short[][] slotRecords = new short[47][3];
    public static boolean recordPending;
    public static int[][] viewRects = new int[4][4];
    public static byte[][] itemCounts = new byte[3][];
    public static int[] wallet = new int[2];
    public static int facingMode = 0;
    public static byte[][] menuEntries;
    public static int menuIndex;
    public static int transitionActive;
    public static int loopFlag;
    public static Actor effects;
    public static int price;
    public static int transitionType;
    public static int transitionItem;
    public static int transitionCategory;
    public static byte[][] sparkOffsets = new byte[8][2];
    public static int areaType;
    public static int[][] particles;
    private static boolean cheatsEnabled;
    public static final int[] colors = {16777215, 16711680, 16776960, 16711935};
    public static int keysPressed;

    private static void updateFrame() {
        boolean ticked = false;
        loopFlag = 0;
        if (pauseRequested) {
            setState(12, 0, 0);
            pauseRequested = false;
            return;
        }
        if (previousState == 12 && (overlayState == 1 || overlayState == 3)) {
            Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
            setOverlay(0);
        }
        if (overlayState == 0) {
            boolean secondElapsed = false;
            int elapsed;
            // Gaps of a second or more are dropped rather than added, so a long stall never fires
            // a burst of second ticks on the next frame.
            if ((elapsed = (int) (currentTime - lastTime)) < 1000) {
                secondTimer += elapsed;
            }
            // Once per second: count down the timers
            if (secondTimer > 1000) {
                if (countdownSeconds > 0) {
                    countdownSeconds--;
                }
                if (statusTimers[3] > 0) {
                    statusTimers[3]--;
                }
                if (statusTimers[4] > 0) {
                    // When this timer reaches 1 it rearms timer 3 at 8 and raises flag 0x20000,
                    // which starts the notice cycle handled near the end of the frame.
                    if (statusTimers[4] == 1) {
                        statusTimers[3] = 8;
                        redrawFlags |= 0x20000;
                    }
                    statusTimers[4]--;
                }
                secondTimer -= 1000;
                secondElapsed = true;
            }
            if (scriptActive == 0) {
                if (secondElapsed) {
                    effects.secondTick();
                    ticked = true;
                }
                // Not on the frame of a second tick, so the same key press cannot open the menu
                // after the effects tick has already run.
                if ((keysPressed & 0x8000) != 0 && menuEnabled != 0 && !ticked) {
                    setState(9, 0, 0);
                    playSound(1);
                }
            }
        }
        // && binds tighter than ||: either key 0x10000 in free play with no tick this frame, or
        // key 0x8000 while a dialog or script is active.
        if (!ticked && (keysPressed & 0x10000) != 0 && overlayState == 0 && scriptActive == 0 || (keysPressed & 0x8000) != 0 && (overlayState == 4 || scriptActive != 0)) {
            setState(12, 0, 0);
            playSound(1);
        }
        if (ticked && roomExits[currentRoom] == -1) {
            queueEvent(3);
            leaveRoom();
        }
        if (scriptActive != 0 && overlayState != 4) {
            updateScript();
        }
        // While an overlay is open, actors freeze except those on animations 4, 6, 10 or 12, which
        // keep animating.
        for (Actor actor = actorList; actor != null; actor = actor.next) {
            if (overlayState == 0) {
                actor.update();
            } else if (actor.animations[0] == 4 || actor.animations[0] == 6 || actor.animations[0] == 10 || actor.animations[0] == 12) {
                actor.animate(0);
            }
        }
        if (overlayState == 0) {
            updateWorld();
        }
        updateCamera();
        updateEffects();
        if (ticked && transitionActive == 0 && areaType != 12 && areaType != 13 && Actor.player.state == 0) {
            tryEvent(1);
        }
        if (gameState != 10) {
            return;
        }
        if (transitionType != 0 && transitionType != 6) {
            drawTransition();
        } else {
            // The play area is drawn from y 40 down, and the clip keeps actors inside it until the
            // full 240x320 clip is restored after the HUD.
            blitBackground(viewRects[1][0] - viewRects[2][0], viewRects[1][1] - viewRects[2][1], viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1], 0, 40);
            screen.setClip(0, 40, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
            if (overlayState == 0) {
                for (Actor actor = actorList; actor != null; actor = actor.next) {
                    // Back layers are drawn before the map layer and front layers after it, so
                    // actors can appear both behind and in front of it.
                    actor.draw(screen, actor.backLayer, 0 - viewRects[1][0], 40 - viewRects[1][1]);
                }
            }
            drawLayer(screen, 0, 40);
            if (overlayState == 0) {
                for (Actor actor = actorList; actor != null; actor = actor.next) {
                    actor.draw(screen, actor.frontLayer, 0 - viewRects[1][0], 40 - viewRects[1][1]);
                }
            }
            // Marker shown on the room that holds it
            if (markerPosition[0] == currentRoom && overlayState == 0 && scriptActive == 0 && Actor.player.state != 2 && areaType != 13 && areaType != 12) {
                int markerAnimation = 4;
                if (Actor.currentMap == markerPosition[1]) {
                    markerAnimation = 5;
                }
                // The marker uses the last effects slot. Flag 4 is cleared only for this draw and
                // set again after, which matches the state endTransition leaves.
                effects.setAnimation(effects.slotCount - 1, markerAnimation);
                effects.advanceFrame(effects.slotCount - 1);
                effects.flags[effects.slotCount - 1] &= ~4;
                // Marker coordinates are unsigned bytes doubled; e.g. a stored 80 lands at x 160
                // and at y 2*value + 40.
                effects.drawSlot(screen, effects.slotCount - 1, (markerData[markerPosition[1]][2] & 0xff) << 1, ((markerData[markerPosition[1]][3] & 0xff) << 1) + 40);
                effects.flags[effects.slotCount - 1] |= 4;
            }
            if (transitionType == 6) {
                drawTransition();
            }
            drawHud(0);
            screen.setClip(0, 0, 240, 320);
        }
        switch (overlayState) {
            case 1:
                if (menuIndex != 2) {
                    drawMenuFrame(screen);
                    drawMenuItems(screen);
                    drawMenuCursor(1);
                    // Any of the keys in 0x14020 sets stateParam to 6. The choice is acted on only
                    // once stateParam equals 1.
                    if ((keysPressed & 0x14020) != 0) {
                        playSound(6);
                        stateParam = 6;
                    }
                    if (stateParam == 1) {
                        // The purchase is refused with message 232 whenever wallet plus price
                        // would go below zero.
                        if (wallet[0] + price < 0) {
                            showMessage(232);
                        } else {
                            Actor.selectedOption = menuIndex;
                            Actor.player.state = 3;
                            Actor.player.counter = 10;
                            setOverlay(0);
                        }
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        pushState(2, 0, 0);
                        playSound(1);
                    }
                } else {
                    drawMenuFrame(screen);
                    drawMenuCursor(1);
                    drawMenuCursor(2);
                    if ((keysPressed & 0x14020) != 0) {
                        playSound(6);
                        stateParam = 6;
                    }
                    if (stateParam == 1) {
                        // This must run before pushState. It updates entry 9's bit 0x10 and its
                        // mode, and the state that entry opens depends on those values.
                        if (3 + menuEntries[menuIndex][1] == 9) {
                            if (itemCounts[0][11] != 0 && Actor.focusActor.itemId != 12) {
                                menuEntries[9][3] |= 0x10;
                            } else {
                                menuEntries[9][3] &= ~0x10;
                                if (menuEntries[9][1] == 4) {
                                    menuEntries[9][1] = 3;
                                }
                            }
                        }
                        pushState(3 + menuEntries[menuIndex][1], 107, 71);
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
                        setOverlay(0);
                        playSound(1);
                    }
                }
                setSoftKeys(201, 206, 1, 0);
                break;
            case 2:
                drawMessage();
                setSoftKeys(200, 204, 1, 0);
                break;
            case 3:
                drawTravelMenu(screen);
                drawMenuCursor(1);
                if ((keysPressed & 0x14020) != 0) {
                    playSound(6);
                    stateParam = 6;
                }
                if (stateParam == 1) {
                    // The menu entry picks a destination byte from the current map's row at
                    // mapOffset + 1 + entry. The byte is read unsigned.
                    int destination = markerData[Actor.currentMap][Actor.mapOffset + 1 + menuEntries[menuIndex][1]] & 0xff;
                    setOverlay(0);
                    Actor.player.travelTo(destination);
                }
                if ((keysPressed & 0x8000) != 0) {
                    Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
                    setOverlay(0);
                    playSound(1);
                }
                setSoftKeys(201, 206, 1, 0);
                break;
            case 4:
                if (handleDialogInput() == -1) {
                    setOverlay(0);
                    if (dialogType == 1) {
                        endTransition();
                    } else if (dialogType == 3) {
                        // The last dialog is recorded only for a subject of 0 or more and only
                        // once per pending flag.
                        if (dialogSubject >= 0 && recordPending) {
                            lastDialog[0] = (byte) dialogTextId;
                            lastDialog[1] = (byte) dialogSubject;
                            recordPending = false;
                        }
                    } else if (dialogType == 2) {
                        applyRecord();
                        if (dialogSubject >= 0) {
                            // Mode 2 stores the finished dialog and its parameters in the
                            // subject's record and clears all six status timers. Any other mode
                            // keeps the text id but zeroes both parameters.
                            if (textParams[3] == 2) {
                                slotRecords[dialogSubject][0] = (short) dialogTextId;
                                slotRecords[dialogSubject][1] = textParams[1];
                                slotRecords[dialogSubject][2] = textParams[2];
                                textParams[3] = 0;
                                lastDialog[0] = (byte) dialogTextId;
                                lastDialog[1] = (byte) dialogSubject;
                                for (int index = 0; index < statusTimers.length; index++) {
                                    statusTimers[index] = 0;
                                }
                            } else {
                                short[] record = slotRecords[dialogSubject];
                                slotRecords[dialogSubject][2] = 0;
                                record[1] = 0;
                            }
                            // The mode-2 branch above zeroes every status timer, so this can only
                            // fire on the other path. Setting timer 4 to 2 arms the notice two
                            // second ticks later.
                            if (statusTimers[0] == 2) {
                                statusTimers[5] = (short) dialogTextId;
                                statusTimers[0] = 0;
                                statusTimers[3] = 8;
                                statusTimers[4] = 2;
                            }
                            if (recordPending) {
                                lastDialog[0] = (byte) dialogTextId;
                                lastDialog[1] = (byte) dialogSubject;
                                recordPending = false;
                            }
                        }
                    } else if (dialogType == 5) {
                        setSoftKeys(200, 200, 1, 0);
                        setOverlay(1);
                        pushState(2, 0, 0);
                    }
                    // Cleared on every close so the next frame does not treat the finished dialog
                    // as still open.
                    dialogTextId = 0;
                    dialogSubject = 0;
                } else if (dialogType != 5 && dialogType != 6) {
                    if (dialogType == 7) {
                        drawDialog(1, dialogTextId);
                    } else {
                        drawDialog(4 + textBankOffset, dialogTextId);
                    }
                } else {
                    drawDialog(2, dialogTextId);
                }
                // The last argument becomes 1 while a script or transition is running.
                setSoftKeys(208, 204, 1, scriptActive == 0 && transitionType == 0 ? 0 : 1);
                break;
            default:
                break;
        }
        if (overlayState == 0 && scriptActive == 0) {
            if (Actor.focusActor != null && Actor.focusActor.state == 4 && Actor.player.state != 3 && transitionType == 0) {
                // The panel moves to the top when the focused actor sits below 142 px in view
                // space, so it never covers that actor.
                int panelY = Actor.focusActor.posY[0] - viewRects[1][1] > 142 ? 87 : 280;
                drawItemPanel(Actor.focusActor.itemId, 120, panelY, false, true);
            } else if ((redrawFlags & 0x20000) != 0) {
                // Notice cycle: the sound plays while the timer is 7 or more, and the text shows
                // from 6 down to 1. At 0 the flag is cleared and the notice comes back 60 seconds
                // later.
                if (statusTimers[3] >= 7) {
                    playEffectSound(19);
                } else if (statusTimers[3] == 0) {
                    statusTimers[4] = 60;
                    redrawFlags &= ~0x20000;
                } else {
                    images[124].drawFrame(screen, 56, 120, 262, 0, 0, 0);
                    font.fontStyle = 0;
                    Sprite.setTextArgs(statusTimers[1], statusTimers[2]);
                    font.drawText(screen, getText(4 + textBankOffset, statusTimers[5]), 120, 262, 17);
                }
            }
        }
        // Closing any overlay forces a redraw of the areas it covered.
        if (overlayState == 0 && previousOverlay != 0) {
            setSoftKeys(200, 200, 1, 0);
            redrawFlags |= 0x180000;
            previousOverlay = 0;
        }
        if (gameState == 10 && previousState != 10) {
            redrawFlags |= 0xc0000;
            if (overlayState == 0) {
                redrawFlags |= 0x100000;
            }
            previousState = 10;
        }
        if (transitionActive != 0 && overlayState == 0) {
            redrawFlags |= 0x1c0000;
        }
        if (scriptActive != 0) {
            if (Actor.activeScripts == 0) {
                if (overlayState == 4) {
                    setSoftKeys(208, 204, 1, 1);
                } else {
                    setSoftKeys(208, 200, 1, 1);
                }
                redrawFlags |= 0x100000;
            } else {
                redrawFlags |= 0x1c0000;
            }
        } else if (Actor.activeScripts > 0) {
            setSoftKeys(200, 200, 1, 1);
            redrawFlags |= 0x1c0000;
        } else if (overlayState == 0 && (redrawFlags & 0x100000) == 0) {
            redrawFlags |= 0x1000000;
        }
        if (overlayState == 0 && (areaType == 12 || areaType == 13)) {
            redrawFlags |= 0x1c0000;
        }
        if (scriptActive != 0 && Actor.activeScripts == 0) {
            if (overlayState != 4) {
                font.fontStyle = 1;
                font.drawText(screen, new StringBuffer().append("0: ").append(getTextString(1, 205)).toString(), 120, 307, 17);
            } else {
                redrawFlags |= 0x80006;
            }
        }
        effects.update();
        drawOverlay();
        drawHud(1);
        // When the countdown runs out under timer event 147, the game switches to state 18.
        if (countdownSeconds == 0 && timerEventId == 147) {
            setState(18, 0, 0);
        }
        // Cheat keys
        if (cheatsEnabled) {
            if ((keysPressed & 2) != 0) {
                setState(18, 0, 0);
            }
            if ((keysPressed & 8) != 0) {
                itemCounts[0][6] = 100;
                itemCounts[0][7] = 100;
                itemCounts[0][8] = 100;
                itemCounts[0][9] = 100;
                itemCounts[0][10] = 100;
            }
            if ((keysPressed & 0x80) != 0) {
                for (int index = 0; index < 47; index++) {
                    itemCounts[1][index] = 100;
                }
                for (int index = 0; index < 14; index++) {
                    itemCounts[2][index] = 100;
                }
            }
        }
    }

    public static void showMessage(int message) {
        messageId = message;
        setSoftKeys(200, 200, 1, 0);
        setOverlay(2);
    }

    private static void drawMessage() {
        images[124].drawFrame(screen, 40, 120, 160, 0, 0, 0);
        font.drawTextBox(screen, getText(1, messageId), 0, 120, 186, 229, 51, 3);
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
            playSound(1);
            setOverlay(0);
        }
    }

    // Returns -1 once the last page of the dialog has been confirmed
    private static int handleDialogInput() {
        // drawDialog stores the next page offset, and -1 means the page on screen was the last.
        // The offsets are reset so the next dialog starts from its beginning.
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x10000) != 0) {
            playSound(1);
            if (nextTextOffset == -1) {
                nextTextOffset = 0;
                textOffset = 0;
                return -1;
            }
            textOffset = nextTextOffset;
        }
        return 0;
    }

    private static void drawDialog(int bank, int textId) {
        images[124].drawFrame(screen, 40, 120, 224, 0, 0, 0);
        font.fontStyle = 0;
        if (dialogType == 4) {
            Sprite.setTextArgs(textParams[1], textParams[2]);
        }
        nextTextOffset = font.drawTextBox(screen, getText(bank, textId), textOffset, 4, 250, 229, 51, 6);
        // Keeps the item panel in name mode while the dialog shows, because it scrolls the
        // description only once this counter falls to 2 or below.
        effects.counter = 15;
        // currentTime % 1000 / 500 is 0 or 1, so the arrow shifts one pixel every half second.
        images[125].drawFrame(screen, 27, 232 + (int) (currentTime % 1000L / 500L), 271, 1, 0, 0);
        drawItemPanel(dialogSubject, 120, 224, false, true);
    }

    /**
     * Draws the panel for an item and its slot icon. It always returns 0.
     */
    private static int drawItemPanel(int itemId, int x, int y, boolean wide, boolean showSlot) {
        int slotIcon = -1;
        int slot = -1;
        int shift = wide ? 8 : 0;
        int iconShift = wide ? 30 : 0;
        int itemType = getItemType(itemId);
        int panelType = itemType;
        int slotType = itemType;
        // Types 33 and 35 share the slots of 32 and 34. facingMode 1 then moves their icon one
        // frame up or down.
        if (itemType == 33 || slotType == 35) {
            slotType--;
        }
        if (slotType > 1) {
            if ((slot = findSlot(slotType) - 1) < 9) {
                if (slotType == slotTable[slot]) {
                    slotIcon = slot;
                    if (slotType == 32 && facingMode == 1) {
                        slotIcon++;
                    }
                    if (slotType == 34 && facingMode == 1) {
                        slotIcon--;
                    }
                }
            } else {
                slot = -1;
            }
        }
        if (panelType > 1) {
            // Bit masks pick the frame variant for each item type
            int variant;
            if (panelType < 32) {
                // The frame variant is bit number panelType of the first mask, or bit panelType -
                // 32 of the second.
                variant = -131056574 >> panelType & 1;
            } else {
                variant = 22534 >> panelType - 32 & 1;
            }
            images[124].drawFrame(screen, 42 + variant, x - shift, y, 0, 0, 0);
            Actor.drawItemIcon(panelType, x + 122, y - 21, shift);
            font.fontStyle = 0;
            if (effects.counter > 2) {
                if (wide) {
                    font.drawText(screen, getText(2, 0 + panelType), x + (showSlot && slotIcon >= 0 ? -25 : -44) - shift, y - 18, 20);
                } else {
                    font.drawText(screen, getText(2, 0 + panelType), x + 46, y - 18, 24);
                }
            } else if (Actor.focusActor != null && Actor.focusActor.state == 4) {
                // Scrolling description text
                byte[] description = getText(2, 48 + panelType - 2);
                if (effects.counter == 0) {
                    effects.scrollPos++;
                    // The scroll restarts after the text has moved 15 steps past its length; e.g.
                    // a 20-byte text wraps at step 35, moving 6 px per step.
                    if (effects.scrollPos >= description.length + 15) {
                        effects.scrollPos = 0;
                    }
                    effects.counter = 2;
                }
                int extraWidth = 0;
                // With no slot icon from 0 to 5 beside it, the description window is 10 px wider.
                if (slot < 0 || slot > 5) {
                    extraWidth = 10;
                }
                screen.setClip(x + 46 - 91 - extraWidth, y - 18 - 2, 91 + extraWidth, 12);
                font.drawText(screen, description, x + 46 - effects.scrollPos * 6, y - 18, 20);
                screen.setClip(0, 0, 240, 320);
            }
            if (slot >= 0 && slot <= 5) {
                if (!wide) {
                    images[124].drawFrame(screen, 34 + slot, x - 70 - shift, y - 24, 0, 0, 0);
                } else if (showSlot && slotIcon >= 0) {
                    images[124].drawFrame(screen, 157, x + 91 - shift, y - 50, 0, 0, 0);
                    images[124].drawFrame(screen, 34 + slot, x + 91 - shift, y - 50, 0, 0, 0);
                    font.fontStyle = 0;
                    font.drawText(screen, getText(1, 168 + slot), x + 91 - shift, y - 41, 24);
                }
            }
            if (wide) {
                if (showSlot && slotIcon >= 0) {
                    images[125].drawFrame(screen, 7 + variant, x - 27 - shift, y - 47, 0, 0, 0);
                } else {
                    images[125].drawFrame(screen, 7 + variant, x - 66 - shift, y - 25, 0, 0, 0);
                }
            }
        }
        if (showSlot && slotIcon >= 0 && images[126 + slotIcon] != null) {
            images[124].drawFrame(screen, 44, x + iconShift, y, 0, 0, 0);
            images[126 + slotIcon].drawFrame(screen, 0, x - 114 + iconShift, y - 46, 0, 0, 0);
        }
        return 0;
    }

    /**
     * Asking for state 8 from free play with no script opens menu 12 instead. In that case
     * previousState stays unchanged.
     */
    public static void setState(int state, int frame, int param) {
        if (gameState == 10 && state == 8 && scriptActive == 0) {
            openMenu(12);
            return;
        }
        previousState = gameState;
        gameState = state;
        stateFrame = frame;
        stateParam = param;
    }

    public static void setOverlay(int overlay) {
        // The previous overlay is kept so updateFrame can spot the frame an overlay closes.
        previousOverlay = overlayState;
        overlayState = overlay;
    }

    /**
     * Forty particles are created on first use: x from 0 to 119, y spread in 6 px bands (6*i plus
     * 0 to 5), size 1 to 3, and a color from the first three entries.
     */
    private static void drawParticles(int top, int height) {
        if (particles == null) {
            particles = new int[40][];
            for (int index = 0; index < 40; index++) {
                particles[index] = new int[4];
                particles[index][0] = abs(randomGenerator.nextInt() % 120);
                particles[index][1] = 240 * index / 40 + abs(randomGenerator.nextInt()) % 6;
                particles[index][2] = abs(randomGenerator.nextInt()) % 20 % 3 + 1;
                particles[index][3] = colors[abs(randomGenerator.nextInt()) % 3];
            }
        }
        for (int index = 0; index < 40; index++) {
            // nextInt() % 4 can be negative, so x drifts by -3 to 3 and may go below zero.
            particles[index][0] += randomGenerator.nextInt() % 4;
            particles[index][1] += abs(randomGenerator.nextInt() % 2) + 1;
            // A particle past y 240 restarts near the top at a new random x.
            if (particles[index][1] > 240) {
                particles[index][0] = abs(randomGenerator.nextInt()) % 120;
                particles[index][1] = abs(randomGenerator.nextInt()) % 6;
            }
        }
        // Each particle is drawn twice, shifted by half the screen
        for (int copy = 0; copy < 2; copy++) {
            int offsetY = copy * 160;
            for (int index = 0; index < 40; index++) {
                screen.setColor(particles[index][3]);
                int particleX;
                // Negative x is moved up by 240 before the modulo, because Java's % keeps the
                // sign.
                if ((particleX = particles[index][0] + copy * 120) < 0) {
                    particleX += 240;
                }
                // y wraps inside height - 3, so height must be greater than 3; e.g. top 40 and
                // height 106 give rows 40 to 142.
                screen.fillRect(particleX % 240, top + (particles[index][1] + offsetY) % (height - 3), particles[index][2], particles[index][2]);
            }
        }
    }

    private static void drawGradientBand(Graphics graphics, int fillColor, int bandColor, int x, int y, int width, int height, int bandHeight) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(bandColor);
        // The rounded band is centered on the bottom edge; e.g. height 120 and band 30 cover y 105
        // to 135.
        graphics.fillRoundRect(x, y + height - (bandHeight >> 1), width, bandHeight, width, bandHeight);
    }

    private static void startTransition(int type, int item, int category, int music) {
        // Resetting stateFrame makes drawTransition rebuild its background buffer on the next
        // frame.
        stateFrame = 0;
        transitionType = type;
        transitionItem = item;
        transitionCategory = category;
        if (music != -1) {
            playMusic(music, -1, 1);
        }
        // The player's animation and position and slot 39's animation are saved so endTransition
        // can put them back.
        Actor.savedAnimations[0] = Actor.player.animations[0];
        Actor.savedX = Actor.player.posX[0];
        Actor.savedY = Actor.player.posY[0];
        if (actorSlots[39] != null) {
            Actor.savedAnimations[1] = actorSlots[39].animations[0];
        }
    }

    private static void endTransition() {
        sceneRestored = true;
        transitionType = 0;
        for (int index = 0; index < effects.slotCount; index++) {
            // Restores flag 4 on every effects slot, since drawTransition clears it on the spark
            // slots.
            effects.flags[index] |= 4;
        }
        // In state 8 the player keeps the animation and position set during the transition.
        if (gameState != 8) {
            Actor.player.changeAnimation(Actor.savedAnimations[0] & 0xff);
            Actor.player.posX[0] = Actor.savedX;
            Actor.player.posY[0] = Actor.savedY;
        }
        if (actorSlots[39] != null) {
            actorSlots[39].changeAnimation(Actor.savedAnimations[1] & 0xff);
        }
    }

    private static void drawTransition() {
        // Bit set of the layers drawn for each transition type
        int layers = 0;
        if (transitionType == 1) {
            layers = 1;
        } else if (transitionType == 2) {
            layers = 3;
        } else if (transitionType == 3) {
            layers = 108;
            // The sound call runs on every frame of the transition, not only the first.
            playEffectSound(24);
        } else if (transitionType == 4) {
            layers = 76;
            playEffectSound(24);
        } else if (transitionType == 5) {
            layers = 124;
            playEffectSound(23);
        } else if (transitionType == 6) {
            layers = 32;
        }
        // The buffer is composed only on the first frame, and later frames just blit it.
        if (stateFrame == 0) {
            if ((layers & 1) != 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
            } else if ((layers & 4) != 0) {
                images[124].drawFrame(bufferGraphics, 144, 120, 120, 0, 0, 0);
            }
            if ((layers & 2) != 0) {
                drawGradientBand(bufferGraphics, 8546346, 16445296, 88, 0, 64, 120, 30);
            }
            if ((layers & 8) != 0) {
                drawGradientBand(bufferGraphics, 8543073, 7505042, 77, 0, 86, 120, 42);
                drawGradientBand(bufferGraphics, 16741397, 16772470, 88, 0, 64, 120, 30);
            }
            if ((layers & 0x10) != 0) {
                drawGradientBand(bufferGraphics, 3103937, 7319537, 0, 0, 32, 130, 20);
                drawGradientBand(bufferGraphics, 3103937, 7319537, 208, 0, 32, 130, 20);
            }
            if ((layers & 4) != 0) {
                images[124].drawFrame(bufferGraphics, 145, 120, 120, 0, 0, 0);
                font.fontStyle = 1;
                font.drawText(bufferGraphics, getTextString(1, 220), 120, 4, 17);
            }
            stateFrame++;
        }
        // Type 6 skips the blit, because updateFrame calls it after drawing the normal scene so
        // that only particles are laid over it.
        if (transitionType != 6) {
            blitBackground(0, 0, 240, 240, 0, 40);
        }
        if ((layers & 1) != 0) {
            Actor.player.refresh();
            Actor.player.draw(screen, 0, 0, 0);
        } else if ((layers & 8) != 0) {
            Actor.player.changeAnimation(44);
            Actor.player.refresh();
            Actor.player.drawSlot(screen, 0, 120, 160);
        }
        if ((layers & 0x40) != 0) {
            for (int index = 0; index < 8; index++) {
                // A spark that is not on animation 19 restarts with new random offsets; e.g. index
                // 2 gets x 10 to 19 and y 5 to 9.
                if (effects.animations[index] != 19) {
                    effects.setAnimation(index, 19);
                    sparkOffsets[index][0] = (byte) (10 * (index / 2) - sign(index - 4) * 2 * 10 * (index % 2) + abs(randomGenerator.nextInt() % 10));
                    sparkOffsets[index][1] = (byte) (5 * (index / 2) + abs(randomGenerator.nextInt() % 5));
                } else {
                    effects.flags[index] &= ~4;
                    effects.advanceFrame(index);
                    effects.drawSlot(screen, index, 5 + sparkOffsets[index][0], 135 + (sparkOffsets[index][1] & 0xff));
                    effects.drawSlot(screen, index, 195 + sparkOffsets[index][0], 135 + (sparkOffsets[index][1] & 0xff));
                    // A finished spark is set to animation 0, so it restarts at a new spot on the
                    // next frame.
                    if (effects.isFinished(index)) {
                        effects.animations[index] = 0;
                    }
                }
            }
        }
        if (transitionItem != -1) {
            Actor.drawItemInfo(transitionItem, transitionCategory, 0, 43, 132, itemCounts[transitionCategory][transitionItem], -1, 1);
        }
        if ((layers & 0x20) != 0) {
            drawParticles(40, 106);
        }
    }
}
