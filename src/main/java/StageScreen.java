/*
 * Runs scripted cutscenes for a level. loadStage fills per-row command tables through setCell,
 * enterStage starts a row, and updateStage runs the command at (currentStage, currentStep) once
 * per call, moving on through advanceStep when that command is done. A step's arg picks the acting
 * character and the portrait drawn beside dialogue. Its value, extra and duration carry positions,
 * page numbers, indexes or frame counts, depending on the type. Text steps wait for
 * handleKeyRelease, type 23 steps wait for handleKeyPress, and triggered flags armed by type 6
 * steps are polled each update to start more rows or light key hints, which selectNode positions
 * and renderNodes draws. resetState must run before loadStage for a level with text pages, because
 * initStageData writes those pages into textBox.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen {
    /**
     * True while a row is running. updateStage only runs commands, and handleKeyPress and
     * handleKeyRelease only react, while it is set. enterStage and type 17 steps set it; type 1,
     * 28 and 32 steps and resetState clear it.
     */
    private boolean active;
    /**
     * Set by a type 22 step with subtype 0 and cleared by subtype 1 or by entering a row. Inside
     * this class it is only read through isLocked.
     */
    private boolean locked;
    /**
     * Command type of each step, indexed [row][step]. The parallel arrays cellSubtypes, cellArgs,
     * cellValues, cellExtras and cellDurations hold that step's operands at the same indexes;
     * allocateCellRow replaces them together and setCell writes them together.
     */
    private byte[][] cellTypes;
    /**
     * One flag per row, set when the row is entered and cleared when a type 1, 28 or 32 step ends
     * it. updateStage runs a row only while both this flag and active are true.
     */
    private boolean[] activated;
    private byte[][] cellSubtypes;
    /**
     * Per-step selector read in several ways: pickActor and pickSecondaryActor map it to the
     * acting characters, render maps 0, 2 and 99 to a portrait beside text, type 2 subtypes 1 and
     * 5 treat 1 as a facing reversal, type 15 subtype 28 treats -1 as a fixed position, and type
     * 17 treats -1 as leaving the hero's state alone.
     */
    private byte[][] cellArgs;
    /**
     * First operand: a world x, a text page number, a row to jump to, a trigger or npc index, a
     * health or score value, or a sprite sheet number, depending on the type.
     */
    private int[][] cellValues;
    /**
     * Second operand, mostly a y coordinate or the upper bound of a range; for type 21 it is the
     * second itemLevels entry.
     */
    private int[][] cellExtras;
    /**
     * Frame count for timed steps; types 5, 9 and 15 read it as a facing code, type 6 as the
     * trigger index it arms, and type 16 as an actors index.
     */
    private int[][] cellDurations;
    /**
     * Flags armed by type 6 steps whose value is -1, indexed by that step's duration. While a flag
     * is set and the hero is grounded, the level-specific code at the end of updateStage and
     * render acts on it.
     */
    private boolean[] triggered;
    /**
     * One-shot guards for the trigger code in updateStage, sized by initStageData to at least one
     * element. Unlike the other tables, it is public.
     */
    public boolean[] doneFlags;
    /**
     * One flag per node group that decides whether renderNodes draws it. selectNode sets it;
     * clearNode, clearNodeLit, type 13 steps (through LevelManager.cutscene) and the trigger code
     * clear it.
     */
    private boolean[] nodeLit;
    /**
     * Per hint, whether selectNode recomputes its position around the hero. renderNodes does not
     * read it, so a disabled hint in a lit group is still drawn at its setNode position.
     */
    private boolean[][] nodeEnabled;
    /**
     * Per hint type, indexed [group][hint]; it picks the layout in selectNode, the fill colour in
     * renderNodes and which digit cell of helpNumImage is drawn.
     */
    private int[][] nodeTypes;
    /**
     * World coordinates of each hint, together with nodeY. selectNode overwrites them for enabled
     * hints of types 0 to 9, so the positions written in loadStage only last for disabled hints
     * and types of 10 and above.
     */
    private int[][] nodeX;
    private int[][] nodeY;
    /**
     * Temporary page text used only inside initStageData, which sets both back to null before it
     * returns.
     */
    private String[] infoLines;
    private String infoText;
    /**
     * Calls spent on the current step, reset to 0 by advanceStep and retreatStep. The level 1
     * trigger code also uses it as a counter, and render reads it to bob the hint arrow, so those
     * uses share its value with step timing.
     */
    private int stepCount;
    /**
     * Counts renderNodes passes between two swaps of pulseColor.
     */
    private int blinkCounter;
    /**
     * Set once a step has issued its one-shot action, so later calls only poll for completion;
     * every step change clears it.
     */
    private boolean waiting;
    /**
     * Row and step being run. Commands that end a row set both back to 0, so after a row ends they
     * index row 0 until another row is entered.
     */
    private int currentStage;
    private int currentStep;
    /**
     * Last group passed to selectNode, kept for getCurrentNode.
     */
    private int currentNode;
    /**
     * Full height of each letterbox bar, computed in resetState.
     */
    private int bannerMaxHeight;
    /**
     * Current bar height, changed only in render (by 10 per call) and zeroed by resetState and the
     * type 1 and 32 steps.
     */
    private int bannerHeight;
    /**
     * Only one of the two bar animations runs at a time: entering a row starts growing and stops
     * shrinking, and a type 28 step does the reverse.
     */
    private boolean bannerGrowing;
    private boolean bannerShrinking;
    /**
     * Player2 the current step acts on, chosen again by pickActor on every step change; it can be
     * the hero, the companion or an entry of LevelManager.actors.
     */
    private Player2 actor;
    /**
     * Character driven by type 101 steps whose arg is 1, chosen by pickSecondaryActor on every
     * step change.
     */
    private Creature secondaryActor;
    private PagedText textBox;
    /**
     * Next page shown by a type 4 step; it wraps to 0 after the last page, so successive type 4
     * steps cycle through all pages.
     */
    private int spriteIndex;
    /**
     * Set once a text step has put its page into textBox. It stays set until handleKeyRelease
     * advances, so the page is only set once per step.
     */
    private boolean textShown;
    /**
     * Reported by isFinished. Clearing the tables sets it true, loading level 1 clears it, and
     * type 18 steps set or clear it.
     */
    private boolean finished;
    /**
     * Intensity of the hint fill colour. It starts at 100, and renderNodes then alternates it
     * between 255 and 150.
     */
    private int pulseColor = 100;

    /**
     * Returns the player to a blank state before a level is loaded. Indexes and counters go to 0,
     * the bars close, new placeholder actors and a new PagedText are created, and active is
     * cleared. The cell and node tables are left for loadStage to replace.
     */
    public final void resetState() {
        this.currentStage = 0;
        this.currentStep = 0;
        this.currentNode = 0;
        this.stepCount = 0;
        this.waiting = false;
        this.spriteIndex = 0;
        // Integer division runs left to right: with canvasHeight 320 this is 320*375 = 120000,
        // /1000 = 120, /2 = 60 pixels for each of the two bars, together covering 37.5% of the
        // screen.
        this.bannerMaxHeight = GameCanvas2.canvasHeight * 375 / 1000 / 2;
        this.bannerGrowing = false;
        this.bannerShrinking = false;
        this.bannerHeight = 0;
        // Because pickActor can return LevelManager.hero, the companion or an actors entry, these
        // resetState calls can reset one of the level's shared characters, not only a placeholder.
        if (this.actor != null) {
            this.actor.resetState();
            this.actor = null;
        }
        this.actor = new Player2();
        if (this.secondaryActor != null) {
            this.secondaryActor.resetState();
            this.secondaryActor = null;
        }
        this.secondaryActor = new Creature();
        this.textBox = new PagedText();
        this.textBox.setScrollMode((byte) 2, 5, 1, false);
        this.infoText = null;
        this.active = false;
    }

    /**
     * Drops every table, the text box, both actors and two portrait images, then rebuilds minimal
     * empty tables. Afterwards textBox, actor and secondaryActor are null, so resetState has to
     * run again before loadStage builds a level with text pages.
     */
    public final void release() {
        this.cellTypes = null;
        this.activated = null;
        this.cellSubtypes = null;
        this.cellArgs = null;
        this.cellValues = null;
        this.cellExtras = null;
        this.cellDurations = null;
        this.triggered = null;
        this.nodeLit = null;
        this.nodeTypes = null;
        this.nodeX = null;
        this.nodeY = null;
        if (this.infoLines != null) {
            for (int i = 0; i < this.infoLines.length; i++) {
                this.infoLines[i] = null;
            }
        }
        this.infoLines = null;
        this.infoText = null;
        this.doneFlags = null;
        this.finished = true;
        this.textBox.clear();
        this.textBox = null;
        // Because these actors may be shared level characters, this also clears the sheet field of
        // whatever character was last picked.
        this.secondaryActor.sheet = null;
        this.secondaryActor = null;
        this.actor.sheet = null;
        this.actor = null;
        GameCanvas.headSmrImage = null;
        GameCanvas.headXiaoyingImage = null;
        // With every count 0, initStageData builds zero-row cell tables and one-element triggered
        // and doneFlags arrays and skips the text block, which matters because textBox is already
        // null here. allocateNodeFlags(0) leaves zero-length node arrays, so the trigger loops and
        // renderNodes have nothing to act on.
        this.initStageData(0, 0, 0, 0);
        this.allocateNodeFlags(0);
    }

    /**
     * Sets only the flag; unlike enterStage it neither picks actors, marks a row as entered nor
     * opens the bars.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Builds the command tables for one level. Everything is first cleared to the empty layout of
     * release with finished true, so a level without a case here gets no rows. Otherwise
     * initStageData sizes the tables, each allocateCellRow and setCell block writes one row, and
     * allocateNodeRow and setNode blocks describe key-hint groups. initStageData chooses the text
     * resource from LevelManager.currentLevel, not from levelId, so the pages only match the rows
     * when the two are equal.
     */
    public final void loadStage(byte levelId) {
        this.cellTypes = null;
        this.activated = null;
        this.cellSubtypes = null;
        this.cellArgs = null;
        this.cellValues = null;
        this.cellExtras = null;
        this.cellDurations = null;
        this.triggered = null;
        this.nodeLit = null;
        this.nodeTypes = null;
        this.nodeX = null;
        this.nodeY = null;
        this.infoLines = null;
        this.doneFlags = null;
        this.finished = true;
        this.initStageData(0, 0, 0, 0);
        this.allocateNodeFlags(0);
        switch (levelId) {
            case 1:
                this.finished = false;
                // Level 1 has 10 rows, 29 text pages, 3 trigger flags and 3 done flags. Each
                // setCell gives row, step, type, subtype, value, extra, duration and arg in that
                // order.
                this.initStageData(10, 29, 3, 3);
                this.allocateCellRow(0, 40);
                // Type 8 subtype 1 clears the flip of the actor for arg 0, the hero, and moves on
                // in the same call.
                this.setCell(0, 0, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                // Type 14 calls trySpawnActor with subtype 3 at (280, 264); subtypes 3 and 10 map
                // to spawn type 0.
                this.setCell(0, 1, (byte) 14, (byte) 3, 280, 264, 0, (byte) -1);
                this.setCell(0, 2, (byte) 14, (byte) 7, 310, 264, 0, (byte) -1);
                // Type 2 subtype 0 with duration 0 sets state 0 and advances in the same call. In
                // levels 1 and 11, arg 11 makes that actor LevelManager.actors[1].
                this.setCell(0, 3, (byte) 2, (byte) 0, 0, 0, 0, (byte) 11);
                // Type 0 subtype 1 makes the camera follow the companion (arg 1) and waits until
                // the camera position equals its target.
                this.setCell(0, 4, (byte) 0, (byte) 1, 0, 0, 0, (byte) 1);
                // Type 3 shows text page 2 and waits for handleKeyRelease. Arg 1 also selects the
                // companion as actor, but render only draws a portrait for args 0, 2 and 99.
                this.setCell(0, 5, (byte) 3, (byte) 0, 2, 0, 0, (byte) 1);
                this.setCell(0, 6, (byte) 2, (byte) 1, 0, 0, 5, (byte) 1);
                this.setCell(0, 7, (byte) 2, (byte) 11, 0, 0, 14, (byte) 2);
                // Type 22 subtype 0 sets locked; the subtype 1 step two steps later clears it
                // again.
                this.setCell(0, 8, (byte) 22, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(0, 9, (byte) 3, (byte) 0, 3, 0, 0, (byte) 0);
                this.setCell(0, 10, (byte) 22, (byte) 1, 0, 0, 0, (byte) -1);
                this.setCell(0, 11, (byte) 2, (byte) 5, 0, 0, 10, (byte) 1);
                this.setCell(0, 12, (byte) 3, (byte) 0, 4, 0, 0, (byte) 1);
                this.setCell(0, 13, (byte) 10, (byte) 0, 0, 0, 0, (byte) 1);
                this.setCell(0, 14, (byte) 3, (byte) 0, 5, 0, 0, (byte) 2);
                // Type 15 subtype 28 with arg -1 places the marker at the given (280, 264) instead
                // of at the actor.
                this.setCell(0, 15, (byte) 15, (byte) 28, 280, 264, 1, (byte) -1);
                this.setCell(0, 16, (byte) 2, (byte) 5, 0, 0, 0, (byte) 2);
                // Duration -1 issues the walk of actors[1] toward x 200 (when it is grounded) and
                // advances at once, so the following steps run while it is still walking.
                this.setCell(0, 17, (byte) 2, (byte) 1, 200, 264, -1, (byte) 11);
                // Type 0 subtype 2 follows the hero and, once the camera sits on its target, also
                // switches the camera mode to 1.
                this.setCell(0, 18, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(0, 19, (byte) 2, (byte) 1, 200, 264, 0, (byte) 11);
                this.setCell(0, 20, (byte) 3, (byte) 0, 6, 0, 0, (byte) 0);
                this.setCell(0, 21, (byte) 3, (byte) 0, 7, 0, 0, (byte) 0);
                this.setCell(0, 22, (byte) 3, (byte) 0, 8, 0, 0, (byte) 11);
                this.setCell(0, 23, (byte) 3, (byte) 0, 9, 0, 0, (byte) 0);
                this.setCell(0, 24, (byte) 2, (byte) 1, 150, 264, 0, (byte) 11);
                this.setCell(0, 25, (byte) 3, (byte) 0, 10, 0, 0, (byte) 0);
                this.setCell(0, 26, (byte) 14, (byte) 3, 850, 264, 0, (byte) -1);
                // Type 8 subtype 0 sets the flip of actors[0] (arg 2), and the next step does the
                // same for actors[1] (arg 11).
                this.setCell(0, 27, (byte) 8, (byte) 0, 0, 0, 0, (byte) 2);
                this.setCell(0, 28, (byte) 8, (byte) 0, 0, 0, 0, (byte) 11);
                // Type 12 lights node group 0 through selectNode, placing its hints around the
                // hero; the type 13 step two steps later hides it again.
                this.setCell(0, 29, (byte) 12, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(0, 30, (byte) 3, (byte) 0, 11, 0, 0, (byte) -1);
                this.setCell(0, 31, (byte) 13, (byte) 0, 0, 0, 0, (byte) -1);
                // Type 6 with value -1 clamps the actor to the current screen span and arms
                // triggered[0], the index coming from the duration 0. This step clamps the hero,
                // and the next one clamps actors[1].
                this.setCell(0, 32, (byte) 6, (byte) 0, -1, -1, 0, (byte) 0);
                this.setCell(0, 33, (byte) 6, (byte) 0, -1, -1, 0, (byte) 11);
                // Type 31 sets the health of actors[1] (arg 11) to 50.
                this.setCell(0, 34, (byte) 31, (byte) 0, 50, 0, 0, (byte) 11);
                // Type 16 sets LevelManager.actors[1].awake, indexed by the duration 1, not by the
                // arg.
                this.setCell(0, 35, (byte) 16, (byte) 0, 0, 0, 1, (byte) 11);
                // Row 0 ends here. The trigger 0 code in updateStage, armed a few steps earlier,
                // later enters rows 1 and 4.
                this.setCell(0, 36, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(1, 6);
                this.setCell(1, 0, (byte) 2, (byte) 1, 215, 264, 0, (byte) 0);
                this.setCell(1, 1, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 2, (byte) 2, (byte) 22, 0, 0, 0, (byte) 0);
                this.setCell(1, 3, (byte) 3, (byte) 0, 14, 0, 0, (byte) 0);
                this.setCell(1, 4, (byte) 2, (byte) 23, 0, 0, 4, (byte) 1);
                // Type 17 jumps straight to row 5 at step 0 without closing the bars; arg -1 skips
                // the hero's state reset.
                this.setCell(1, 5, (byte) 17, (byte) 0, 5, 0, 0, (byte) -1);
                this.allocateCellRow(2, 4);
                this.setCell(2, 0, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(2, 1, (byte) 2, (byte) 1, 160, 264, 0, (byte) 0);
                this.setCell(2, 2, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                // Row 2 hands over to row 1 in the same way.
                this.setCell(2, 3, (byte) 17, (byte) 0, 1, 0, 0, (byte) -1);
                this.allocateCellRow(3, 30);
                // Subtypes such as 21 set the state once and then wait out the duration. With 10
                // the step advances on the 12th call, after stepCount has counted from 0 to 10.
                this.setCell(3, 0, (byte) 2, (byte) 21, 0, 0, 10, (byte) 1);
                this.setCell(3, 1, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(3, 2, (byte) 2, (byte) 22, 0, 0, 10, (byte) 1);
                // The type 21 steps that follow rewrite the itemLevels entry and layer of the
                // setting index named by the subtype.
                this.setCell(3, 3, (byte) 21, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(3, 4, (byte) 21, (byte) 1, 0, 0, 0, (byte) -1);
                this.setCell(3, 5, (byte) 21, (byte) 2, 0, 0, 0, (byte) -1);
                this.setCell(3, 6, (byte) 21, (byte) 3, 0, 0, 0, (byte) -1);
                this.setCell(3, 7, (byte) 21, (byte) 4, 0, 0, 0, (byte) -1);
                // Worked example: subtype 5, value 1 and extra 2 give itemLevels[5] = {1, 2}.
                // Since 1 < 2, upgradeProgress[5] becomes 0. Level 1 of setting 5 is what render
                // checks before drawing the hint arrow.
                this.setCell(3, 8, (byte) 21, (byte) 5, 1, 2, 0, (byte) -1);
                this.setCell(3, 9, (byte) 21, (byte) 6, 0, 0, 0, (byte) -1);
                this.setCell(3, 10, (byte) 21, (byte) 7, 0, 0, 0, (byte) -1);
                this.setCell(3, 11, (byte) 21, (byte) 8, 0, 0, 0, (byte) -1);
                this.setCell(3, 12, (byte) 21, (byte) 9, 0, 0, 0, (byte) -1);
                this.setCell(3, 13, (byte) 21, (byte) 10, 0, 0, 0, (byte) -1);
                // Type 11 subtype 0 calls loadSpriteSheet with 0 and the value, here alternating 2
                // and 3 over seven steps and ending on 2.
                this.setCell(3, 14, (byte) 11, (byte) 0, 2, 0, 0, (byte) -1);
                this.setCell(3, 15, (byte) 11, (byte) 0, 3, 0, 0, (byte) -1);
                this.setCell(3, 16, (byte) 11, (byte) 0, 2, 0, 0, (byte) -1);
                this.setCell(3, 17, (byte) 11, (byte) 0, 3, 0, 0, (byte) -1);
                this.setCell(3, 18, (byte) 11, (byte) 0, 2, 0, 0, (byte) -1);
                this.setCell(3, 19, (byte) 11, (byte) 0, 3, 0, 0, (byte) -1);
                this.setCell(3, 20, (byte) 11, (byte) 0, 2, 0, 0, (byte) -1);
                // Type 9 places the hero (arg 0) at (100, 264), clears its flip because the
                // duration is 1, sets state 0 and marks it active.
                this.setCell(3, 21, (byte) 9, (byte) 0, 100, 264, 1, (byte) 0);
                // Type 5 only moves the companion horizontally, to x 255, then unflips it and sets
                // state 0; the extra 264 is not read by this type.
                this.setCell(3, 22, (byte) 5, (byte) 0, 255, 264, 1, (byte) 1);
                this.setCell(3, 23, (byte) 2, (byte) 21, 0, 0, 10, (byte) 0);
                // These two steps call loadSpriteSheet with 1 and then 0.
                this.setCell(3, 24, (byte) 11, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(3, 25, (byte) 11, (byte) 0, 0, 0, 0, (byte) -1);
                // Type 38 sets GameCanvas.bestScore to 300.
                this.setCell(3, 26, (byte) 38, (byte) 0, 300, 0, 0, (byte) -1);
                this.setCell(3, 27, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(3, 28, (byte) 3, (byte) 0, 1, 0, 0, (byte) 0);
                this.setCell(3, 29, (byte) 17, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(4, 3);
                // Row 4 is the row entered once by the trigger 0 code: it shows pages 12 and 13
                // and then closes.
                this.setCell(4, 0, (byte) 3, (byte) 0, 12, 0, 0, (byte) -1);
                this.setCell(4, 1, (byte) 3, (byte) 0, 13, 0, 0, (byte) -1);
                this.setCell(4, 2, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(5, 24);
                this.setCell(5, 0, (byte) 14, (byte) 5, 65, 264, 0, (byte) -1);
                // In levels 1 and 11, arg 22 maps to actors[1], the same actor as arg 11.
                this.setCell(5, 1, (byte) 2, (byte) 1, 70, 264, 0, (byte) 22);
                this.setCell(5, 2, (byte) 2, (byte) 11, 0, 0, 4, (byte) 22);
                this.setCell(5, 3, (byte) 2, (byte) 11, 0, 0, 3, (byte) 22);
                this.setCell(5, 4, (byte) 2, (byte) 0, 0, 0, 3, (byte) 0);
                this.setCell(5, 5, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(5, 6, (byte) 22, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(5, 7, (byte) 12, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(5, 8, (byte) 3, (byte) 0, 15, 0, 0, (byte) 0);
                this.setCell(5, 9, (byte) 3, (byte) 0, 16, 0, 0, (byte) -1);
                this.setCell(5, 10, (byte) 13, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(5, 11, (byte) 22, (byte) 1, 0, 0, 0, (byte) -1);
                this.setCell(5, 12, (byte) 2, (byte) 11, 0, 0, 2, (byte) 0);
                this.setCell(5, 13, (byte) 22, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(5, 14, (byte) 12, (byte) 0, 3, 0, 0, (byte) -1);
                this.setCell(5, 15, (byte) 3, (byte) 0, 17, 0, 0, (byte) -1);
                this.setCell(5, 16, (byte) 13, (byte) 0, 3, 0, 0, (byte) -1);
                // Type 18 subtype 0 sets finished, which isFinished reports.
                this.setCell(5, 17, (byte) 18, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(5, 18, (byte) 22, (byte) 1, 0, 0, 0, (byte) -1);
                this.setCell(5, 19, (byte) 2, (byte) 3, 0, 0, 0, (byte) 0);
                // These two type 6 steps arm triggered[1], clamping the hero and then actors[1]
                // (arg 22) to the screen; the trigger 1 code later resets only the hero's limits.
                this.setCell(5, 20, (byte) 6, (byte) 0, -1, -1, 1, (byte) 0);
                this.setCell(5, 21, (byte) 6, (byte) 0, -1, -1, 1, (byte) 22);
                this.setCell(5, 22, (byte) 16, (byte) 0, 0, 0, 1, (byte) 22);
                this.setCell(5, 23, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(6, 8);
                // The target x is worked out when the table is built: with canvasWidth 240 it is
                // 279 - 120 = 159.
                this.setCell(6, 0, (byte) 2, (byte) 1, 279 - GameCanvas2.canvasWidth / 2, 264, 0, (byte) 0);
                this.setCell(6, 1, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                // x -1 spawns 20 pixels left of the camera, and x -2 two steps later spawns 20
                // pixels past the right screen edge.
                this.setCell(6, 2, (byte) 14, (byte) 7, -1, 264, 0, (byte) -1);
                this.setCell(6, 3, (byte) 2, (byte) 0, 0, 0, 3, (byte) 0);
                this.setCell(6, 4, (byte) 14, (byte) 5, -2, 264, 0, (byte) -1);
                this.setCell(6, 5, (byte) 2, (byte) 0, 0, 0, 3, (byte) 0);
                this.setCell(6, 6, (byte) 14, (byte) 7, -1, 264, 0, (byte) -1);
                this.setCell(6, 7, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(7, 28);
                this.setCell(7, 0, (byte) 2, (byte) 1, 403, 216, 0, (byte) 0);
                this.setCell(7, 1, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(7, 2, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(7, 3, (byte) 14, (byte) 5, 540, 125, 0, (byte) -1);
                this.setCell(7, 4, (byte) 2, (byte) 3, 0, 0, 0, (byte) 22);
                // Camera target x 325; y -1 keeps the current cameraY.
                this.setCell(7, 5, (byte) 0, (byte) 0, 325, -1, 0, (byte) 0);
                this.setCell(7, 6, (byte) 14, (byte) 7, -1, 240, 0, (byte) -1);
                // Arg 12 here and arg 13 two steps later make actors[2] and then actors[3] walk to
                // their x positions.
                this.setCell(7, 7, (byte) 2, (byte) 1, 365, 240, 0, (byte) 12);
                this.setCell(7, 8, (byte) 14, (byte) 7, -1, 240, 0, (byte) -1);
                this.setCell(7, 9, (byte) 2, (byte) 1, 335, 240, 0, (byte) 13);
                // Type 20 raises setting 10 by one level. If itemLevels[10][0] is 0 beforehand,
                // upgradeProgress[10] becomes (0 + 1) * 200 = 200.
                this.setCell(7, 10, (byte) 20, (byte) 10, 0, 0, 0, (byte) -1);
                this.setCell(7, 11, (byte) 3, (byte) 0, 18, 0, 0, (byte) -1);
                this.setCell(7, 12, (byte) 3, (byte) 0, 19, 0, 0, (byte) 0);
                this.setCell(7, 13, (byte) 3, (byte) 0, 20, 0, 0, (byte) -1);
                this.setCell(7, 14, (byte) 12, (byte) 0, 4, 0, 0, (byte) -1);
                // Type 23 has no branch in updateStage, so the row stays here until handleKeyPress
                // receives key code 35. Any other key moves the row back two steps, to the step
                // that shows page 20 and then lights group 4 again.
                this.setCell(7, 15, (byte) 23, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(7, 16, (byte) 13, (byte) 0, 4, 0, 0, (byte) -1);
                this.setCell(7, 17, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                // State 16 for the hero, held until the step advances on the 52nd call.
                this.setCell(7, 18, (byte) 2, (byte) 16, 0, 0, 50, (byte) 0);
                this.setCell(7, 19, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(8, 2);
                this.setCell(8, 0, (byte) 3, (byte) 0, 13, 0, 0, (byte) -1);
                this.setCell(8, 1, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(9, 33);
                this.setCell(9, 0, (byte) 2, (byte) 1, 770, 264, 0, (byte) 0);
                this.setCell(9, 1, (byte) 3, (byte) 0, 21, 0, 0, (byte) 0);
                this.setCell(9, 2, (byte) 3, (byte) 0, 22, 0, 0, (byte) 2);
                this.setCell(9, 3, (byte) 3, (byte) 0, 23, 0, 0, (byte) 0);
                this.setCell(9, 4, (byte) 3, (byte) 0, 24, 0, 0, (byte) 2);
                this.setCell(9, 5, (byte) 3, (byte) 0, 25, 0, 0, (byte) 0);
                this.setCell(9, 6, (byte) 3, (byte) 0, 26, 0, 0, (byte) 2);
                this.setCell(9, 7, (byte) 11, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(9, 8, (byte) 11, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(9, 9, (byte) 11, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(9, 10, (byte) 11, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(9, 11, (byte) 11, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(9, 12, (byte) 11, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(9, 13, (byte) 11, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(9, 14, (byte) 2, (byte) 24, 0, 0, 13, (byte) 0);
                this.setCell(9, 15, (byte) 3, (byte) 0, 27, 0, 0, (byte) 0);
                // Type 101 with arg 1 drives secondaryActor, which level 1 maps to npcs[0].
                // changeState(5) is issued once, and with duration 10 the step takes 12 calls.
                this.setCell(9, 16, (byte) 101, (byte) 5, 0, 0, 10, (byte) 1);
                this.setCell(9, 17, (byte) 3, (byte) 0, 28, 0, 0, (byte) 0);
                // Type 34 deactivates actors[0], selected by arg 2.
                this.setCell(9, 18, (byte) 34, (byte) 0, 0, 0, 0, (byte) 2);
                this.setCell(9, 19, (byte) 11, (byte) 0, 2, 0, 0, (byte) -1);
                this.setCell(9, 20, (byte) 11, (byte) 0, 3, 0, 0, (byte) -1);
                // Type 1 switches LevelManager.currentLevel to 11 and ends the row with the bars
                // removed at once, so the type 28 step after it is not reached this way.
                this.setCell(9, 21, (byte) 1, (byte) 11, 0, 0, 0, (byte) -1);
                this.setCell(9, 22, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                // Six key-hint groups; each setNode gives enabled, type, x and y. For types 0 to 9
                // selectNode overwrites x and y around the hero, while type 11, as in group 4,
                // keeps (400, 180).
                this.allocateNodeFlags(6);
                this.allocateNodeRow(0, 3);
                this.setNode(0, 0, true, 4, 75, 220);
                this.setNode(0, 1, true, 5, 97, 205);
                this.setNode(0, 2, true, 6, 115, 220);
                this.allocateNodeRow(1, 1);
                this.setNode(1, 0, true, 5, 97, 205);
                this.allocateNodeRow(2, 3);
                this.setNode(2, 0, true, 1, 75, 215);
                this.setNode(2, 1, true, 2, 97, 205);
                this.setNode(2, 2, true, 3, 119, 215);
                this.allocateNodeRow(3, 3);
                this.setNode(3, 0, true, 1, 241, 215);
                this.setNode(3, 1, true, 2, 263, 205);
                this.setNode(3, 2, true, 3, 285, 215);
                this.allocateNodeRow(4, 1);
                this.setNode(4, 0, true, 11, 400, 180);
                this.allocateNodeRow(5, 1);
                this.setNode(5, 0, true, 0, 400, 180);
                break;
            case 11:
                // Level 11 has 3 rows, 16 pages and one trigger; doneFlags still gets one element.
                this.initStageData(3, 16, 1, 0);
                this.allocateCellRow(0, 13);
                this.setCell(0, 0, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(0, 1, (byte) 38, (byte) 0, 0, 0, 0, (byte) -1);
                // itemLevels[5] = {2, 2}: value 2 is not below extra 2 and is not 0, so
                // upgradeProgress[5] = 100 + 2 * 100 = 300.
                this.setCell(0, 2, (byte) 21, (byte) 5, 2, 2, 0, (byte) -1);
                // itemLevels[10] = {0, 0}: not below, but the value is 0, so upgradeProgress[10]
                // is 0.
                this.setCell(0, 3, (byte) 21, (byte) 10, 0, 0, 0, (byte) -1);
                this.setCell(0, 4, (byte) 3, (byte) 0, 1, 0, 0, (byte) 0);
                this.setCell(0, 5, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(1, 37);
                this.setCell(1, 0, (byte) 2, (byte) 1, 1000, 240, 0, (byte) 0);
                this.setCell(1, 1, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 2, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(1, 3, (byte) 0, (byte) 0, 1000, -1, 0, (byte) -1);
                this.setCell(1, 4, (byte) 3, (byte) 0, 3, 0, 0, (byte) 0);
                this.setCell(1, 5, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(1, 6, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(1, 7, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                // Type 27 shakes the camera offset for 22 calls, alternating adjustCameraOffset(1,
                // true) and adjustCameraOffset(1, false).
                this.setCell(1, 8, (byte) 27, (byte) 0, 0, 0, 20, (byte) -1);
                this.setCell(1, 9, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(1, 10, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                // Type 15 subtype 20 spawns a damage burst at (815, 240); duration 1 makes it
                // unflipped. The same burst is repeated three more times with 7-call waits between
                // them.
                this.setCell(1, 11, (byte) 15, (byte) 20, 815, 240, 1, (byte) -1);
                this.setCell(1, 12, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(1, 13, (byte) 15, (byte) 20, 815, 240, 1, (byte) -1);
                this.setCell(1, 14, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(1, 15, (byte) 15, (byte) 20, 815, 240, 1, (byte) -1);
                this.setCell(1, 16, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(1, 17, (byte) 15, (byte) 20, 815, 240, 1, (byte) -1);
                this.setCell(1, 18, (byte) 22, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(1, 19, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(1, 20, (byte) 3, (byte) 0, 4, 0, 0, (byte) 0);
                this.setCell(1, 21, (byte) 22, (byte) 1, 0, 0, 0, (byte) -1);
                this.setCell(1, 22, (byte) 2, (byte) 1, 1040, 240, 0, (byte) 0);
                this.setCell(1, 23, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(1, 24, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(1, 25, (byte) 2, (byte) 0, 0, 0, 30, (byte) 0);
                this.setCell(1, 26, (byte) 2, (byte) 1, 1145, 240, 0, (byte) 0);
                this.setCell(1, 27, (byte) 3, (byte) 0, 5, 0, 0, (byte) -1);
                this.setCell(1, 28, (byte) 3, (byte) 0, 6, 0, 0, (byte) 0);
                this.setCell(1, 29, (byte) 3, (byte) 0, 7, 0, 0, (byte) 0);
                // Type 24 subtype 0 only enables trigger 4 in LevelManager.triggers, without
                // activating it.
                this.setCell(1, 30, (byte) 24, (byte) 0, 4, 0, 0, (byte) -1);
                this.setCell(1, 31, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(1, 32, (byte) 2, (byte) 22, 0, 0, 0, (byte) 0);
                this.setCell(1, 33, (byte) 3, (byte) 0, 8, 0, 0, (byte) 0);
                this.setCell(1, 34, (byte) 2, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(1, 35, (byte) 3, (byte) 0, 9, 0, 0, (byte) 0);
                this.setCell(1, 36, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(2, 14);
                this.setCell(2, 0, (byte) 2, (byte) 4, 0, 0, 0, (byte) 0);
                this.setCell(2, 1, (byte) 3, (byte) 0, 14, 0, 0, (byte) -1);
                this.setCell(2, 2, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(2, 3, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(2, 4, (byte) 3, (byte) 0, 15, 0, 0, (byte) -1);
                this.setCell(2, 5, (byte) 12, (byte) 0, 1, 0, 0, (byte) -1);
                // The key wait of level 11 expects code 48; other keys send the row back to the
                // page 15 step two steps earlier.
                this.setCell(2, 6, (byte) 23, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(2, 7, (byte) 13, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(2, 8, (byte) 2, (byte) 15, 0, 0, 15, (byte) 0);
                this.setCell(2, 9, (byte) 2, (byte) 3, 0, 0, 0, (byte) 0);
                this.setCell(2, 10, (byte) 2, (byte) 3, 0, 0, 0, (byte) 0);
                this.setCell(2, 11, (byte) 2, (byte) 1, 1413, 384, 0, (byte) 0);
                this.setCell(2, 12, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(2, 13, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateNodeFlags(3);
                this.allocateNodeRow(0, 1);
                // Group 0 is disabled, so selectNode keeps it at (1829, 378), but renderNodes
                // still draws it whenever the group is lit.
                this.setNode(0, 0, false, 5, 1829, 378);
                this.allocateNodeRow(1, 1);
                this.setNode(1, 0, true, 0, 400, 180);
                this.allocateNodeRow(2, 1);
                this.setNode(2, 0, true, 0, 400, 180);
                break;
            case 12:
                this.initStageData(4, 7, 1, 0);
                this.allocateCellRow(0, 11);
                this.setCell(0, 0, (byte) 2, (byte) 0, 0, 0, 20, (byte) 0);
                // Type 9 with arg 31 places the companion at (473, 264), flipped because the
                // duration is 0.
                this.setCell(0, 1, (byte) 9, (byte) 0, 473, 264, 0, (byte) 31);
                this.setCell(0, 2, (byte) 2, (byte) 1, 63, 264, 0, (byte) 0);
                this.setCell(0, 3, (byte) 2, (byte) 1, 319, 264, 0, (byte) 0);
                this.setCell(0, 4, (byte) 0, (byte) 0, 288, 40, 0, (byte) -1);
                this.setCell(0, 5, (byte) 3, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(0, 6, (byte) 2, (byte) 1, 560, 264, 0, (byte) 31);
                this.setCell(0, 7, (byte) 8, (byte) 0, 0, 0, 0, (byte) 31);
                // Arms triggered[0] and clamps the hero to the screen; the level 12 trigger code
                // then waits to enter row 1.
                this.setCell(0, 8, (byte) 6, (byte) 0, -1, -1, 0, (byte) 0);
                // Type 25 subtype 0 enables trigger 4 and activates it in the same step.
                this.setCell(0, 9, (byte) 25, (byte) 0, 4, 0, 0, (byte) -1);
                this.setCell(0, 10, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(1, 13);
                this.setCell(1, 0, (byte) 2, (byte) 1, 500, 264, 0, (byte) 0);
                this.setCell(1, 1, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 2, (byte) 3, (byte) 0, 1, 0, 0, (byte) -1);
                this.setCell(1, 3, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(1, 4, (byte) 3, (byte) 0, 3, 0, 0, (byte) -1);
                this.setCell(1, 5, (byte) 2, (byte) 21, 0, 0, 0, (byte) 31);
                this.setCell(1, 6, (byte) 2, (byte) 11, 0, 0, 3, (byte) 0);
                this.setCell(1, 7, (byte) 2, (byte) 11, 0, 0, 3, (byte) 0);
                this.setCell(1, 8, (byte) 2, (byte) 5, 0, 0, 0, (byte) 31);
                this.setCell(1, 9, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(1, 10, (byte) 3, (byte) 0, 4, 0, 0, (byte) 0);
                this.setCell(1, 11, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(1, 12, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(2, 6);
                this.setCell(2, 0, (byte) 2, (byte) 4, 0, 0, 0, (byte) 0);
                this.setCell(2, 1, (byte) 2, (byte) 4, 0, 0, 0, (byte) 0);
                this.setCell(2, 2, (byte) 2, (byte) 4, 0, 0, 0, (byte) 0);
                this.setCell(2, 3, (byte) 2, (byte) 1, 815, 264, 0, (byte) 0);
                this.setCell(2, 4, (byte) 3, (byte) 0, 5, 0, 0, (byte) -1);
                this.setCell(2, 5, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(3, 5);
                this.setCell(3, 0, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                // Camera target (3264, current cameraY).
                this.setCell(3, 1, (byte) 0, (byte) 0, 3264, -1, 0, (byte) -1);
                this.setCell(3, 2, (byte) 3, (byte) 0, 6, 0, 0, (byte) 0);
                this.setCell(3, 3, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(3, 4, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                break;
            case 15:
                this.initStageData(1, 0, 0, 0);
                this.allocateCellRow(0, 6);
                // Type 39 saves the game before the rest of the row runs.
                this.setCell(0, 0, (byte) 39, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(0, 1, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                // Camera target y -60 is used as given; only -1 keeps cameraY.
                this.setCell(0, 2, (byte) 0, (byte) 0, 840, -60, 0, (byte) -1);
                // Type 33 is a plain wait: with duration 10 it advances on the 12th call.
                this.setCell(0, 3, (byte) 33, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(0, 4, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(0, 5, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                break;
            case 16:
                this.initStageData(2, 12, 0, 0);
                this.allocateCellRow(0, 12);
                this.setCell(0, 0, (byte) 2, (byte) 1, 390, 216, 0, (byte) 0);
                this.setCell(0, 1, (byte) 0, (byte) 0, 330, -4, 0, (byte) -1);
                this.setCell(0, 2, (byte) 3, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(0, 3, (byte) 3, (byte) 0, 1, 0, 0, (byte) 0);
                this.setCell(0, 4, (byte) 3, (byte) 0, 2, 0, 0, (byte) -1);
                this.setCell(0, 5, (byte) 3, (byte) 0, 3, 0, 0, (byte) 0);
                this.setCell(0, 6, (byte) 3, (byte) 0, 4, 0, 0, (byte) -1);
                this.setCell(0, 7, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                // Type 6 with an explicit range (215 to 670) passes it on to setLimits and does not
                // set any trigger.
                this.setCell(0, 8, (byte) 6, (byte) 0, 215, 670, 0, (byte) 0);
                this.setCell(0, 9, (byte) 6, (byte) 0, 215, 670, 0, (byte) 51);
                this.setCell(0, 10, (byte) 16, (byte) 0, 0, 0, 6, (byte) 51);
                this.setCell(0, 11, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                this.allocateCellRow(1, 18);
                // Type 7 resets the hero's movement limits.
                this.setCell(1, 0, (byte) 7, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(1, 1, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(1, 2, (byte) 2, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 3, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 4, (byte) 2, (byte) 22, 0, 0, 10, (byte) 0);
                this.setCell(1, 5, (byte) 3, (byte) 0, 5, 0, 0, (byte) -1);
                this.setCell(1, 6, (byte) 3, (byte) 0, 6, 0, 0, (byte) 0);
                this.setCell(1, 7, (byte) 3, (byte) 0, 7, 0, 0, (byte) -1);
                this.setCell(1, 8, (byte) 3, (byte) 0, 8, 0, 0, (byte) -1);
                // Type 14 subtype 9 spawns 20 pixels left of the camera at y 216 with spawn type
                // 1.
                this.setCell(1, 9, (byte) 14, (byte) 9, -1, 216, 0, (byte) -1);
                this.setCell(1, 10, (byte) 33, (byte) 0, 0, 0, 8, (byte) 0);
                this.setCell(1, 11, (byte) 22, (byte) 0, 0, 0, 0, (byte) -1);
                this.setCell(1, 12, (byte) 3, (byte) 0, 9, 0, 0, (byte) 0);
                this.setCell(1, 13, (byte) 3, (byte) 0, 10, 0, 0, (byte) 0);
                this.setCell(1, 14, (byte) 3, (byte) 0, 11, 0, 0, (byte) 0);
                this.setCell(1, 15, (byte) 22, (byte) 1, 0, 0, 0, (byte) -1);
                this.setCell(1, 16, (byte) 2, (byte) 1, 780, 216, 0, (byte) 0);
                this.setCell(1, 17, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            case 17:
                this.initStageData(1, 1, 0, 0);
                this.allocateCellRow(0, 7);
                this.setCell(0, 0, (byte) 2, (byte) 1, 96, 144, 0, (byte) 0);
                this.setCell(0, 1, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(0, 2, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(0, 3, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 4, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 5, (byte) 2, (byte) 1, 552, 744, 0, (byte) 0);
                this.setCell(0, 6, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            case 21:
                this.initStageData(2, 16, 0, 0);
                this.allocateCellRow(0, 5);
                this.setCell(0, 0, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(0, 1, (byte) 2, (byte) 1, 48, 192, 0, (byte) 0);
                this.setCell(0, 2, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 3, (byte) 3, (byte) 0, 1, 0, 0, (byte) 0);
                this.setCell(0, 4, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                this.allocateCellRow(1, 21);
                this.setCell(1, 0, (byte) 14, (byte) 3, 3648, 216, 0, (byte) -1);
                this.setCell(1, 1, (byte) 2, (byte) 0, 0, 0, 0, (byte) 2);
                this.setCell(1, 2, (byte) 8, (byte) 0, 0, 0, 0, (byte) 2);
                this.setCell(1, 3, (byte) 2, (byte) 1, 3576, 216, 0, (byte) 0);
                this.setCell(1, 4, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(1, 5, (byte) 3, (byte) 0, 3, 0, 0, (byte) 2);
                this.setCell(1, 6, (byte) 3, (byte) 0, 4, 0, 0, (byte) 0);
                this.setCell(1, 7, (byte) 3, (byte) 0, 5, 0, 0, (byte) 2);
                this.setCell(1, 8, (byte) 3, (byte) 0, 6, 0, 0, (byte) 0);
                this.setCell(1, 9, (byte) 3, (byte) 0, 7, 0, 0, (byte) 2);
                this.setCell(1, 10, (byte) 3, (byte) 0, 8, 0, 0, (byte) 0);
                this.setCell(1, 11, (byte) 3, (byte) 0, 9, 0, 0, (byte) 2);
                this.setCell(1, 12, (byte) 3, (byte) 0, 10, 0, 0, (byte) 0);
                this.setCell(1, 13, (byte) 3, (byte) 0, 11, 0, 0, (byte) 2);
                this.setCell(1, 14, (byte) 3, (byte) 0, 12, 0, 0, (byte) 2);
                this.setCell(1, 15, (byte) 3, (byte) 0, 13, 0, 0, (byte) 0);
                this.setCell(1, 16, (byte) 3, (byte) 0, 14, 0, 0, (byte) 0);
                // pickSecondaryActor also maps arg 1 to npcs[0] in level 21, so this type 101 step
                // drives npcs[0] into state 5 for 12 calls.
                this.setCell(1, 17, (byte) 101, (byte) 5, 0, 0, 10, (byte) 1);
                this.setCell(1, 18, (byte) 3, (byte) 0, 15, 0, 0, (byte) 0);
                // Switches to level 22 and ends the row.
                this.setCell(1, 19, (byte) 1, (byte) 22, 0, 0, 0, (byte) -1);
                this.setCell(1, 20, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                this.allocateNodeFlags(1);
                this.allocateNodeRow(0, 1);
                // The only group of level 21 is disabled, so selectNode keeps it at (1152, 168).
                this.setNode(0, 0, false, 0, 1152, 168);
                break;
            case 22:
                this.initStageData(1, 4, 0, 0);
                this.allocateCellRow(0, 9);
                // Type 2 subtype 30 issues nothing: it waits for the hero to leave the ground and
                // then to return to state 0.
                this.setCell(0, 0, (byte) 2, (byte) 30, 0, 0, 0, (byte) 0);
                this.setCell(0, 1, (byte) 2, (byte) 22, 0, 0, 0, (byte) 0);
                this.setCell(0, 2, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 3, (byte) 3, (byte) 0, 1, 0, 0, (byte) 0);
                this.setCell(0, 4, (byte) 2, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 5, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 6, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(0, 7, (byte) 3, (byte) 0, 3, 0, 0, (byte) 0);
                this.setCell(0, 8, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            case 26:
                this.initStageData(2, 6, 0, 0);
                this.allocateCellRow(0, 15);
                this.setCell(0, 0, (byte) 2, (byte) 1, 265, 192, 0, (byte) 0);
                this.setCell(0, 1, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                // With arg 2, type 101 drives LevelManager.npcs[value], here npcs[0], into state
                // 22; duration 0 advances in the same call.
                this.setCell(0, 2, (byte) 101, (byte) 22, 0, 0, 0, (byte) 2);
                this.setCell(0, 3, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(0, 4, (byte) 2, (byte) 4, 0, 0, 0, (byte) 0);
                this.setCell(0, 5, (byte) 0, (byte) 0, 295, -1, 0, (byte) -1);
                this.setCell(0, 6, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                // In levels 16 and 26, arg 52 selects actors[6]. Since it is not 0, 2 or 99, no
                // portrait is drawn beside this page.
                this.setCell(0, 7, (byte) 3, (byte) 0, 1, 0, 0, (byte) 52);
                this.setCell(0, 8, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(0, 9, (byte) 3, (byte) 0, 3, 0, 0, (byte) 52);
                this.setCell(0, 10, (byte) 6, (byte) 0, 235, 630, 0, (byte) 0);
                this.setCell(0, 11, (byte) 6, (byte) 0, 235, 630, 0, (byte) 52);
                this.setCell(0, 12, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(0, 13, (byte) 16, (byte) 0, 0, 0, 6, (byte) 52);
                this.setCell(0, 14, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                this.allocateCellRow(1, 22);
                this.setCell(1, 0, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(1, 1, (byte) 2, (byte) 4, 0, 0, 0, (byte) 0);
                this.setCell(1, 2, (byte) 0, (byte) 1, 0, 0, 0, (byte) 52);
                this.setCell(1, 3, (byte) 2, (byte) 32, 0, 0, 7, (byte) 52);
                this.setCell(1, 4, (byte) 3, (byte) 0, 4, 0, 0, (byte) 52);
                // Type 35 sets both camera speeds to 32; the type 36 step two steps later restores
                // the defaults.
                this.setCell(1, 5, (byte) 35, (byte) 0, 32, 32, 0, (byte) -1);
                this.setCell(1, 6, (byte) 0, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 7, (byte) 36, (byte) 0, 0, 0, 0, (byte) -1);
                // Type 31 sets the hero's health to 100.
                this.setCell(1, 8, (byte) 31, (byte) 0, 100, 0, 0, (byte) 0);
                this.setCell(1, 9, (byte) 2, (byte) 17, 0, 0, 0, (byte) 52);
                this.setCell(1, 10, (byte) 2, (byte) 30, 0, 0, 0, (byte) 0);
                this.setCell(1, 11, (byte) 2, (byte) 22, 0, 0, 0, (byte) 0);
                this.setCell(1, 12, (byte) 33, (byte) 0, 0, 0, 10, (byte) -1);
                this.setCell(1, 13, (byte) 2, (byte) 19, 0, 0, 7, (byte) 52);
                // Type 9 with arg 99 places the companion at (0, 10) unflipped, in state 21, and
                // marks it active.
                this.setCell(1, 14, (byte) 9, (byte) 21, 0, 10, 1, (byte) 99);
                this.setCell(1, 15, (byte) 3, (byte) 0, 5, 0, 0, (byte) -1);
                this.setCell(1, 16, (byte) 34, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(1, 17, (byte) 15, (byte) 28, 0, 0, 1, (byte) 99);
                this.setCell(1, 18, (byte) 2, (byte) 22, 0, 0, 0, (byte) 99);
                this.setCell(1, 19, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                // Switches to level 31 and ends the row.
                this.setCell(1, 20, (byte) 1, (byte) 31, 0, 0, 0, (byte) -1);
                this.setCell(1, 21, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            case 31:
                this.initStageData(2, 5, 0, 0);
                this.allocateCellRow(0, 7);
                this.setCell(0, 0, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(0, 1, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                // Arg 99 draws headXiaoyingImage beside the page. Level 31 has no actor mapping,
                // so pickActor returns a new Player2 for these steps.
                this.setCell(0, 2, (byte) 3, (byte) 0, 1, 0, 0, (byte) 99);
                this.setCell(0, 3, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(0, 4, (byte) 3, (byte) 0, 3, 0, 0, (byte) 99);
                this.setCell(0, 5, (byte) 3, (byte) 0, 4, 0, 0, (byte) 0);
                this.setCell(0, 6, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            case 37:
                this.initStageData(2, 4, 0, 0);
                this.allocateCellRow(0, 13);
                this.setCell(0, 0, (byte) 2, (byte) 1, 300, 264, 0, (byte) 0);
                // Explicit limits 144 to 456 for the hero; no trigger is armed.
                this.setCell(0, 1, (byte) 6, (byte) 0, 144, 456, 0, (byte) 0);
                this.setCell(0, 2, (byte) 15, (byte) 28, 396, 264, 1, (byte) -1);
                this.setCell(0, 3, (byte) 14, (byte) 10, 396, 264, 0, (byte) -1);
                // With duration 5 this wait advances on the 7th call.
                this.setCell(0, 4, (byte) 33, (byte) 0, 0, 0, 5, (byte) -1);
                this.setCell(0, 5, (byte) 3, (byte) 0, 0, 0, 0, (byte) 0);
                this.setCell(0, 6, (byte) 3, (byte) 0, 1, 0, 0, (byte) 52);
                this.setCell(0, 7, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(0, 8, (byte) 15, (byte) 28, 204, 264, 1, (byte) -1);
                this.setCell(0, 9, (byte) 14, (byte) 10, 204, 264, 0, (byte) -1);
                // These two steps wake actors[0] and actors[1], using their durations as indexes.
                this.setCell(0, 10, (byte) 16, (byte) 0, 0, 0, 0, (byte) 52);
                this.setCell(0, 11, (byte) 16, (byte) 0, 0, 0, 1, (byte) 52);
                this.setCell(0, 12, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                this.allocateCellRow(1, 4);
                this.setCell(1, 0, (byte) 2, (byte) 0, 0, 0, 5, (byte) 0);
                this.setCell(1, 1, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                this.setCell(1, 2, (byte) 3, (byte) 0, 3, 0, 0, (byte) 0);
                this.setCell(1, 3, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            case 40:
                this.initStageData(1, 11, 0, 0);
                this.allocateCellRow(0, 24);
                // Subtype 12 maps to spawn type 22 in trySpawnActor.
                this.setCell(0, 0, (byte) 14, (byte) 12, 696, 216, 0, (byte) -1);
                this.setCell(0, 1, (byte) 2, (byte) 1, 324, 264, 0, (byte) 0);
                // Arg 2 drives npcs[12], the value, into state 22 and advances at once.
                this.setCell(0, 2, (byte) 101, (byte) 22, 12, 0, 0, (byte) 2);
                this.setCell(0, 3, (byte) 2, (byte) 0, 0, 0, 10, (byte) 0);
                this.setCell(0, 4, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(0, 5, (byte) 2, (byte) 1, 420, 240, 0, (byte) 0);
                this.setCell(0, 6, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                this.setCell(0, 7, (byte) 2, (byte) 1, 504, 216, 0, (byte) 0);
                this.setCell(0, 8, (byte) 0, (byte) 0, 480, -1, 0, (byte) -1);
                this.setCell(0, 9, (byte) 3, (byte) 0, 0, 0, 0, (byte) 2);
                this.setCell(0, 10, (byte) 3, (byte) 0, 1, 0, 0, (byte) 2);
                this.setCell(0, 11, (byte) 3, (byte) 0, 2, 0, 0, (byte) 0);
                this.setCell(0, 12, (byte) 3, (byte) 0, 3, 0, 0, (byte) 2);
                this.setCell(0, 13, (byte) 3, (byte) 0, 4, 0, 0, (byte) 0);
                this.setCell(0, 14, (byte) 3, (byte) 0, 5, 0, 0, (byte) 2);
                this.setCell(0, 15, (byte) 3, (byte) 0, 6, 0, 0, (byte) 2);
                this.setCell(0, 16, (byte) 3, (byte) 0, 7, 0, 0, (byte) 2);
                this.setCell(0, 17, (byte) 3, (byte) 0, 8, 0, 0, (byte) 0);
                this.setCell(0, 18, (byte) 3, (byte) 0, 9, 0, 0, (byte) 2);
                // In level 40, arg 53 selects actors[0]; state 21 is held until the 34th call
                // because the duration is 32.
                this.setCell(0, 19, (byte) 2, (byte) 21, 0, 0, 32, (byte) 53);
                this.setCell(0, 20, (byte) 2, (byte) 0, 0, 0, 0, (byte) 53);
                this.setCell(0, 21, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                this.setCell(0, 22, (byte) 16, (byte) 0, 0, 0, 0, (byte) 53);
                this.setCell(0, 23, (byte) 28, (byte) 0, 0, 0, 0, (byte) 0);
                break;
            default:
                break;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Chooses the Player2 a step acts on from its arg and LevelManager.currentLevel. Arg 0 gives
     * the hero, a level's table can map other args to the companion or an actors entry, and a null
     * result falls back to the hero. An arg with no mapping, such as -1 in level 1 or 99 in level
     * 31, yields a newly constructed Player2 instead of a level character.
     */
    private Player2 pickActor(int stage, int step) {
        Player2 picked = new Player2();
        if (this.cellArgs[stage][step] == 0) {
            picked = LevelManager.hero;
        }

        // None of the tables lists 0, so arg 0 always keeps the hero chosen above.
        switch (LevelManager.currentLevel) {
            case 1:
            case 11:
                switch (this.cellArgs[stage][step]) {
                    case 1:
                        picked = LevelManager.companion;
                        break;
                    case 2:
                        picked = LevelManager.actors[0];
                        break;
                    case 11:
                        picked = LevelManager.actors[1];
                        break;
                    case 12:
                        picked = LevelManager.actors[2];
                        break;
                    case 13:
                        picked = LevelManager.actors[3];
                        break;
                    case 21:
                        picked = LevelManager.actors[0];
                        break;
                    case 22:
                        picked = LevelManager.actors[1];
                        break;
                    default:
                        break;
                }
                break;
            case 12:
            case 15:
                switch (this.cellArgs[stage][step]) {
                    case 31:
                        picked = LevelManager.companion;
                        break;
                    default:
                        break;
                }
                break;
            case 16:
            case 26:
                switch (this.cellArgs[stage][step]) {
                    case 51:
                    case 52:
                        picked = LevelManager.actors[6];
                        break;
                    case 99:
                        picked = LevelManager.companion;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (this.cellArgs[stage][step]) {
                    case 2:
                        picked = LevelManager.actors[0];
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (this.cellArgs[stage][step]) {
                    case 53:
                        picked = LevelManager.actors[0];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // A null companion or actors entry falls back to the hero, so actor is never null after
        // this method.
        if (picked == null) {
            picked = LevelManager.hero;
        }
        return picked;
    }

    /**
     * Only levels 1 and 21 map an arg, arg 1 to npcs[0]; every other level or arg returns a new
     * Creature. A type 101 step with arg 1 elsewhere therefore acts on that new Creature.
     */
    private Creature pickSecondaryActor(int stage, int step) {
        Creature picked = new Creature();
        switch (LevelManager.currentLevel) {
            case 1:
            case 21:
                switch (this.cellArgs[stage][step]) {
                    case 1:
                        picked = LevelManager.npcs[0];
                        return picked;
                    default:
                        return picked;
                }
            default:
                break;
        }
        return picked;
    }

    /**
     * Sizes the per-level tables. Each of slotCount rows gets one-element placeholders that
     * allocateCellRow replaces. When textLineCount is positive, the level's text resource is
     * parsed into that many pages of textBox.
     */
    private void initStageData(int slotCount, int textLineCount, int triggerCount, int doneCount) {
        this.activated = new boolean[slotCount];
        this.cellTypes = new byte[slotCount][1];
        this.cellSubtypes = new byte[slotCount][1];
        this.cellArgs = new byte[slotCount][1];
        this.cellValues = new int[slotCount][1];
        this.cellExtras = new int[slotCount][1];
        this.cellDurations = new int[slotCount][1];
        if (textLineCount > 0) {
            int lineCount = textLineCount;
            this.infoText = new String();
            // The resource is chosen by LevelManager.currentLevel. Each case catches its own
            // exception, prints it and leaves the switch, so infoText keeps the String created
            // above when a read fails or the level has no case.
            switch (LevelManager.currentLevel) {
                case 1:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_xuzhang.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 11:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act1_1.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 12:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act1_2.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 16:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act1_4.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 17:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act1_5.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 21:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act2_1.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 22:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act2_2.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 26:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act2_5.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 31:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act3_1.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 37:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act3_5.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 40:
                    try {
                        this.infoText = ResourceArchive.readUnicodeText("/info_map_act3_9.bmt");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                default:
                    break;
            }

            // The page count comes from the caller, not from the resource.
            this.infoLines = new String[lineCount];

            // Each line is stored in the text resource as "[index]...!!".
            for (int line = 0; line < this.infoLines.length; line++) {
                this.infoLines[line] = Utils.substringBetween(
                        this.infoText, new StringBuffer("[").append(line).append("]").toString(), "!!", 0);
            }

            // The pages go into textBox, so it must already exist, which resetState ensures.
            this.textBox.setPages(this.infoLines, lineCount, 41, GameCanvas2.canvasHeight - 42,
                    GameCanvas2.canvasWidth - 6 - 70, 36, 16777215, false);
            this.textBox.setColors(2236962, 4473924);
            if (this.infoLines != null) {
                for (int line = 0; line < this.infoLines.length; line++) {
                    this.infoLines[line] = null;
                }
            }

            this.infoLines = null;
            this.infoText = null;
        }

        // A zero count still yields one element, so triggered[0] and doneFlags[0] are valid
        // indexes and the trigger loops in updateStage and render each run over at least one flag.
        if (triggerCount > 0) {
            this.triggered = new boolean[triggerCount];
        } else {
            this.triggered = new boolean[1];
        }

        if (doneCount > 0) {
            this.doneFlags = new boolean[doneCount];
        } else {
            this.doneFlags = new boolean[1];
        }
    }

    /**
     * Replaces row stage's placeholders with count-step arrays, all zero, so steps that setCell
     * never writes read as type 0, subtype 0 with zero operands. When GameCanvas.verifyHash3()
     * returns true nothing is replaced and the row keeps its one-element arrays.
     */
    private void allocateCellRow(int stage, int count) {
        if (GameCanvas.verifyHash3()) {
            return;
        }
        this.cellTypes[stage] = new byte[count];
        this.cellSubtypes[stage] = new byte[count];
        this.cellArgs[stage] = new byte[count];
        this.cellValues[stage] = new int[count];
        this.cellExtras[stage] = new int[count];
        this.cellDurations[stage] = new int[count];
    }

    /**
     * Sizes the node tables for count groups, each unlit and holding one-element placeholders
     * until allocateNodeRow runs. A count of 0 leaves zero-length arrays, so clearNodeLit and
     * renderNodes do nothing for levels without groups.
     */
    private void allocateNodeFlags(int count) {
        this.nodeLit = new boolean[count];

        for (int i = 0; i < this.nodeLit.length; i++) {
            this.nodeLit[i] = false;
        }

        this.nodeTypes = new int[count][1];
        this.nodeX = new int[count][1];
        this.nodeY = new int[count][1];
        this.nodeEnabled = new boolean[count][1];
    }

    /**
     * Gives group stage room for count hints. It must follow allocateNodeFlags, which creates the
     * outer arrays.
     */
    private void allocateNodeRow(int stage, int count) {
        this.nodeTypes[stage] = new int[count];
        this.nodeX[stage] = new int[count];
        this.nodeY[stage] = new int[count];
        this.nodeEnabled[stage] = new boolean[count];
    }

    // Stores one scripted command of a cutscene row; the type selects the action in updateStage.
    public final void setCell(int stage, int step, byte type, byte subtype,
            int value, int extra, int duration, byte arg) {
        this.cellTypes[stage][step] = type;
        this.cellSubtypes[stage][step] = subtype;
        this.cellArgs[stage][step] = arg;
        this.cellValues[stage][step] = value;
        this.cellExtras[stage][step] = extra;
        this.cellDurations[stage][step] = duration;
    }

    /**
     * Writes one hint. The level 1 and level 11 trigger code also calls it to restyle group 5 or
     * group 2 as type 7 or 9 before selectNode shows the group.
     */
    private void setNode(int stage, int node, boolean enabled, int type, int x, int y) {
        this.nodeTypes[stage][node] = type;
        this.nodeX[stage][node] = x;
        this.nodeY[stage][node] = y;
        this.nodeEnabled[stage][node] = enabled;
    }

    /**
     * Unlights every group; stored types and positions remain, so a later selectNode can show a
     * group again.
     */
    public final void clearNodeLit() {
        for (int i = 0; i < this.nodeLit.length; i++) {
            if (this.nodeLit[i]) {
                this.nodeLit[i] = false;
            }
        }
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Reports whether the current row has been entered and not yet ended.
     */
    public final boolean isStageActive() {
        return this.activated[this.currentStage];
    }

    /**
     * Starts a row from step 0. It resets the hero to state 0, clears the directions the hero
     * carries over from an attack and starts the letterbox growing. force is not read. The type 17
     * step repeats this same sequence when a row jumps to another.
     */
    public final void enterStage(boolean force, int stage) {
        this.currentStage = stage;
        this.currentStep = 0;
        this.activated[this.currentStage] = true;
        LevelManager.hero.setState((byte) 0);
        this.locked = false;
        this.waiting = false;
        GameCanvas.lastTapLeft = false;
        GameCanvas.exitShown = false;
        LevelManager.hero.leftTriggered = false;
        LevelManager.hero.rightTriggered = false;
        GameCanvas.dataReady = true;
        this.bannerGrowing = true;
        this.bannerShrinking = false;
        // The actors are chosen for step 0 here, because advanceStep only chooses them again when
        // the step changes.
        this.actor = this.pickActor(this.currentStage, this.currentStep);
        this.secondaryActor = this.pickSecondaryActor(this.currentStage, this.currentStep);
        this.active = true;
    }

    public final boolean isNodeLit(int idx) {
        return this.nodeLit[idx];
    }

    /**
     * force is not read; only the lit flag is cleared, and the group's positions are kept.
     */
    public final void clearNode(boolean force, int idx) {
        this.nodeLit[idx] = false;
    }

    public final int getCurrentNode() {
        return this.currentNode;
    }

    /**
     * Lights group nodeIdx and, for each enabled hint of types 0 to 9, stores a position computed
     * from the hero's current position. The hint then stays where the hero stood at this call
     * rather than following him. Types 10 and above keep their setNode coordinates, and a flipped
     * hero shifts every placed hint 6 pixels left.
     */
    public final void selectNode(int nodeIdx) {
        this.currentNode = nodeIdx;
        int node = nodeIdx;
        int flipShift = 0;
        if (LevelManager.hero.isFlipped()) {
            flipShift = 6;
        }

        for (int k = 0; k < this.nodeTypes[node].length; k++) {
            if (this.nodeEnabled[node][k]) {
                int x = this.nodeX[node][k];
                int y = this.nodeY[node][k];
                // Key hints are placed relative to the hero.
                switch (this.nodeTypes[node][k]) {
                    case 0:
                    case 2:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                        // Example with the hero at posX 200, unflipped: x = 200 - 7 + 3 = 196, or
                        // 190 when flipped; y is 21 pixels above posY minus hitOffsetY.
                        x = LevelManager.hero.posX - 7 + 3 - flipShift;
                        y = LevelManager.hero.posY - LevelManager.hero.hitOffsetY - 15 - 6;
                        break;
                    case 1:
                        // Type 1 sits 22 pixels to the left and 50 up: a hero at (200, 264) gives
                        // (174, 214).
                        x = LevelManager.hero.posX - 22 - 7 + 3 - flipShift;
                        y = LevelManager.hero.posY - 50;
                        break;
                    case 3:
                        // Type 3 mirrors type 1 to the right: (218, 214) for the same hero.
                        x = LevelManager.hero.posX + 22 - 7 + 3 - flipShift;
                        y = LevelManager.hero.posY - 50;
                        break;
                    case 4:
                        // Types 4 and 6 are types 1 and 3 placed 10 pixels lower, 40 above posY.
                        x = LevelManager.hero.posX - 22 - 7 + 3 - flipShift;
                        y = LevelManager.hero.posY - 40;
                        break;
                    case 6:
                        x = LevelManager.hero.posX + 22 - 7 + 3 - flipShift;
                        y = LevelManager.hero.posY - 40;
                        break;
                    default:
                        break;
                }

                this.nodeX[node][k] = x;
                this.nodeY[node][k] = y;
            }
        }

        // The group is lit even when none of its hints is enabled.
        this.nodeLit[this.currentNode] = true;
    }

    public final boolean isTriggered(int idx) {
        return this.triggered[idx];
    }

    /**
     * Moves to the next step of the current row. stepCount and waiting are cleared so the next
     * command's timer and one-shot action start fresh, and the actors are chosen again because
     * each step's arg can name a different one. There is no check on the row length; every row
     * built in loadStage ends with a type 28 or 17 step, and neither of them calls this method.
     */
    private void advanceStep() {
        this.stepCount = 0;
        this.waiting = false;
        this.currentStep++;
        this.actor = this.pickActor(this.currentStage, this.currentStep);
        this.secondaryActor = this.pickSecondaryActor(this.currentStage, this.currentStep);
    }

    /**
     * Mirror of advanceStep, called only from handleKeyPress to rewind a row; it does not check
     * for step 0.
     */
    private void retreatStep() {
        this.stepCount = 0;
        this.waiting = false;
        this.currentStep--;
        this.actor = this.pickActor(this.currentStage, this.currentStep);
        this.secondaryActor = this.pickSecondaryActor(this.currentStage, this.currentStep);
    }

    /**
     * Called once per frame. It runs the current step of the running row and then polls the
     * level's armed triggers. Each command either completes within the call and calls advanceStep,
     * or leaves the step in place to run again next call. A type with no branch here, such as 23,
     * leaves the step waiting for something outside updateStage. Types 1, 28 and 32 end the row by
     * resetting currentStage and currentStep to 0 and clearing active.
     */
    public final void updateStage() {
        if (this.currentStage >= 0) {
            if (this.isActive() && this.activated[this.currentStage]) {
                // Runs the current command of the active cutscene row.
                switch (this.cellTypes[this.currentStage][this.currentStep]) {
                    case 0: {
                        int targetX = this.cellValues[this.currentStage][this.currentStep];
                        int targetY = this.cellExtras[this.currentStage][this.currentStep];
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                // Example: with value -1, the hero at posX 500 and canvasWidth
                                // 240, the target x is 500 + 10 - 240 = 270.
                                if (this.cellValues[this.currentStage][this.currentStep] == -1) {
                                    targetX = LevelManager.hero.posX + 10 - GameCanvas2.canvasWidth;
                                }

                                if (this.cellExtras[this.currentStage][this.currentStep] == -1) {
                                    targetY = LevelManager.cameraY;
                                }

                                LevelManager.setCameraTarget(targetX, targetY);
                                break;
                            case 1:
                            case 2:
                                LevelManager.setCameraFollow(this.actor);
                                break;
                            default:
                                break;
                        }
                        // The step finishes only when the camera sits exactly on its target; until
                        // then the command runs again each call.
                        if (LevelManager.cameraX == LevelManager.cameraTargetX
                                && LevelManager.cameraY == LevelManager.cameraTargetY) {
                            // Subtype 2 differs from subtype 1 only in switching the camera mode
                            // to 1 once the camera arrives.
                            if (this.cellSubtypes[this.currentStage][this.currentStep] == 2) {
                                LevelManager.setCameraMode((byte) 1);
                            }

                            this.advanceStep();
                        }
                        break;
                    }
                    case 1:
                        // The subtype byte becomes the next level id, for example 11 at the end of
                        // level 1 row 9. Unlike type 28, the bars drop to height 0 at once and
                        // respawnOffscreen is not called.
                        LevelManager.currentLevel = this.cellSubtypes[this.currentStage][this.currentStep];
                        LevelManager.backupState();
                        LevelManager.useBackup = true;
                        GameCanvas.battleOver = true;
                        GameCanvas.slideOutQuit = true;
                        this.activated[this.currentStage] = false;
                        this.currentStage = 0;
                        this.currentStep = 0;
                        this.active = false;
                        this.bannerGrowing = false;
                        this.bannerShrinking = false;
                        this.bannerHeight = 0;
                        GameCanvas.dataReady = false;
                        break;
                    case 2:
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                // Sets state 0 (the subtype itself) and then waits: duration 0
                                // advances now, and duration 5 advances on the 7th call.
                                this.actor.setState(this.cellSubtypes[this.currentStage][this.currentStep]);
                                if (this.cellDurations[this.currentStage][this.currentStep] == 0) {
                                    this.advanceStep();
                                } else if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                    this.advanceStep();
                                } else {
                                    this.stepCount++;
                                }
                                break;
                            case 1:
                                // The walk is only issued when the actor is grounded, not already
                                // in state 1, and stateChanged is false. The arrival checks below
                                // run on every call anyway.
                                if (this.actor.state != this.cellSubtypes[this.currentStage][this.currentStep]
                                        && this.actor.isGrounded() && !this.actor.stateChanged) {
                                    if (this.cellArgs[this.currentStage][this.currentStep] == 1) {
                                        this.actor.setFlipped(!this.actor.isFlipped());
                                    }

                                    // Facing follows the side of the target the actor is on: right
                                    // of it means flipped, otherwise unflipped.
                                    if (this.actor.posX > this.cellValues[this.currentStage][this.currentStep]) {
                                        this.actor.setFlipped(true);
                                    } else {
                                        this.actor.setFlipped(false);
                                    }

                                    this.actor.setState(this.cellSubtypes[this.currentStage][this.currentStep]);
                                }

                                // Duration -1 issues the walk and moves on without waiting for
                                // arrival.
                                if (this.cellDurations[this.currentStage][this.currentStep] == -1) {
                                    this.advanceStep();
                                    return;
                                }
                                // Duration 0 means walking until arrival; a step of decisionDelay
                                // that would reach or pass the target places the actor on it.
                                // Example: target 280, posX 275 and decisionDelay 6 give 281 >=
                                // 280, so posX becomes 280, which falls in the 7-pixel window
                                // below, and the step ends in the same call.
                                if (this.cellDurations[this.currentStage][this.currentStep] == 0) {
                                    if (this.actor.posX < this.cellValues[this.currentStage][this.currentStep]) {
                                        if (this.actor.posX + this.actor.decisionDelay >= this.cellValues[this.currentStage][this.currentStep]) {
                                            this.actor.posX = this.cellValues[this.currentStage][this.currentStep];
                                        }
                                    } else if (this.actor.posX > this.cellValues[this.currentStage][this.currentStep]) {
                                        if (this.actor.posX - this.actor.decisionDelay <= this.cellValues[this.currentStage][this.currentStep]) {
                                            this.actor.posX = this.cellValues[this.currentStage][this.currentStep];
                                        }
                                    } else if (this.actor.posX == this.cellValues[this.currentStage][this.currentStep]) {
                                        this.actor.setState((byte) 0);
                                        this.advanceStep();
                                        return;
                                    }

                                    // Anything within 7 pixels also counts as arrived.
                                    if (this.actor.posX > this.cellValues[this.currentStage][this.currentStep] - 8
                                            && this.actor.posX < this.cellValues[this.currentStage][this.currentStep] + 8) {
                                        this.actor.setState((byte) 0);
                                        this.advanceStep();
                                    }
                                } else if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                    this.actor.setState((byte) 0);
                                    this.advanceStep();
                                } else {
                                    this.stepCount++;
                                }
                                break;
                            case 3:
                                // Subtype 3 passes the value to setTurnDirection once and then
                                // waits for state 0; a positive duration also caps the wait.
                                if (!this.waiting) {
                                    this.actor.setTurnDirection((byte) this.cellValues[this.currentStage][this.currentStep]);
                                    this.waiting = true;
                                }

                                if (this.actor.state == 0 && this.waiting) {
                                    this.advanceStep();
                                }

                                if (this.cellDurations[this.currentStage][this.currentStep] > 0) {
                                    if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                        this.actor.setState((byte) 0);
                                        this.advanceStep();
                                    } else {
                                        this.stepCount++;
                                    }
                                }
                                break;
                            case 4:
                                // Subtype 4 enters state 4 once and then waits, with no time
                                // limit, for the actor to return to state 0.
                                if (!this.waiting) {
                                    this.actor.setState((byte) 4);
                                    this.waiting = true;
                                }

                                if (this.actor.state == 0 && this.waiting) {
                                    this.advanceStep();
                                }
                                break;
                            case 5:
                                // Subtype 5 sets state 5 when the actor is grounded, first
                                // reversing its facing if arg is 1, and is timed like subtype 0.
                                if (this.actor.state != this.cellSubtypes[this.currentStage][this.currentStep]
                                        && this.actor.isGrounded() && !this.actor.stateChanged) {
                                    if (this.cellArgs[this.currentStage][this.currentStep] == 1) {
                                        this.actor.setFlipped(!this.actor.isFlipped());
                                    }

                                    this.actor.setState((byte) 5);
                                }

                                if (this.cellDurations[this.currentStage][this.currentStep] == 0) {
                                    this.advanceStep();
                                } else if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                    this.advanceStep();
                                } else {
                                    this.stepCount++;
                                }
                                break;
                            case 11:
                            case 15:
                            case 16:
                            case 17:
                            case 19:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 32:
                                // These subtypes set the state once per step and only from the
                                // ground, then advance after duration + 2 calls whatever the
                                // actor's state is; duration 0 takes 2 calls.
                                if (!this.waiting && this.actor.state != this.cellSubtypes[this.currentStage][this.currentStep]
                                        && this.actor.isGrounded() && !this.actor.stateChanged) {
                                    this.actor.setState(this.cellSubtypes[this.currentStage][this.currentStep]);
                                    this.waiting = true;
                                }

                                if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                    this.advanceStep();
                                } else {
                                    this.stepCount++;
                                }
                                break;
                            case 12:
                                // Subtype 12 works like subtype 4 with state 12, plus an optional
                                // time cap like subtype 3.
                                if (!this.waiting) {
                                    this.actor.setState((byte) 12);
                                    this.waiting = true;
                                }

                                if (this.actor.state == 0 && this.waiting) {
                                    this.advanceStep();
                                }

                                if (this.cellDurations[this.currentStage][this.currentStep] > 0) {
                                    if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                        this.actor.setState((byte) 0);
                                        this.advanceStep();
                                    } else {
                                        this.stepCount++;
                                    }
                                }
                                break;
                            case 30:
                                // Subtype 30 first waits for the actor to leave the ground and
                                // then for state 0, so it only completes after a jump or fall
                                // started by something other than this step.
                                if (this.actor.state == 0 && this.waiting) {
                                    this.advanceStep();
                                }

                                if (!this.waiting && !this.actor.isGrounded()) {
                                    this.waiting = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // The page is set once per step. textShown stays true until
                        // handleKeyRelease advances, so a text step never completes inside
                        // updateStage.
                        if (!this.textShown) {
                            this.textBox.setPage(this.cellValues[this.currentStage][this.currentStep]);
                            this.textBox.scrollOffset = 0;
                            this.textShown = true;
                        }
                        break;
                    case 4:
                        if (!this.textShown) {
                            // Type 4 ignores the value and shows pages in turn from spriteIndex.
                            // With 3 pages it shows 0, 1 and 2; after page 2 the index is 3, 3 + 1
                            // > 3, and it wraps to 0.
                            this.textBox.scrollOffset = 0;
                            this.textBox.setPage(this.spriteIndex);
                            this.spriteIndex++;
                            if (this.spriteIndex + 1 > this.textBox.pages.length) {
                                this.spriteIndex = 0;
                            }

                            this.textShown = true;
                        }
                        break;
                    case 5:
                        // Moves the actor horizontally only, then sets its facing from the
                        // duration (0 flipped, 1 unflipped, other values unchanged) and its state
                        // from the subtype.
                        this.actor.posX = this.cellValues[this.currentStage][this.currentStep];
                        this.actor.updateScreenPosition();
                        switch (this.cellDurations[this.currentStage][this.currentStep]) {
                            case 0:
                                this.actor.setFlipped(true);
                                break;
                            case 1:
                                this.actor.setFlipped(false);
                                break;
                            default:
                                break;
                        }

                        this.actor.setState(this.cellSubtypes[this.currentStage][this.currentStep]);
                        this.advanceStep();
                        break;
                    case 6: {
                        int fromX = this.cellValues[this.currentStage][this.currentStep];
                        int toX = this.cellExtras[this.currentStage][this.currentStep];
                        // Value -1 replaces the range with the visible span from cameraX to
                        // cameraX + canvasWidth and arms triggered[duration]; the vertical limits
                        // are kept.
                        if (this.cellValues[this.currentStage][this.currentStep] == -1) {
                            fromX = LevelManager.cameraX;
                            toX = LevelManager.cameraX + GameCanvas2.canvasWidth;
                            this.triggered[this.cellDurations[this.currentStage][this.currentStep]] = true;
                        }

                        this.actor.setLimits(fromX, toX, this.actor.limitTop, this.actor.limitBottom);
                        this.advanceStep();
                        break;
                    }
                    case 7:
                        this.actor.resetLimits();
                        this.advanceStep();
                        break;
                    case 8:
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                this.actor.setFlipped(true);
                                break;
                            case 1:
                                this.actor.setFlipped(false);
                                break;
                            default:
                                break;
                        }

                        this.advanceStep();
                        break;
                    case 9:
                        // A value of -1 is replaced in the table by the hero's current x, so if
                        // the row runs again the first captured x is reused.
                        if (this.cellValues[this.currentStage][this.currentStep] == -1) {
                            this.cellValues[this.currentStage][this.currentStep] = LevelManager.hero.posX;
                        }

                        this.actor.posX = this.cellValues[this.currentStage][this.currentStep];
                        this.actor.posY = this.cellExtras[this.currentStage][this.currentStep];
                        this.actor.updateScreenPosition();
                        switch (this.cellDurations[this.currentStage][this.currentStep]) {
                            case 0:
                                this.actor.setFlipped(true);
                                break;
                            case 1:
                                this.actor.setFlipped(false);
                                break;
                            default:
                                break;
                        }

                        this.actor.setState(this.cellSubtypes[this.currentStage][this.currentStep]);
                        this.actor.setActive(true);
                        this.advanceStep();
                        break;
                    case 10:
                        // Steps the actor's animation by hand once per call for the duration;
                        // duration 0 steps it once and moves on.
                        if (this.cellDurations[this.currentStage][this.currentStep] > 0) {
                            if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                this.advanceStep();
                            } else {
                                this.actor.advanceAnimation();
                                this.stepCount++;
                            }
                        } else {
                            this.actor.advanceAnimation();
                            this.advanceStep();
                        }
                        break;
                    case 11:
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                // The value is cast to a byte, so only -128 to 127 reach
                                // loadSpriteSheet.
                                GameCanvas.loadSpriteSheet((byte) 0, (byte) this.cellValues[this.currentStage][this.currentStep]);
                                break;
                            case 1:
                                GameCanvas.setFade(true, (byte) 1);
                                break;
                            case 2:
                                GameCanvas.setFade(true, (byte) 2);
                                break;
                            default:
                                break;
                        }

                        this.advanceStep();
                        break;
                    case 12:
                        this.selectNode(this.cellValues[this.currentStage][this.currentStep]);
                        this.advanceStep();
                        break;
                    case 13:
                        // Goes through LevelManager.cutscene rather than this object. The group's
                        // hints stay configured, so a later selectNode can show it again.
                        LevelManager.cutscene.nodeLit[this.cellValues[this.currentStage][this.currentStep]] = false;
                        this.advanceStep();
                        break;
                    case 14: {
                        int spawnX = this.cellValues[this.currentStage][this.currentStep];
                        // -2 and -1 place the spawn 20 pixels beyond the right or left screen
                        // edge; any other value is a world x.
                        switch (this.cellValues[this.currentStage][this.currentStep]) {
                            case -2:
                                spawnX = LevelManager.cameraX + GameCanvas2.canvasWidth + 20;
                                break;
                            case -1:
                                spawnX = LevelManager.cameraX - 20;
                                break;
                            default:
                                break;
                        }

                        int spawnType;
                        // Subtypes 3 and 10 give spawn type 0 and subtype 12 gives 22; every other
                        // subtype, for example 7, gives 1.
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 3:
                            case 10:
                                spawnType = 0;
                                break;
                            case 12:
                                spawnType = 22;
                                break;
                            default:
                                spawnType = 1;
                                break;
                        }

                        LevelManager.trySpawnActor(this.cellSubtypes[this.currentStage][this.currentStep], spawnX,
                                this.cellExtras[this.currentStage][this.currentStep], (byte) spawnType);
                        this.advanceStep();
                        break;
                    }
                    case 15: {
                        boolean flipped = false;
                        // Subtype 20 spawns a burst at value and extra, flipped only when the
                        // duration is 0. Subtype 28 puts a marker at value and extra when arg is
                        // -1, and otherwise at the picked actor.
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 20:
                                switch (this.cellDurations[this.currentStage][this.currentStep]) {
                                    case 0:
                                        flipped = true;
                                        break;
                                    case 1:
                                        flipped = false;
                                        break;
                                    default:
                                        break;
                                }

                                LevelManager.spawnDamageBurst(this.cellValues[this.currentStage][this.currentStep],
                                        this.cellExtras[this.currentStage][this.currentStep], flipped);
                                break;
                            case 28:
                                if (this.cellArgs[this.currentStage][this.currentStep] == -1) {
                                    LevelManager.spawnMarker(this.cellValues[this.currentStage][this.currentStep],
                                            this.cellExtras[this.currentStage][this.currentStep]);
                                    break;
                                }
                                LevelManager.spawnMarker(this.actor.posX, this.actor.posY);
                                break;
                            default:
                                break;
                        }

                        this.advanceStep();
                        break;
                    }
                    case 16:
                        // The duration is the actors index, so a duration of 1 wakes actors[1].
                        LevelManager.actors[this.cellDurations[this.currentStage][this.currentStep]].awake = true;
                        this.advanceStep();
                        break;
                    case 17: {
                        int nextStage = this.cellValues[this.currentStage][this.currentStep];
                        byte arg = this.cellArgs[this.currentStage][this.currentStep];
                        this.currentStage = nextStage;
                        this.currentStep = 0;
                        this.activated[this.currentStage] = true;
                        // Unlike enterStage, arg -1 leaves the hero's state as it is.
                        if (arg != -1) {
                            LevelManager.hero.setState((byte) 0);
                        }

                        this.locked = false;
                        this.waiting = false;
                        GameCanvas.lastTapLeft = false;
                        GameCanvas.exitShown = false;
                        LevelManager.hero.leftTriggered = false;
                        LevelManager.hero.rightTriggered = false;
                        GameCanvas.dataReady = true;
                        this.bannerGrowing = true;
                        this.bannerShrinking = false;
                        this.actor = this.pickActor(this.currentStage, this.currentStep);
                        this.secondaryActor = this.pickSecondaryActor(this.currentStage, this.currentStep);
                        this.active = true;
                        break;
                    }
                    case 18:
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                // Subtype 0 sets finished and subtype 1 clears it; other subtypes
                                // leave it unchanged.
                                this.finished = true;
                                break;
                            case 1:
                                this.finished = false;
                                break;
                            default:
                                break;
                        }

                        this.advanceStep();
                        break;
                    case 19:
                        this.advanceStep();
                        break;
                    case 20:
                        // Progress is computed from the level before it is raised:
                        // itemLevels[10][0] = 2 gives (2 + 1) * 200 = 600, then both entries go up
                        // by one before applySetting runs.
                        GameCanvas.upgradeProgress[this.cellSubtypes[this.currentStage][this.currentStep]] =
                                (GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][0] + 1) * 200;
                        GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][0]++;
                        GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][1]++;
                        GameCanvas.applySetting(this.cellSubtypes[this.currentStage][this.currentStep]);
                        this.advanceStep();
                        break;
                    // Sets the level and the second entry from value and extra, then derives
                    // progress: 0 while value < extra or value is 0, otherwise 100 + value * 100.
                    // For example, (2, 2) gives 300 and (1, 2) gives 0.
                    case 21:
                        GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][0] =
                                this.cellValues[this.currentStage][this.currentStep];
                        GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][1] =
                                this.cellExtras[this.currentStage][this.currentStep];
                        if (GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][0]
                                < GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][1]) {
                            GameCanvas.upgradeProgress[this.cellSubtypes[this.currentStage][this.currentStep]] = 0;
                        } else if (this.cellValues[this.currentStage][this.currentStep] == 0) {
                            GameCanvas.upgradeProgress[this.cellSubtypes[this.currentStage][this.currentStep]] = 0;
                        } else {
                            GameCanvas.upgradeProgress[this.cellSubtypes[this.currentStage][this.currentStep]] =
                                    100 + GameCanvas.itemLevels[this.cellSubtypes[this.currentStage][this.currentStep]][0] * 100;
                        }

                        GameCanvas.applySetting(this.cellSubtypes[this.currentStage][this.currentStep]);
                        this.advanceStep();
                        break;
                    case 22:
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                this.locked = true;
                                break;
                            case 1:
                                this.locked = false;
                                break;
                            default:
                                break;
                        }

                        this.advanceStep();
                        break;
                    case 24:
                        // Type 24 only enables or disables trigger value in LevelManager.triggers;
                        // type 25 below does the same and then also activates it.
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                LevelManager.triggers.setEnabled(this.cellValues[this.currentStage][this.currentStep], true);
                                break;
                            case 1:
                                LevelManager.triggers.setEnabled(this.cellValues[this.currentStage][this.currentStep], false);
                                break;
                            default:
                                break;
                        }

                        this.advanceStep();
                        break;
                    case 25:
                        switch (this.cellSubtypes[this.currentStage][this.currentStep]) {
                            case 0:
                                LevelManager.triggers.setEnabled(this.cellValues[this.currentStage][this.currentStep], true);
                                break;
                            case 1:
                                LevelManager.triggers.setEnabled(this.cellValues[this.currentStage][this.currentStep], false);
                                break;
                            default:
                                break;
                        }

                        LevelManager.triggers.activate(this.cellValues[this.currentStage][this.currentStep]);
                        this.advanceStep();
                        break;
                    case 27:
                        // Even and odd counts alternate the direction of the offset, so the shake
                        // reverses every call; it lasts duration + 2 calls.
                        if (this.stepCount % 2 == 0) {
                            LevelManager.adjustCameraOffset(1, true);
                        } else {
                            LevelManager.adjustCameraOffset(1, false);
                        }

                        if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                            this.advanceStep();
                        } else {
                            this.stepCount++;
                        }
                        break;
                    case 28:
                        // Type 28 is the normal end of a row: the bars shrink over the following
                        // render calls instead of vanishing, and respawnOffscreen is called.
                        // Clearing active stops further commands until a row is entered again.
                        this.activated[this.currentStage] = false;
                        this.currentStage = 0;
                        this.currentStep = 0;
                        this.active = false;
                        this.bannerGrowing = false;
                        this.bannerShrinking = true;
                        GameCanvas.dataReady = false;
                        LevelManager.respawnOffscreen();
                        break;
                    case 31:
                        // The value is written straight into the picked actor's health.
                        this.actor.health = this.cellValues[this.currentStage][this.currentStep];
                        this.advanceStep();
                        break;
                    case 32:
                        LevelManager.currentLevel = this.cellSubtypes[this.currentStage][this.currentStep];
                        // The value is cast to a byte before it goes to entryGate.
                        LevelManager.entryGate = (byte) this.cellValues[this.currentStage][this.currentStep];
                        // Same teardown as type 1, but without backupState and useBackup, and with
                        // entryGate taken from the value.
                        GameCanvas.battleOver = true;
                        GameCanvas.slideOutQuit = true;
                        this.activated[this.currentStage] = false;
                        this.currentStage = 0;
                        this.currentStep = 0;
                        this.active = false;
                        this.bannerGrowing = false;
                        this.bannerShrinking = false;
                        this.bannerHeight = 0;
                        GameCanvas.dataReady = false;
                        break;
                    case 33:
                        // A plain wait: duration 5 advances on the 7th call.
                        if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                            this.advanceStep();
                        } else {
                            this.stepCount++;
                        }
                        break;
                    case 34:
                        this.actor.setActive(false);
                        this.advanceStep();
                        break;
                    case 35:
                        // Both speeds are stored as bytes, so values outside -128 to 127 wrap
                        // around.
                        LevelManager.cameraSpeedX = (byte) this.cellValues[this.currentStage][this.currentStep];
                        LevelManager.cameraSpeedY = (byte) this.cellExtras[this.currentStage][this.currentStep];
                        this.advanceStep();
                        break;
                    case 36:
                        LevelManager.resetCameraSpeed();
                        this.advanceStep();
                        break;
                    case 37:
                        // Type 37 never advances. It sets gameOver and battleOver, and render
                        // draws nothing once battleOver is set.
                        GameCanvas.inMenu = false;
                        GameCanvas.battleOver = true;
                        GameCanvas.gameOver = true;
                        break;
                    case 38:
                        GameCanvas.bestScore = this.cellValues[this.currentStage][this.currentStep];
                        this.advanceStep();
                        break;
                    case 39:
                        LevelManager.saveGame();
                        this.advanceStep();
                        break;
                    case 101:
                        // Type 101 drives characters that are not Player2: arg 1 drives
                        // secondaryActor, arg 2 drives LevelManager.npcs[value]. The state change
                        // is issued once, only when the target is not already in that state, and
                        // the timing follows type 2 subtype 0.
                        switch (this.cellArgs[this.currentStage][this.currentStep]) {
                            case 1:
                                if (!this.waiting && this.secondaryActor.state != this.cellSubtypes[this.currentStage][this.currentStep]) {
                                    this.secondaryActor.changeState(this.cellSubtypes[this.currentStage][this.currentStep]);
                                    this.waiting = true;
                                }

                                if (this.cellDurations[this.currentStage][this.currentStep] == 0) {
                                    this.advanceStep();
                                } else if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                    this.advanceStep();
                                } else {
                                    this.stepCount++;
                                }
                                break;
                            case 2:
                                if (!this.waiting && LevelManager.npcs[this.cellValues[this.currentStage][this.currentStep]].state != this.cellSubtypes[this.currentStage][this.currentStep]) {
                                    LevelManager.npcs[this.cellValues[this.currentStage][this.currentStep]]
                                            .changeState(this.cellSubtypes[this.currentStage][this.currentStep]);
                                    this.waiting = true;
                                }

                                if (this.cellDurations[this.currentStage][this.currentStep] == 0) {
                                    this.advanceStep();
                                } else if (this.stepCount > this.cellDurations[this.currentStage][this.currentStep]) {
                                    this.advanceStep();
                                } else {
                                    this.stepCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Level-specific triggers that start further cutscene rows.
        for (int i = 0; i < this.triggered.length; i++) {
            if (this.triggered[i] && LevelManager.hero.isGrounded() && !LevelManager.hero.stateChanged) {
                switch (LevelManager.currentLevel) {
                    case 1:
                        switch (i) {
                            case 0:
                                // Level 1 trigger 0 waits for setting 5 to pass 1 before it starts
                                // row 1. It then counts calls once actor 1 is dead or gone and
                                // debris 0 is inactive. On count 1, row 4 is started once, guarded
                                // by doneFlags[0].
                                if (!this.active && GameCanvas.itemLevels[5][0] > 1) {
                                    // The type 6 step that armed this trigger clamped the hero to
                                    // the screen, so those limits are released before row 1
                                    // starts.
                                    LevelManager.hero.resetLimits();
                                    this.enterStage(true, 1);
                                    this.triggered[i] = false;
                                }

                                // stepCount is shared with step timing, and advanceStep in a
                                // running row resets it to 0, which restarts this count.
                                if ((LevelManager.actors[1].health == 0
                                        || !LevelManager.actors[1].isActive())
                                        && !LevelManager.debris[0].isActive()) {
                                    this.stepCount++;
                                }

                                if (this.stepCount == 1 && !this.doneFlags[0]) {
                                    this.enterStage(true, 4);
                                    this.doneFlags[0] = true;
                                }
                                continue;
                            case 1:
                                if (!this.active && LevelManager.actors[1].health == 0) {
                                    this.stepCount++;
                                }

                                // Trigger 1 hands control back after actor 1 has had no health for
                                // six counted calls.
                                if (this.stepCount > 5) {
                                    // Only the hero's limits are reset here.
                                    LevelManager.setCameraMode((byte) 1);
                                    LevelManager.hero.resetLimits();
                                    this.triggered[i] = false;
                                }
                                continue;
                            case 2:
                                // A skill id or an item id of 3 restyles group 5's single hint as
                                // type 7 or type 9. If both are 3, type 9 wins because it is
                                // written last.
                                if (GameCanvas.lastSkillId == 3) {
                                    this.setNode(5, 0, true, 7, 400, 180);
                                }

                                if (GameCanvas.lastItemId == 3) {
                                    this.setNode(5, 0, true, 9, 400, 180);
                                }

                                // Until one of the two ids is 3, the trigger stays armed and is
                                // checked again on the next call.
                                if (GameCanvas.lastItemId != 3 && GameCanvas.lastSkillId != 3) {
                                    continue;
                                }
                                LevelManager.hero.resetLimits();
                                // Group 4 is hidden and group 5 is shown, its hint placed around
                                // the hero because types 7 and 9 are repositioned by selectNode.
                                LevelManager.cutscene.nodeLit[4] = false;
                                this.selectNode(5);
                                this.triggered[i] = false;
                                continue;
                            default:
                                continue;
                        }
                    case 11:
                        switch (i) {
                            case 0:
                                // Level 11 repeats the level 1 trigger 2 pattern with id 4,
                                // restyling group 2 and hiding group 1.
                                if (GameCanvas.lastItemId != 4 && GameCanvas.lastSkillId != 4) {
                                    continue;
                                }
                                if (GameCanvas.lastSkillId == 4) {
                                    this.setNode(2, 0, true, 7, 400, 180);
                                }

                                if (GameCanvas.lastItemId == 4) {
                                    this.setNode(2, 0, true, 9, 400, 180);
                                }

                                if (GameCanvas.lastItemId != 4 && GameCanvas.lastSkillId != 4) {
                                    continue;
                                }
                                LevelManager.hero.resetLimits();
                                LevelManager.cutscene.nodeLit[1] = false;
                                this.selectNode(2);
                                this.triggered[i] = false;
                                continue;
                            default:
                                continue;
                        }
                    case 12:
                        switch (i) {
                            case 0:
                                // Row 1 starts once no row is running and
                                // LevelManager.triggers.isSlotFourEnabled(4) returns false.
                                // Trigger 4 was enabled and activated by the type 25 step of row
                                // 0, which also follows the type 6 step that armed this flag.
                                if (!this.active && !LevelManager.triggers.isSlotFourEnabled(4)) {
                                    this.enterStage(true, 1);
                                    this.triggered[i] = false;
                                }
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the letterbox bars, advancing their animation, then the dialogue panel with its page
     * and portrait during text steps, and the level 1 hint arrow; nothing is drawn once battleOver
     * is set. Because the bar height changes here, the bar speed follows render calls, not
     * updateStage calls.
     */
    public final void render(Graphics graphics) {
        if (!GameCanvas.battleOver) {
            if (this.isActive() || this.bannerGrowing || this.bannerShrinking) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.canvasWidth, this.bannerHeight);
                graphics.fillRect(0, GameCanvas2.canvasHeight - this.bannerHeight,
                        GameCanvas2.canvasWidth, this.bannerHeight);
                graphics.setColor(11382189);
                graphics.drawLine(0, this.bannerHeight, GameCanvas2.canvasWidth, this.bannerHeight);
                graphics.drawLine(0, GameCanvas2.canvasHeight - this.bannerHeight,
                        GameCanvas2.canvasWidth, GameCanvas2.canvasHeight - this.bannerHeight);
                // Growing adds 10 per call and clamps: with bannerMaxHeight 60 the heights go 10,
                // 20, ..., 60, and the next call keeps 60 and stops growing. handleKeyRelease only
                // dismisses text once bannerHeight equals bannerMaxHeight.
                if (this.bannerGrowing) {
                    if (this.bannerHeight + 10 <= this.bannerMaxHeight) {
                        this.bannerHeight += 10;
                    } else {
                        this.bannerHeight = this.bannerMaxHeight;
                        this.bannerGrowing = false;
                    }
                }

                if (this.bannerShrinking) {
                    // Shrinking stops at exactly 0 even when the height is not a multiple of 10.
                    if (this.bannerHeight - 10 >= 0) {
                        this.bannerHeight -= 10;
                    } else {
                        this.bannerHeight = 0;
                        this.bannerShrinking = false;
                    }
                }
            }

            if (this.isActive()) {
                // The panel appears only after updateStage has set the page, and only while
                // LevelManager.isRunning() is false.
                if (this.activated[this.currentStage]
                        && (this.cellTypes[this.currentStage][this.currentStep] == 3
                        || this.cellTypes[this.currentStage][this.currentStep] == 4)
                        && this.textShown && !LevelManager.isRunning()) {
                    GameCanvas.drawPanel(graphics, 0, GameCanvas2.canvasHeight - 48,
                            GameCanvas2.canvasWidth, 48);
                    this.textBox.paintLines(graphics, 4);
                    // The step's arg selects the portrait: 0 draws headImage at the left edge, and
                    // 2 and 99 draw headSmrImage or headXiaoyingImage at the right; other args
                    // draw none.
                    switch (this.cellArgs[this.currentStage][this.currentStep]) {
                        case 0:
                            graphics.drawImage(GameCanvas.headImage, 0,
                                    GameCanvas2.viewHeight - 52, 0);
                            break;
                        case 2:
                            graphics.drawImage(GameCanvas.headSmrImage,
                                    GameCanvas2.canvasWidth - 38,
                                    GameCanvas2.canvasHeight - 52, 0);
                            break;
                        case 99:
                            graphics.drawImage(GameCanvas.headXiaoyingImage,
                                    GameCanvas2.canvasWidth - 38,
                                    GameCanvas2.canvasHeight - 52, 0);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Polls the same flags as updateStage, but for drawing; only level 1 trigger 0 draws
            // here, and stateChanged is not checked.
            for (int i = 0; i < this.triggered.length; i++) {
                if (this.triggered[i] && LevelManager.hero.isGrounded()) {
                    switch (LevelManager.currentLevel) {
                        case 1:
                            switch (i) {
                                case 0:
                                    // Same condition as the level 1 trigger 0 counter in
                                    // updateStage: the arrow is hidden while actor 1 lives or debris
                                    // 0 is active.
                                    if (LevelManager.actors[1].health != 0 && LevelManager.actors[1].isActive()
                                            || LevelManager.debris[0].isActive()) {
                                        continue;
                                    }
                                    if (!this.active && !GameCanvas.inMenu) {
                                        // Bobbing offset for the hint arrow.
                                        int bob = 0;
                                        // stepCount rises by one per update while the trigger
                                        // condition holds, so the arrow sits 0 pixels up for three
                                        // counts and 3 pixels up for the next three.
                                        switch (this.stepCount % 6) {
                                            case 0:
                                            case 1:
                                            case 2:
                                                bob = 0;
                                                break;
                                            case 3:
                                            case 4:
                                            case 5:
                                                bob = 3;
                                                break;
                                            default:
                                                break;
                                        }

                                        // Arrow and icon are only drawn while setting 5 is at
                                        // level 1, the value the type 21 step of row 3 writes.
                                        if (GameCanvas.itemLevels[5][0] == 1) {
                                            // The arrow is centred over the icon: its x is the
                                            // icon's centre minus half the arrow width, and its
                                            // bottom edge is 2 + bob pixels above the icon's top.
                                            graphics.drawImage(GameCanvas.arrowImage,
                                                    GameCanvas2.canvasWidth
                                                            - GameCanvas.iconLeftImage.getWidth() / 2
                                                            - GameCanvas.arrowImage.getWidth() / 2 - 1,
                                                    GameCanvas2.canvasHeight - GameCanvas.iconLeftImage.getHeight()
                                                            - GameCanvas.arrowImage.getHeight() - 3 - bob, 0);
                                        }

                                        if (GameCanvas.itemLevels[5][0] == 1) {
                                            // The icon sits 1 pixel in from the bottom-right
                                            // corner of the canvas.
                                            graphics.drawImage(GameCanvas.iconLeftImage,
                                                    GameCanvas2.canvasWidth
                                                            - GameCanvas.iconLeftImage.getWidth() - 1,
                                                    GameCanvas2.canvasHeight - GameCanvas.iconLeftImage.getHeight() - 1, 0);
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws each hint of each lit group at its stored world position, converted through
     * offsetFromCameraX and offsetFromCameraY: the key image, a 10 by 8 fill at +2,+2 in a colour
     * chosen by type, and the type's digit clipped from helpNumImage. It also drives pulseColor,
     * so the fill only blinks while some group is lit.
     */
    public final void renderNodes(Graphics graphics) {
        if (!GameCanvas.battleOver) {
            boolean anyLit = false;
            for (int i = 0; i < this.nodeLit.length; i++) {
                if (this.nodeLit[i]) {
                    anyLit = true;
                    break;
                }
            }
            if (anyLit) {
                for (int stage = 0; stage < this.nodeLit.length; stage++) {
                    if (this.nodeLit[stage]) {
                        for (int node = 0; node < this.nodeTypes[stage].length; node++) {
                            // Only types of 0 or more are drawn; nodeEnabled is not consulted
                            // here.
                            if (this.nodeTypes[stage][node] >= 0) {
                                graphics.drawImage(GameCanvas.helpKeyImage,
                                        LevelManager.offsetFromCameraX(this.nodeX[stage][node]),
                                        LevelManager.offsetFromCameraY(this.nodeY[stage][node]), 0);
                                // Blue for types 0 and 11, green for 1 to 4 and 6, red for 5, 7
                                // and 9, each at pulseColor intensity. Type 8 has no case and
                                // keeps whatever colour was set last.
                                switch (this.nodeTypes[stage][node]) {
                                    case 0:
                                    case 11:
                                        graphics.setColor(0, 0, this.pulseColor);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6:
                                        graphics.setColor(0, this.pulseColor, 0);
                                        break;
                                    case 5:
                                    case 7:
                                    case 9:
                                        graphics.setColor(this.pulseColor, 0, 0);
                                        break;
                                    default:
                                        break;
                                }
                                graphics.fillRect(LevelManager.offsetFromCameraX(this.nodeX[stage][node]) + 2,
                                        LevelManager.offsetFromCameraY(this.nodeY[stage][node]) + 2, 10, 8);
                                // The digit is a 5 by 8 cell at x offset 5 times the type in
                                // helpNumImage, so type 11 reads the cell starting at x 55.
                                GraphicsUtil.drawImageClip(graphics, GameCanvas.helpNumImage,
                                        LevelManager.offsetFromCameraX(this.nodeX[stage][node]) + 4,
                                        LevelManager.offsetFromCameraY(this.nodeY[stage][node]) + 2,
                                        5 * this.nodeTypes[stage][node], 0, 5, 8);
                            }
                        }
                        // Alternate the highlight brightness every few frames.
                        if (this.blinkCounter > 2) {
                            if (this.pulseColor == 255) {
                                this.pulseColor = 150;
                            } else {
                                this.pulseColor = 255;
                            }
                            this.blinkCounter = 0;
                        }
                        // The counter advances once per lit group per call. With one lit group the
                        // colour swaps every third call after the first swap, and more lit groups
                        // make it swap faster.
                        this.blinkCounter++;
                    }
                }
            }
        }
    }

    /**
     * Answers a type 23 step, which updateStage leaves waiting. In levels 1 and 11 a step with
     * value 0 expects key code 35 or 48 respectively, the MIDP codes for the # and 0 keys. The
     * expected key advances, and any other key calls retreatStep twice, replaying the two steps
     * before the wait; in the rows built by loadStage these are a text page and a selectNode.
     * Other levels and values leave the step waiting.
     */
    public final void handleKeyPress(int keyCode) {
        if (this.isActive() && this.cellTypes[this.currentStage][this.currentStep] == 23) {
            switch (LevelManager.currentLevel) {
                case 1:
                    switch (this.cellValues[this.currentStage][this.currentStep]) {
                        case 0:
                            if (keyCode == 35) {
                                this.advanceStep();
                                return;
                            }

                            // Two steps back lands on the text step, whose textShown was cleared
                            // when it was dismissed, so updateStage sets the page again.
                            this.retreatStep();
                            this.retreatStep();
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    switch (this.cellValues[this.currentStage][this.currentStep]) {
                        case 0:
                            if (keyCode == 48) {
                                this.advanceStep();
                                return;
                            }

                            this.retreatStep();
                            this.retreatStep();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dismisses dialogue, but only while a row is active, the bars are fully open, the current
     * step is type 3 or 4 and LevelManager.isRunning() is false. Code -7 moves on at once; -5 and
     * 53 (the MIDP code for the 5 key) call textBox.advanceSmooth() and move on only when it
     * returns false.
     */
    public final void handleKeyRelease(int keyCode) {
        if (this.isActive() && this.currentStage >= 0) {
            if (this.activated[this.currentStage] && this.bannerHeight == this.bannerMaxHeight
                    && (this.cellTypes[this.currentStage][this.currentStep] == 3
                    || this.cellTypes[this.currentStage][this.currentStep] == 4)
                    && !LevelManager.isRunning()) {
                boolean advance;
                switch (keyCode) {
                    case -7:
                        advance = true;
                        break;
                    case -5:
                    case 53:
                        advance = !this.textBox.advanceSmooth();
                        break;
                    default:
                        advance = false;
                        break;
                }
                if (advance) {
                    this.advanceStep();
                    // Clearing textShown and the text box's scroll state makes the next text step
                    // set its page afresh.
                    this.textShown = false;
                    this.textBox.scrollingActive = false;
                    this.textBox.pendingScroll = 0;
                }
            }

            // While LevelManager.isRunning() is true, any key release during a row also calls
            // hideMessage.
            if (LevelManager.isRunning()) {
                GameCanvas.hideMessage();
            }
        }
    }
}
