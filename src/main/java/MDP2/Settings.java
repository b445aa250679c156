/*
 * Static configuration read as globals: lettered boolean switches, numeric limits, a stage index
 * and two scores. All are package-private and non-final, and they are initialised once at class
 * load. featureP copies the negation of featureO at that moment, so later changes to featureO do
 * not update it.
 */
package MDP2;

public class Settings {

	static boolean featureA = true;
	static boolean featureB = false;
	static boolean featureC = false;
	static boolean featureD = true;
	static boolean featureE = true;
	static boolean featureF = true;
	static boolean featureG = false;
	static boolean featureH = true;
	static boolean featureI = true;
	static int levelCap = 14;
	static boolean featureK = false;
	static boolean featureL = false;
	static int spawnLimit = 100000;
	static boolean featureN = true;
	static boolean featureO = false;
	static boolean featureP = !featureO;
	static boolean featureQ = false;
	static boolean featureR = false;
	static int bufferSize = 200;
	static boolean featureT = false;
	static boolean featureU = false;
	static boolean featureV = false;
	static boolean featureW = true;
	static boolean featureX = true;
	static boolean featureY = true;
	static boolean featureZ = false;

	static int stageIndex = 0;
	static boolean featureB2 = false;
	static int scoreA = 0;
	static int scoreB = 0;
	static boolean featureE2 = false;
	static boolean useRgb = false;
	static boolean alphaBlending = false;
}
