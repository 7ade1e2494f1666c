/*
 * A course-tracing mouse game: the player moves the cursor from a blue start area along a black
 * course to a red goal without touching white, and is timed on the way. Every mouse event on the
 * canvas reads the colour under the cursor in the current level's course image and drives the
 * `mode` state machine (0 waiting, 1 on the start, 2 running, 3 at the goal). While running, each
 * move adds a timestamped point to `curPos`, and a `Timer` asks the FX thread to refresh the time
 * and repaint every 50 ms. A finish faster than the stored best replaces that level's trace in
 * `topPos`, which `drawCanvas` replays, and can save a PNG of the window.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class Assignment12_3 extends Application {
	/**
	 * Course images, one per level; the mouse handler tests their pixels for exact pure colours,
	 * so the images must use exactly those values.
	 */
	private final Image[] paths = {
			new Image("level1.png"),
			new Image("level2.png"),
			new Image("level3.png") };
	/**
	 * Background images in the same level order; the radio handler always sets `indexBack` equal
	 * to `indexPath`.
	 */
	private final Image[] backs = {
			new Image("level1_bg.jpg"),
			new Image("level2_bg.jpg"),
			new Image("level3_bg.jpg") };
	/**
	 * Status texts indexed by `mode`, so entries 0 to 3 match the four states.
	 */
	private final String[] msgs = {
			"マウスカーソルを青い円または矩形まで移動しましょう．",
			"準備完了です．赤い円を目指して正確にコースをはみ出さずにマウスカーソルを進めましょう．",
			"スタートです．", "ゴールしました！" };
	/**
	 * Its length sets how many radio buttons and `topPos` lists exist, so it must match the
	 * lengths of `paths` and `backs`.
	 */
	private final String[] rb_name = { "初級", "中級", "上級" };
	private Scene scene;
	private Canvas cv;
	private Label elapsedTime;
	private Label topTime;
	private Label showStatus;
	
	/**
	 * 0 = waiting for the start area, 1 = on the start, 2 = running, 3 = goal reached.
	 */
	private int mode;
	private int indexPath;
	private int indexBack;
	/**
	 * Wall-clock milliseconds at entering mode 2; every `TimedPos` time of an attempt is an offset
	 * from it.
	 */
	private long startStamp;
	private long currentStamp;
	/**
	 * Points of the current attempt; cleared on entering mode 1 or on a level change, and kept
	 * after a fail so the failed trace stays visible.
	 */
	private ArrayList<TimedPos> curPos;
	/**
	 * One best trace per level; the time of its last point is that level's record, and an empty
	 * list means no record yet.
	 */
	private ArrayList<ArrayList<TimedPos>> topPos;
	
	private RadioButton[] setLvs;
	private CheckBox autoSave;
	private TextField autoSaveFile;
	/**
	 * Context-menu choices; each menu item's id is its index here.
	 */
	private final String[] tf_file = { "太郎.png", "次郎.png", "三郎.png", "花子.png", "ポチ.png", "たま.png", "Sample.png", "ScreenShot.png", "Image.png" };
	
	@Override
	public void start(Stage stage) throws Exception {
		final int W = 1024;
		final int H = 768;
		cv = new Canvas(W, H);
		MouseEventHandler mh = new MouseEventHandler();
		cv.addEventHandler(MouseEvent.ANY, mh);

		elapsedTime = new Label("-");
		topTime = new Label("-");
		showStatus = new Label("-");
		
		elapsedTime.setPrefWidth(W);
		elapsedTime.setBackground(new Background(new BackgroundFill(Color.GREEN, null, null)));
		elapsedTime.setTextFill(Color.LIGHTGREEN);
		elapsedTime.setFont(new Font("HGGothicM", 18));
		elapsedTime.setAlignment(Pos.CENTER);
		
		final int fileFieldWidth = 250;
		final int rowPadding = 10;
		// Gives the record label the rest of the row, e.g. 1024 - 210 - 170 - 250 - 10 = 384
		// pixels with three levels.
		topTime.setPrefWidth(W - 70 * rb_name.length - 170 - fileFieldWidth - rowPadding);
		topTime.setBackground(new Background(new BackgroundFill(Color.LIGHTGREEN, null, null)));
		topTime.setTextFill(Color.GREEN);
		topTime.setFont(new Font("HGGothicM", 18));
		topTime.setAlignment(Pos.CENTER_RIGHT);
		
		showStatus.setPrefWidth(W);
		showStatus.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		showStatus.setTextFill(Color.DIMGREY);
		showStatus.setFont(new Font("HGGothicM", 18));
		
		mode = 0;
		showStatus.setText(msgs[mode]);
		indexPath = 0;
		indexBack = 0;
		startStamp = 0;
		currentStamp = 0;
		curPos = new ArrayList<TimedPos>();
		topPos = new ArrayList<ArrayList<TimedPos>>();
		for (int i = 0; i < rb_name.length; i++) {
			topPos.add(new ArrayList<TimedPos>());
		}
		
		setLvs = new RadioButton[rb_name.length];
		ToggleGroup tg = new ToggleGroup();
		RadioEventHandler e0 = new RadioEventHandler();
		for (int i = 0; i < setLvs.length; i++) {
			setLvs[i] = new RadioButton(rb_name[i]);
			// The level index is kept as text in the id and parsed back by `RadioEventHandler`.
			setLvs[i].setId("" + i);
			setLvs[i].setToggleGroup(tg);
			setLvs[i].setPrefWidth(70);
			setLvs[i].setTextFill(Color.GREEN);
			setLvs[i].setFont(new Font("HGGothicM", 12));
			if (i == 0) {
				setLvs[i].setSelected(true);
			} else {
				setLvs[i].setSelected(false);
			}
			setLvs[i].addEventHandler(ActionEvent.ANY, e0);
		}
		// Buttons start enabled; they are disabled from mode 1 onward so the level can't change
		// during an attempt.
		setRadioButtonDisable(false);
		
		// CheckBox, TextField
		autoSave = new CheckBox("新記録時自動画像保存");
		autoSave.setPrefWidth(170);
		autoSave.setTextFill(Color.GREEN);
		autoSave.setFont(new Font("HGGothicM", 12));
		autoSave.setSelected(false);
		autoSaveFile = new TextField();
		autoSaveFile.setPrefWidth(fileFieldWidth);
		autoSaveFile.setPromptText("保存画像ファイル名を入力（screenshot.png）");
		ContextMenu cm = new ContextMenu();
		ObservableList<MenuItem> collect = cm.getItems();
		for (int i = 0; i < tf_file.length; i++) {
			MenuItem ml = new MenuItem(tf_file[i]);
			ml.setId("" + i);
			ml.setGraphic(new ImageView("fileicon.png"));
			collect.add(ml);
		}
		TextFieldEventHandler e1 = new TextFieldEventHandler();
		cm.addEventHandler(ActionEvent.ANY, e1);
		autoSaveFile.setContextMenu(cm);
		
		// Paints the first level before the window is shown, so the canvas is not blank.
		drawCanvas();
		
		GridPane gp0 = new GridPane();
		for (int i = 0; i < setLvs.length; i++) {
			gp0.add(setLvs[i], i, 0);
		}
		gp0.add(autoSave, 4, 0);
		gp0.add(autoSaveFile, 5, 0);
		gp0.add(topTime, 6, 0);
		gp0.setPadding(new Insets(5));
		gp0.setBackground(null);
		
		VBox vb0 = new VBox();
		ObservableList<Node> vbc = vb0.getChildren();
		vbc.add(gp0);
		vbc.add(elapsedTime);
		vbc.add(cv);
		vbc.add(showStatus);
		vb0.setBackground(null);
		
		BorderPane bp0 = new BorderPane();
		bp0.setCenter(vb0);
		bp0.setBackground(null);
		
		scene = new Scene(bp0);
		scene.setFill(Color.LIGHTGREEN);
		
		stage.setScene(scene);
		stage.setTitle("いらいらマウス");
		stage.setResizable(false);
		stage.sizeToScene();
		stage.show();
	}

	/**
	 * Repaints everything from scratch: background first (erasing the last frame), then course,
	 * the best trace in thick dark red, and the current trace in thin light green.
	 */
	private void drawCanvas() {
		GraphicsContext gc = cv.getGraphicsContext2D();
		gc.drawImage(backs[indexBack], 0, 0);
		gc.drawImage(paths[indexPath], 0, 0);
		ArrayList<TimedPos> clear = topPos.get(indexPath);
		if (clear.size() >= 2) {
			gc.setLineWidth(8);
			gc.setStroke(Color.DARKRED);
			
			// Segments are drawn up to and including the first one whose end time passes the
			// elapsed time; e.g. points at 0, 100, 250, 400 ms with 120 ms elapsed draw two
			// segments. In mode 1 no best trace is shown.
			if (mode == 2) {
				// while running, draw the best record only up to the current elapsed time
				currentStamp = System.currentTimeMillis();
				long diff = currentStamp - startStamp;
				for (int i = 1; i < clear.size(); i++) {
					TimedPos p0 = clear.get(i - 1);
					TimedPos p1 = clear.get(i);
					gc.strokeLine(p0.getX(), p0.getY(), p1.getX(), p1.getY());
					if (p1.getTime() > diff) {
						break;
					}
				}
			} else if (mode == 0 || mode == 3) {
				for (int i = 1; i < clear.size(); i++) {
					TimedPos p0 = clear.get(i - 1);
					TimedPos p1 = clear.get(i);
					gc.strokeLine(p0.getX(), p0.getY(), p1.getX(), p1.getY());
				}
			}
		}
		// The current attempt is drawn in every mode, so a failed or finished trace stays visible
		// until the next start clears it.
		if (curPos.size() >= 2) {
			gc.setLineWidth(2);
			gc.setStroke(Color.LIGHTGREEN);
			
			for (int i = 1; i < curPos.size(); i++) {
				TimedPos p0 = curPos.get(i - 1);
				TimedPos p1 = curPos.get(i);
				gc.strokeLine(p0.getX(), p0.getY(), p1.getX(), p1.getY());
			}
		}
	}
	
	private void setRadioButtonDisable(boolean flag) {
		for (int i = 0; i < setLvs.length; i++) {
			setLvs[i].setDisable(flag);
		}
	}
	
	/**
	 * Snapshots the whole scene, labels included, and writes it as PNG to the typed name or, if
	 * the field is empty, to `screenshot.png` relative to the working directory; any exception is
	 * caught so play continues.
	 */
	private void saveScreenToImage() {
		WritableImage wi = scene.snapshot(null);
		String imgName = autoSaveFile.getText();
		File fi;
		if (!imgName.equals("")) {
			fi = new File(imgName);
		} else {
			fi = new File("screenshot.png");
		}
		try {
			BufferedImage bi = SwingFXUtils.fromFXImage(wi, null);
			ImageIO.write(bi, "png", fi);
		} catch (Exception x) {
			
		}
	}
	
	/**
	 * Registered for every mouse event type; only moves and drags change state, but every event
	 * ends in a repaint.
	 */
	private class MouseEventHandler implements EventHandler<MouseEvent> {
		/**
		 * Runs on the `Timer`'s own thread, so it only queues the UI work onto the FX thread.
		 */
		private class MyTimer extends TimerTask {
			public void run() {
				Platform.runLater(new MyRunLater());
			}
		}
		private class MyRunLater implements Runnable {
			public void run() {
				// A tick queued before `tm.cancel()` can still run afterward; this mode check
				// keeps it from overwriting the final time or the reset text.
				if (mode == 2) {
					currentStamp = System.currentTimeMillis();
					elapsedTime.setText(String.format("経過時間（秒） %06.2f", (double)(currentStamp-startStamp)/1000));
					drawCanvas();
				}
			}
		}
		private Timer tm = null;
		
		@Override
		public void handle(MouseEvent e) {
			final EventType<?> et = e.getEventType();
			if (et == MouseEvent.MOUSE_MOVED ||
				et == MouseEvent.MOUSE_DRAGGED) {
				final double hx = e.getX();
				final double hy = e.getY();
				// course colours: blue = start area, black = course, red = goal, white = outside;
				// a drag past the image's edge reads as white
				final Image pi = paths[indexPath];
				// Bounds are checked first because the pixel reader rejects coordinates outside
				// the image; `(int)` truncates, e.g. 10.7 reads pixel 10.
				final Color cc = hx < 0 || hy < 0 || hx >= pi.getWidth() || hy >= pi.getHeight() ? Color.WHITE
						: pi.getPixelReader().getColor((int)hx, (int)hy);
				final double hr = cc.getRed();
				final double hg = cc.getGreen();
				final double hb = cc.getBlue();
				boolean newRecord = false;
				switch (mode) {
				case 0:
					// Components are compared exactly, so only pure colours switch state; blended
					// edge pixels match no case and, while running, are recorded as ordinary
					// moves.
					if (hr == 0 && hg == 0 && hb == 1) {
						mode = 1;
						elapsedTime.setBackground(new Background(new BackgroundFill(Color.GREEN, null, null)));
						elapsedTime.setTextFill(Color.LIGHTGREEN);
						elapsedTime.setText("-");
						showStatus.setText(msgs[mode]);
						curPos.clear();
						setRadioButtonDisable(true);
					}
					break;
				case 1:
					// Touching white before entering the course returns to waiting; any other
					// colour leaves the player on the start.
					if (hr == 1 && hg == 1 && hb == 1) {
						mode = 0;
						elapsedTime.setText("-");
						showStatus.setText(msgs[mode]);
						setRadioButtonDisable(false);
					} else if (hr == 0 && hg == 0 && hb == 0) {
						startStamp = System.currentTimeMillis();
						mode = 2;
						elapsedTime.setText(String.format("経過時間（秒） %06.2f", 0.0));
						showStatus.setText(msgs[mode]);
						curPos.add(new TimedPos(0L, hx, hy));
						// tm is non-null only in mode 2, which the cancel calls in case 2 depend
						// on. A daemon thread, so that closing the window mid-run ends the program.
						tm = new Timer(true);
						tm.schedule(new MyTimer(), 0, 50); // 50msec間隔
					}
					break;
				case 2:
					// Touching white ends the attempt as a fail; the last point is still added, so
					// the red stroke shows where the course was left.
					if (hr == 1 && hg == 1 && hb == 1) {
						// init
						tm.cancel(); tm = null;
						mode = 0;
						elapsedTime.setText("-");
						showStatus.setText(msgs[mode]);
						currentStamp = System.currentTimeMillis();
						curPos.add(new TimedPos(currentStamp-startStamp, hx, hy));
						setRadioButtonDisable(false);
					} else if (hr == 1 && hg == 0 && hb == 0) {
						// goal!
						tm.cancel(); tm = null;
						currentStamp = System.currentTimeMillis();
						mode = 3;
						elapsedTime.setText(String.format("経過時間（秒） %06.2f", (double)(currentStamp-startStamp)/1000));
						showStatus.setText(msgs[mode]);
						curPos.add(new TimedPos(currentStamp-startStamp, hx, hy));
						ArrayList<TimedPos> clear = topPos.get(indexPath);
						// A record needs a strictly lower final time, e.g. 12340 ms beats 15000
						// ms, while an equal time does not.
						if (clear.size() == 0) {
							newRecord = true;
						} else {
							TimedPos p0 = curPos.get(curPos.size()-1);
							TimedPos p1 = clear.get(clear.size()-1);
							if (p0.getTime() < p1.getTime()) {
								newRecord = true;
							}
						}
						if (newRecord) {
							elapsedTime.setBackground(new Background(new BackgroundFill(Color.DARKRED, null, null)));
							elapsedTime.setTextFill(Color.PINK);
							elapsedTime.setText("【新記録】"+elapsedTime.getText()+" 【新記録】");
							// Copies the points into the level's own list rather than sharing
							// `curPos`, which is cleared at the next attempt.
							clear.clear();
							for (int i = 0; i < curPos.size(); i++) {
								clear.add(curPos.get(i));
							}
							TimedPos m = clear.get(clear.size() - 1);
							topTime.setText(String.format("最短記録（秒） %06.2f", m.getTime()/1000.0));
							// 自動画像保存
							if (autoSave.isSelected()) {
								saveScreenToImage();
							}
						}
					} else {
						// mouse moved
						currentStamp = System.currentTimeMillis();
						curPos.add(new TimedPos(currentStamp-startStamp, hx, hy));
					}
					break;
				// After the goal, the player must touch white or black before a new attempt; blue
				// alone does nothing until then.
				case 3:
					if (hr == 1 && hg == 1 && hb == 1) {
						mode = 0;
						showStatus.setText(msgs[mode]);
						setRadioButtonDisable(false);
					} else if (hr == 0 && hg == 0 && hb == 0) {
						mode = 0;
						showStatus.setText(msgs[mode]);
						setRadioButtonDisable(false);
					}
					break;
				}
			}
			// Also repaints for clicks, enters and exits, not just moves.
			drawCanvas();
		}
	}
	
	/**
	 * Applies a level change only in mode 0; in other modes the click is ignored, though the
	 * buttons are also disabled then.
	 */
	private class RadioEventHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent e) {
			RadioButton rb = (RadioButton)e.getTarget();
			int lv = Integer.parseInt(rb.getId());
			if (mode == 0) {
				indexPath = lv;
				indexBack = lv;
				curPos.clear();
				ArrayList<TimedPos> clear = topPos.get(indexPath);
				if (clear.size() != 0) {
					TimedPos m = clear.get(clear.size() - 1);
					topTime.setText(String.format("最短記録（秒） %06.2f", m.getTime()/1000.0));
				} else {
					topTime.setText("-");
				}
				elapsedTime.setBackground(new Background(new BackgroundFill(Color.GREEN, null, null)));
				elapsedTime.setTextFill(Color.LIGHTGREEN);
				elapsedTime.setText("-");
				drawCanvas();
			}
		}
	}
	
	private class TextFieldEventHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent e) {
			// The id set when the menu was built is the index into `tf_file` that fills the field.
			MenuItem mi = (MenuItem)e.getTarget();
			int id = Integer.parseInt(mi.getId());
			System.out.println(id);
			autoSaveFile.setText(tf_file[id]);
		}
	}
	
	/**
	 * Hands control to JavaFX, which creates the application and calls `start` on the FX thread.
	 */
	public static void main(String[] args) {
		Application.launch(args);
	}

}
