import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameWorld {
	public static int viewMode;
	public static int playerIndex;
	public static int gameMode;
	public static int energy;
	public static int maxEnergy;
	public static int ammo;
	public static int blinkCounter;
	public static int focusedSprite;
	public static int menuSprite;
	public static boolean showHints;
	public static boolean targetBlocked;
	public static int newX;
	public static int newY;
	public static int newZ;
	public static int newLayer;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] spriteZ;
	public static int[] spriteKinds;
	public static int[] spriteState;
	public static int[] spriteTrigger;
	public static int[] spriteFlags;
	public static int[] spriteWeapon;
	public static int[] spriteAngle;
	public static int[] spriteEnergy;
	public static int[] spriteHeight;
	public static int[] spriteParam;
	public static int[] spriteChild;
	public static int[] spriteFrame;
	public static int[] spriteLayer;
	public static boolean[] spriteMoved;
	public static int[] spriteOriginX;
	public static int[] spriteOriginY;
	public static int[] spriteStep;
	public static int[] spriteTrack;
	public static int[] spriteTrackIndex;
	public static int[] menuSlot;
	public static SpriteBank[] spriteBanks;

	public int resultKind;
	public int stars;
	public int levelIndex;
	public int moves;
	public int stage;
	public int tickCount;
	public int stateCode;
	public int defaultMode;

	public GameWorld() {
	}

	public static void updateDialog() {
	}

	public static void nextLevel() {
	}

	public static int bonusScore() {
		return 0;
	}

	public static void loadSetup(InputStream in) throws Exception {
	}

	public static int getScore() {
		return 0;
	}

	public static int getHighScore() {
		return 0;
	}

	public static int totalWidth(int[] icons) {
		return 0;
	}

	public static int maxHeight(int[] icons) {
		return 0;
	}

	public static void drawIcons(Graphics g, int x, int y, int[] icons) {
	}

	public static boolean isTopBarVisible() {
		return false;
	}

	public static boolean isBottomBarVisible() {
		return false;
	}

	public static void setState(int sprite, int state) {
	}

	public static void clearSprite(int sprite) {
	}

	public static boolean isCloseTo(int a, int b, int tolerance) {
		return false;
	}

	public void tick() {
	}

	public void idle() {
	}

	public void paint(Graphics g) {
	}

	public void onHide() {
	}

	public void reset() {
	}

	public void clearScene() {
	}

	public void resumeLevel() {
	}

	public void startLevel() {
	}

	public void selectLevel(int level) {
	}

	public void playLevel(int bonus) {
	}

	public void finishLevel() {
	}

	public void setup() {
	}

	public void clearBoard() {
	}

	public void prepareLevel(int level, int moves) {
	}

	public void loadLevel(InputStream in) throws Exception {
	}

	public void writeState(DataOutputStream out, int mode) throws Exception {
	}

	public void readState(DataInputStream in) throws Exception {
	}

	public int computeScore() {
		return 0;
	}

	public void handleKey(int event, int keyCode) {
	}

	public boolean isRestricted() {
		return false;
	}

	public boolean hasItem(int category) {
		return false;
	}

	public int[] getItemIcons(int category) {
		return null;
	}

	public int getItemCount(int category) {
		return 0;
	}

	public int getCollectedCount() {
		return 0;
	}

	public int getBonusScore() {
		return 0;
	}

	public void freezeSprite(int sprite) {
	}

	public void moveSprite(int sprite, int x, int y) {
	}

	public void setEnabled(int sprite, boolean on) {
	}

	public void setVisible(int sprite, boolean on) {
	}

	public void clearFocus() {
	}

	public void setFlag(int sprite, boolean on) {
	}

	public void setSpriteValue(int sprite, int value) {
	}

	public void setActive(int sprite, boolean on) {
	}

	public void setSpriteMode(int sprite, int target) {
	}

	public void notifySprite(int sprite, int state, int angle) {
	}

	public void activateSprite(int sprite) {
	}

	public void showEffect(int type) {
	}

	public void resetAll() {
	}

	public void pushSnapshot() {
	}

	public void pullSnapshot() {
	}

	public void refreshView() {
	}

	public void finishScene() {
	}

	public boolean hasPendingAction() {
		return false;
	}

	public void setMode(int mode) {
	}

	public void setMenuState(int mode) {
	}

	public void updateIcon(int sprite) {
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean tryMove(int sprite, int x, int y, int z, int retries) {
		return false;
	}
}
