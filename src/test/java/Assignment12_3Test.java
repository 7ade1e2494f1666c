/*
 * Drives the real Assignment12_3 window and checks its game states by firing synthetic mouse moves
 * at fixed canvas points. Each test opens a fresh Stage and finds the controls by walking the
 * scene graph. It then moves through start, course and goal points and reads the status, timer and
 * record labels, the level buttons, canvas pixels or a saved file. All FX work goes through fx,
 * which queues a task on the FX thread and blocks for its result, so each assertion sees the state
 * left after the earlier moves were handled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the game headless (Monocle) through its own window: the real Assignment12_3 started on a
 * Stage, mouse moves fired at its canvas at points of the shipped course images.
 */
class Assignment12_3Test {
	/**
	 * Expected status texts for the waiting, ready, running and goal states, compared by exact
	 * equality.
	 */
	static final String WAITING = "マウスカーソルを青い円または矩形まで移動しましょう．";
	static final String READY = "準備完了です．赤い円を目指して正確にコースをはみ出さずにマウスカーソルを進めましょう．";
	static final String RUNNING = "スタートです．";
	static final String GOAL = "ゴールしました！";
	// canvas points of level1.png and level2.png
	static final double[] L1_START = { 100, 384 }, L1_COURSE = { 500, 384 }, L1_GOAL = { 920, 384 }, WHITE = { 500, 700 };
	static final double[] L2_START = { 100, 150 }, L2_COURSE = { 800, 400 }, L2_GOAL = { 200, 590 };

	Stage stage;
	/**
	 * Filled by the id of each radio button parsed as an integer, so the ids must be 0 to 2 or the
	 * assignment throws.
	 */
	RadioButton[] levels = new RadioButton[3];
	CheckBox autoSave;
	TextField fileName;
	Label topTime;
	Label elapsed;
	Canvas canvas;
	Label status;

	@BeforeAll
	static void startToolkit() {
		// startup throws IllegalStateException when the toolkit already runs in this JVM, and that
		// case is ignored so setup proceeds either way.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		// each test closes its window; the toolkit must outlive the last one
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void launch() throws Exception {
		fx(() -> {
			stage = new Stage();
			new Assignment12_3().start(stage);
			// Relies on the layout: the BorderPane centre is a VBox holding the control grid,
			// elapsed label, canvas and status label in that order; any other order breaks these
			// casts.
			VBox box = (VBox) ((BorderPane) stage.getScene().getRoot()).getCenter();
			GridPane controls = (GridPane) box.getChildren().get(0);
			for (Node n : controls.getChildren()) {
				if (n instanceof RadioButton) {
					levels[Integer.parseInt(n.getId())] = (RadioButton) n;
				} else if (n instanceof CheckBox) {
					autoSave = (CheckBox) n;
				} else if (n instanceof TextField) {
					fileName = (TextField) n;
				} else if (n instanceof Label) {
					// The grid's only Label is taken as the best-time label; a second one would
					// overwrite it.
					topTime = (Label) n;
				}
			}
			elapsed = (Label) box.getChildren().get(1);
			canvas = (Canvas) box.getChildren().get(2);
			status = (Label) box.getChildren().get(3);
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> {
			stage.close();
			return null;
		});
	}

	/**
	 * runLater tasks run in queue order, so the result reflects all earlier queued work. get waits
	 * at most 10 seconds, and a failure in the callable comes back wrapped in ExecutionException.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(10, TimeUnit.SECONDS);
	}

	/** Fires MOUSE_MOVED at each canvas point in turn, on the FX thread. */
	void move(double[]... points) throws Exception {
		fx(() -> {
			for (double[] p : points) {
				// Converted to scene coordinates because a fired mouse event recomputes its local
				// x and y for the target, so the handler sees the point p.
				Point2D s = canvas.localToScene(p[0], p[1]);
				canvas.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, s.getX(), s.getY(), s.getX(), s.getY(),
						MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
			}
			return null;
		});
	}

	String text(Label l) throws Exception {
		return fx(l::getText);
	}

	long disabledLevels() throws Exception {
		// 0 while the level choice is open; the tests expect 3 from ready until the game returns
		// to waiting.
		return fx(() -> java.util.Arrays.stream(levels).filter(RadioButton::isDisabled).count());
	}

	void assertWaiting() throws Exception {
		assertEquals(WAITING, text(status));
		assertEquals(0, disabledLevels());
	}

	Color canvasPixel(double[] p) throws Exception {
		// Snapshots the canvas and reads the pixel at the point truncated to whole pixels.
		return fx(() -> canvas.snapshot(null, null).getPixelReader().getColor((int) p[0], (int) p[1]));
	}

	@Test
	void startShowsLevelOneWaiting() throws Exception {
		assertEquals("いらいらマウス", fx(stage::getTitle));
		assertTrue(fx(levels[0]::isSelected));
		assertEquals(WAITING, text(status));
		assertEquals("-", text(elapsed));
		assertEquals("-", text(topTime));
	}

	@Test
	void runFromStartAreaAlongCourseToGoal() throws Exception {
		move(L1_START);
		assertEquals(READY, text(status));
		assertEquals(3, disabledLevels());
		move(L1_COURSE);
		assertEquals(RUNNING, text(status));
		// A timer that has just started shows less than one second.
		assertTrue(text(elapsed).startsWith("経過時間（秒） 000."));
		// the run's timer must not keep the program alive when the window is closed mid-run
		assertEquals(0, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !t.isDaemon()).count());
		move(L1_GOAL);
		assertEquals(GOAL, text(status));
		// The first finish in a fresh window is always a new record.
		assertTrue(text(elapsed).matches("【新記録】経過時間（秒） \\d{3}\\.\\d{2} 【新記録】"), text(elapsed));
	}

	@Test
	void leavingStartAreaOrCourseReturnsToWaiting() throws Exception {
		move(L1_START, WHITE);
		assertWaiting();
		assertEquals("-", text(elapsed));
		move(L1_START, L1_COURSE, WHITE);
		assertWaiting();
		assertEquals("-", text(elapsed));
		assertEquals("-", text(topTime));
	}

	@Test
	void bestRecordIsKeptAndReplayedDuringTheNextRun() throws Exception {
		// The record run pauses 300 ms before reaching x=500, so its points from there on carry
		// later times.
		double[] recordMid = { 500, 370 }, recordLate = { 700, 370 };
		move(L1_START, new double[] { 300, 370 });
		Thread.sleep(300);
		move(recordMid, new double[] { 920, 370 });
		String record = text(topTime);
		assertTrue(record.matches("最短記録（秒） \\d{3}\\.\\d{2}"), record);
		move(WHITE);

		// the next run shows the record only up to its own elapsed time, then whole
		move(L1_START, new double[] { 300, 400 });
		// A point early on the recorded path is already drawn, but recordLate, reached only after
		// the pause, is not yet.
		assertEquals(Color.DARKRED, canvasPixel(new double[] { 400, 370 }));
		assertNotEquals(Color.DARKRED, canvasPixel(recordLate));
		// After 400 ms this run's elapsed time exceeds the record's time at recordLate, so that
		// part is drawn too.
		Thread.sleep(400);
		move(new double[] { 600, 400 });
		assertEquals(Color.DARKRED, canvasPixel(recordLate));
		move(new double[] { 920, 400 });
		assertEquals(GOAL, text(status));
		// This run paused longer, so it is no new record and the best time stays unchanged.
		assertFalse(text(elapsed).contains("【新記録】"), text(elapsed));
		assertEquals(record, text(topTime));
	}

	@Test
	void newRecordSavesScreenshotOnlyWhenChecked(@TempDir Path dir) throws Exception {
		File shot = dir.resolve("shot.png").toFile();
		fx(() -> {
			fileName.setText(shot.getPath());
			return null;
		});
		move(L1_START, L1_COURSE, L1_GOAL);
		// The checkbox starts unchecked, so even a new record writes no file.
		assertFalse(shot.exists());

		// A fresh window gives a fresh record, so the next finish is again a new record.
		close();
		launch();
		fx(() -> {
			autoSave.setSelected(true);
			fileName.setText(shot.getPath());
			return null;
		});
		move(L1_START, L1_COURSE, L1_GOAL);
		// ImageIO.read returns null for data it cannot decode.
		assertNotNull(ImageIO.read(shot));
	}

	@Test
	void levelChoiceSwitchesCourseAndRecord() throws Exception {
		// Ending on WHITE returns to waiting, which enables the level buttons again before fire.
		move(L1_START, L1_COURSE, L1_GOAL, WHITE);
		String level1Record = text(topTime);
		fx(() -> {
			levels[1].fire();
			return null;
		});
		// Each level keeps its own record; the second level has none yet.
		assertEquals("-", text(topTime));
		move(L2_START);
		assertEquals(READY, text(status));
		move(L2_COURSE, L2_GOAL);
		assertEquals(GOAL, text(status));
		move(WHITE);
		fx(() -> {
			levels[0].fire();
			return null;
		});
		assertEquals(level1Record, text(topTime));
	}

	@Test
	void contextMenuItemSetsFileName() throws Exception {
		assertEquals("三郎.png", fx(() -> {
			// Fires the third item of the file name field's context menu.
			fileName.getContextMenu().getItems().get(2).fire();
			return fileName.getText();
		}));
	}

	@Test
	void afterGoalWhiteOrCourseReturnsToWaiting() throws Exception {
		move(L1_START, L1_COURSE, L1_GOAL);
		assertEquals(3, disabledLevels());
		move(WHITE);
		assertWaiting();
		// Moving back onto the course after the goal also resets to waiting.
		move(L1_START, L1_COURSE, L1_GOAL, L1_COURSE);
		assertWaiting();
	}
}
