/*
 * Drives the game MIDlet from JUnit by starting it in the headless emulator before each test and
 * closing it after. Tests send key presses to the canvas or call commandAction, then poll shared
 * fields until the game's threads catch up. State is changed directly only after pause() has
 * stopped the game loop, so no running frame overwrites it. Later tests call the MIDlet's store,
 * string-table, resource and random helpers directly and check their results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with a new in-memory record store for each
 * test, and plays it through the host's key codes and the MIDlet's own commands.
 */
public class DataStoreMidletTest {

	/**
	 * Key codes the canvas receives from the emulator's host for the arrows and the select key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	DataStoreMidlet midlet;
	BreakoutCanvas canvas;

	@Before
	public void start() {
		// Launching the MIDlet starts its own threads, so the fields below are filled in
		// asynchronously.
		Headless.main(new String[] {"--usesystemclassloader", "DataStoreMidlet"});
		midlet = (DataStoreMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.menu;
		// Waits for both the menu thread and a highlighted command, so no test sends keys before
		// the menu is ready to read them.
		waitFor(() -> canvas.menuThread != null && canvas.selectedCommand != null);
	}

	@After
	public void exit() {
		// Skipped when a test has already exited the MIDlet, so the exit command never runs twice
		// on one instance.
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			midlet.commandAction(midlet.exitCommand, canvas);
	}

	/**
	 * Polls the condition about every 10 ms (10,000,000 ns) and fails with "timed out" once 5
	 * seconds pass without it holding.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			LockSupport.parkNanos(10000000);
		}
	}

	void key(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/**
	 * Keeps the key down until the condition holds, for actions that take effect while a key is
	 * held, such as launching a ball or moving the paddle.
	 */
	void hold(int keyCode, BooleanSupplier until) {
		canvas.keyPressed(keyCode);
		waitFor(until);
		canvas.keyReleased(keyCode);
	}

	void menuSelects(Command command) {
		waitFor(() -> canvas.menuThread != null && canvas.selectedCommand == command);
	}

	/** Leaves the game with the soft key's command and lets the paused loop's last frame end. */
	void pause() {
		// The thread is read before the command runs, so the wait below tracks the loop that was
		// running at the time of the pause.
		Thread loop = canvas.gameLoopThread;
		midlet.commandAction(midlet.playCommand, canvas);
		waitFor(() -> !loop.isAlive());
		// After a pause the menu must offer resume, which also shows the pause reached the menu.
		menuSelects(midlet.resumeCommand);
	}

	/** Puts ball i in play at x, y moving by dx, dy, with no ball waiting on the paddle. */
	void ball(int i, int x, int y, int dx, int dy) {
		// Each ball takes four ints in ballState (x, y, dx, dy), so ball i starts at index i * 4.
		System.arraycopy(new int[] {x, y, dx, dy}, 0, canvas.ballState, i * 4, 4);
		// Count i + 1 makes balls 0 through i active.
		canvas.ballStateCount = i + 1;
		canvas.waitingBallSide = 0;
	}

	/** Puts ball i just below the cell at col, row, moving up into it. */
	void ballBelow(int i, int col, int row) {
		// Cells are 256 units apart, so x is the middle of the column: column 1 gives 384. y sits
		// 4 units below the cell's lower edge, allowing for the ball's radius.
		ball(i, col * 256 + 128, (row + 1) * 256 + canvas.ballRadiusY + 4, 0, -16);
	}

	/** Puts the only ball at the bottom of the board, away from the paddle, falling. */
	void loseBall() {
		// x = 100 and a downward speed put the ball one unit above the bottom edge, clear of the
		// paddle, so the next frame loses it.
		ball(0, 100, 2816 + canvas.rowSpare - canvas.ballRadiusY - 1, 0, 16);
	}

	int paddleLine() {
		// The paddle's top edge, measured up from the same bottom edge that loseBall uses.
		return 2816 + canvas.rowSpare - canvas.paddleHeight;
	}

	/** Drops a capsule on the paddle, with a ball waiting and ballsInPlay balls standing still, and waits for the catch. */
	void catchCapsule(int type, int ballsInPlay) {
		// Pausing comes first, so these writes happen while no game frame is running.
		pause();
		// All three ball slots are filled with still balls, and ballsInPlay then decides how many
		// of them count.
		for (int i = 0; i < 3; i++)
			ball(i, 1024, 3000, 0, 0);
		canvas.ballStateCount = ballsInPlay;
		canvas.waitingBallSide = 1;
		canvas.powerUpType = type;
		canvas.powerX = canvas.paddleCenter;
		canvas.powerY = paddleLine();
		// Select resumes the game. A powerUpType of 0 shows the capsule has been consumed.
		key(SELECT);
		waitFor(() -> canvas.powerUpType == 0);
	}

	TextBox nameBox() {
		// The name box appears only after the game thread has finished the game, so the test must
		// wait for it.
		waitFor(() -> midlet.display.getCurrent() instanceof TextBox);
		return (TextBox) midlet.display.getCurrent();
	}

	@Test
	public void startShowsSplashLoadsBoardAndMenu() {
		// A null splash thread shows the splash has finished.
		assertNull(canvas.splashThread);
		assertNotNull(canvas.splashImage);
		assertEquals(22, canvas.cellWidth);
		assertEquals(1, canvas.backgroundCount);
		assertEquals(canvas.hudX + 4, canvas.scoreX);
		assertTrue(canvas.bricksLeft > 0);
		String[] labels = new String[canvas.commands.length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = canvas.commands[i].getLabel();
		assertArrayEquals(new String[] {"New game", "High scores", "About", "Exit"}, labels);
	}

	/**
	 * The menu wraps around both ways: UP from New game goes to Exit, and DOWN from Exit goes back
	 * to New game.
	 */
	@Test
	public void menuKeysMoveAndChoose() {
		key(DOWN);
		menuSelects(midlet.scoresCommand);
		key(UP);
		menuSelects(midlet.newGameCommand);
		key(UP);
		menuSelects(midlet.exitCommand);
		key(DOWN);
		menuSelects(midlet.newGameCommand);
		key(DOWN);
		menuSelects(midlet.scoresCommand);
		key(DOWN);
		menuSelects(midlet.aboutCommand);
		key(SELECT);
		waitFor(() -> midlet.display.getCurrent() == midlet.aboutForm);
	}

	@Test
	public void playingLaunchesMovesAndBreaksBricks() {
		// The first select starts the game. The held one launches the ball.
		key(SELECT);
		hold(SELECT, () -> canvas.ballStateCount == 1);
		int x = canvas.paddleCenter;
		hold(LEFT, () -> canvas.paddleCenter < x);
		hold(RIGHT, () -> canvas.paddleCenter > x);

		pause();
		// Clears the board to leave three bricks: two in row 5, hit by balls from below, and one
		// in row 0 that stays, so the level does not end. Bricks are indexed col + row * 8.
		Arrays.fill(canvas.brickGrid, (byte) 0);
		canvas.brickGrid[1 + 5 * 8] = 16;
		canvas.brickGrid[6 + 5 * 8] = 25;
		canvas.brickGrid[3] = 1;
		canvas.bricksLeft = 3;
		ballBelow(0, 1, 5);
		ballBelow(1, 6, 5);
		int score = canvas.score;
		key(SELECT);
		// The two hits score 15 together. Brick 16 goes away, brick 25 drops to 17, and only the
		// removed brick lowers bricksLeft from 3 to 2.
		waitFor(() -> canvas.score >= score + 15);
		pause();
		assertEquals(score + 15, canvas.score);
		assertEquals(0, canvas.brickGrid[1 + 5 * 8]);
		assertEquals(17, canvas.brickGrid[6 + 5 * 8]);
		assertEquals(2, canvas.bricksLeft);
	}

	@Test
	public void menuPausesAndContinueResumesThenNewGameAfterGameOver() {
		key(SELECT);
		hold(SELECT, () -> canvas.ballStateCount == 1);
		pause();
		int y = canvas.ballState[1];
		// Resuming keeps the same ball in play, with none waiting, and it goes on moving.
		key(SELECT);
		assertEquals(1, canvas.ballStateCount);
		assertEquals(0, canvas.waitingBallSide);
		waitFor(() -> canvas.ballState[1] != y);

		pause();
		// With no lives left, losing the ball ends the game. Cancelling the name box adds no entry
		// and shows the score table.
		canvas.lives = 0;
		loseBall();
		key(SELECT);
		midlet.commandAction(midlet.cancelCommand, nameBox());
		waitFor(() -> canvas.showingScores);
		assertEquals(0, midlet.entryCount);
		key(SELECT);
		// After game over the menu offers New game instead of resume, and choosing it resets
		// lives, level and score.
		menuSelects(midlet.newGameCommand);
		key(SELECT);
		assertEquals(3, canvas.lives);
		assertEquals(1, canvas.level);
		assertEquals(0, canvas.score);
	}

	@Test
	public void lostBallsCostLivesThenTheNameEntersTheTable() {
		key(SELECT);
		pause();
		// With one life, the first lost ball leaves 0 lives and a new ball waiting. The second
		// lost ball ends the game.
		canvas.lives = 1;
		canvas.score = 120;
		loseBall();
		key(SELECT);
		waitFor(() -> canvas.lives == 0 && canvas.waitingBallSide == 1);

		pause();
		loseBall();
		key(SELECT);
		TextBox box = nameBox();
		// "a-b" is refused with an Alert. "Ann!" is accepted and stored as "Ann" with the score
		// 120, which also becomes the best score.
		box.setString("a-b");
		midlet.commandAction(midlet.okCommand, box);
		waitFor(() -> midlet.display.getCurrent() instanceof Alert);
		box.setString("Ann!");
		midlet.commandAction(midlet.okCommand, box);
		waitFor(() -> canvas.showingScores && midlet.display.getCurrent() == canvas);
		assertEquals(1, midlet.entryCount);
		assertEquals("Ann", midlet.entryKeys[0]);
		assertEquals(120, midlet.entryPriorities[0]);
		assertEquals(120, midlet.score);
		assertEquals(120, midlet.bestScore);
	}

	@Test
	public void highScoresShowAndSelectReturns() {
		key(DOWN);
		menuSelects(midlet.scoresCommand);
		key(SELECT);
		waitFor(() -> canvas.showingScores);
		key(SELECT);
		menuSelects(midlet.newGameCommand);
	}

	@Test
	public void scoresAndSettingsKeptAcrossRestart() {
		// Each value is written through the MIDlet, then erased in memory, so after loadFromStore
		// it can only have come from the record store.
		midlet.addEntry(90, "Cy");
		midlet.updateBestScore(90);
		midlet.putSetting("sound", "off", true);
		midlet.unlock(3);
		midlet.settings.clear();
		Arrays.fill(midlet.unlocked, (byte) 0);
		midlet.bestScore = 0;
		midlet.loadFromStore();
		assertEquals(1, midlet.entryCount);
		assertEquals("Cy", midlet.entryKeys[0]);
		assertEquals(90, midlet.entryPriorities[0]);
		assertEquals(90, midlet.bestScore);
		assertEquals("off", midlet.settings.get("sound"));
		assertEquals(1, midlet.unlocked[3]);
	}

	@Test
	public void aboutShowsFormAndOkReturns() {
		midlet.commandAction(midlet.aboutCommand, canvas);
		waitFor(() -> midlet.display.getCurrent() == midlet.aboutForm);
		assertEquals("About", midlet.aboutForm.getTitle());
		assertEquals("Bricks", ((StringItem) midlet.aboutForm.get(0)).getText());
		midlet.commandAction(midlet.closeCommand, midlet.aboutForm);
		waitFor(() -> midlet.display.getCurrent() == canvas);
		menuSelects(midlet.newGameCommand);
	}

	@Test
	public void exitDestroysTheMidlet() {
		key(UP);
		menuSelects(midlet.exitCommand);
		key(SELECT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull(canvas.menuThread);
	}

	@Test
	public void clearingTheBoardStartsTheNextLevel() {
		key(SELECT);
		pause();
		Arrays.fill(canvas.brickGrid, (byte) 0);
		canvas.brickGrid[2 + 5 * 8] = 1;
		canvas.bricksLeft = 1;
		ballBelow(0, 2, 5);
		key(SELECT);
		waitFor(() -> canvas.level == 2 && canvas.bricksLeft > 0);
		assertEquals(0, canvas.ballStateCount);
		assertEquals(1, canvas.waitingBallSide);
		assertTrue(canvas.ballSpeed > canvas.baseSpeed);
	}

	@Test
	public void capsulesChangeLivesBallsAndPaddle() {
		key(SELECT);
		canvas.lives = 8;
		catchCapsule(1, 0);
		assertEquals(9, canvas.lives);
		catchCapsule(1, 0);
		assertEquals(9, canvas.lives);

		catchCapsule(2, 0);
		assertEquals(1, canvas.ballStateCount);
		assertEquals(1, canvas.waitingBallSide);
		catchCapsule(2, 2);
		waitFor(() -> canvas.ballStateCount == 0);

		catchCapsule(3, 0);
		pause();
		ball(0, canvas.paddleCenter, paddleLine() - canvas.ballRadiusY - 4, 0, 16);
		key(SELECT);
		waitFor(() -> canvas.waitingBallSide != 0 && canvas.ballStateCount == 0);
		assertEquals(9, canvas.lives);

		catchCapsule(4, 0);
		assertSame(canvas.paddleImages[0], canvas.paddleImage);
		catchCapsule(5, 0);
		assertSame(canvas.paddleImages[1], canvas.paddleImage);
		catchCapsule(5, 0);
		assertSame(canvas.paddleImages[2], canvas.paddleImage);
		catchCapsule(4, 0);
		assertSame(canvas.paddleImages[1], canvas.paddleImage);
		assertEquals(0, canvas.paddleMode);
	}

	@Test
	public void addEntryKeepsOrderTiesAfterAndDropsTheLast() {
		// The table keeps five entries. The second 30 ("d") goes after the first ("c"). Adding 20
		// pushes out 10 ("e"), and 5 is refused because it is below all five.
		int[] scores = {30, 50, 30, 40, 10, 20};
		String[] names = {"c", "a", "d", "b", "e", "f"};
		for (int i = 0; i < scores.length; i++)
			assertTrue(midlet.addEntry(scores[i], names[i]));
		assertFalse(midlet.addEntry(5, "g"));
		assertArrayEquals(new String[] {"a", "b", "c", "d", "f"}, midlet.entryKeys);
		assertArrayEquals(new int[] {50, 40, 30, 30, 20}, midlet.entryPriorities);
	}

	@Test
	public void storeIsResetByWrongLengthOrUserKey() throws Exception {
		String userKey = midlet.userKey;
		midlet.addEntry(10, "Ann");
		// A table saved under a different user key loads as empty.
		midlet.setUserKey("other");
		midlet.saveToStore();
		midlet.setUserKey(userKey);
		midlet.loadFromStore();
		assertEquals(0, midlet.entryCount);

		midlet.addEntry(10, "Ann");
		midlet.saveToStore();
		RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
		int id = store.enumerateRecords(null, null, false).nextRecordId();
		// Arrays.copyOf pads the record with one zero byte, and a record of the wrong length also
		// loads as empty.
		byte[] rec = Arrays.copyOf(store.getRecord(id), store.getRecordSize(id) + 1);
		store.setRecord(id, rec, 0, rec.length);
		store.closeRecordStore();
		midlet.loadFromStore();
		assertEquals(0, midlet.entryCount);
	}

	@Test
	public void loadStringsTakesTheLocaleTableOrTheLast() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: the number of locales, each name with an int, then one table per locale, each
		// holding an entry count, an id and its text.
		out.writeInt(2);
		out.writeUTF("de");
		out.writeInt(20);
		out.writeUTF("fr");
		out.writeInt(35);
		for (String text : new String[] {"Hallo", "Salut"}) {
			out.writeInt(1);
			out.writeInt(600);
			out.writeUTF(text);
		}
		String locale = System.getProperty("microedition.locale");
		try {
			System.setProperty("microedition.locale", "de");
			midlet.loadStrings(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals("Hallo", midlet.getString(600));
			// A locale with no table falls back to the last table.
			System.setProperty("microedition.locale", "xx");
			midlet.loadStrings(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals("Salut", midlet.getString(600));
		} finally {
			// Restores the system property, so other tests keep the host's locale.
			if (locale == null)
				System.clearProperty("microedition.locale");
			else
				System.setProperty("microedition.locale", locale);
		}
	}

	@Test
	public void entriesAreFoundInFileAndCacheOrNull() throws Exception {
		// Entry 15 reads dataSize bytes from the stream, and an entry that is absent gives null.
		DataInputStream in = (DataInputStream) DataStoreMidlet.openEntry(15);
		byte[] ball = new byte[DataStoreMidlet.dataSize];
		in.readFully(ball);
		assertEquals((byte) 0x89, ball[0]);
		assertNull(DataStoreMidlet.openEntry(99));
		// Once embeddedData is loaded from /res.raw, readEntry must return the same bytes as the
		// stream.
		DataStoreMidlet.embeddedData = DataStoreMidlet.readResource(midlet, "/res.raw");
		assertArrayEquals(ball, DataStoreMidlet.readEntry(15));
		assertNull(DataStoreMidlet.readEntry(99));
		midlet.loadEntry(1);
		// Key 7 in entry 1 gives 1, and an absent key gives -1.
		assertEquals(1, midlet.findValue(7));
		assertEquals(-1, midlet.findValue(99));
	}

	@Test
	public void nextRandomStaysBelowItsLimit() {
		// 1000 draws with a limit of 7, each checked to fall in 0..6.
		for (int i = 0; i < 1000; i++) {
			int r = DataStoreMidlet.nextRandom(7);
			assertTrue(r >= 0 && r < 7);
		}
	}

	@Test
	public void readLineJoinsPrefixBytes() throws Exception {
		byte[] line = {'A', 1, 'A', 0, (byte) 0xE9, 10, 'B', 13, 'C'};
		assertEquals("A\u0141\u00e9B", DataStoreMidlet.readLine(new InputStreamReader(new ByteArrayInputStream(line), "ISO-8859-1")));
	}
}
