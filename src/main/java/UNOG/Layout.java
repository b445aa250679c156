/*
 * Screen constants derived from ScreenSize, implemented by Actor and ActorList so names such as
 * SCREEN_HEIGHT and CENTER_Y can be used unqualified. Some are aliases: QUARTER_X equals
 * LEFT_QUARTER_X, MID_Y equals CENTER_Y and DIALOG_LEFT_X equals DIALOG_X. DIALOG_INNER_Y to
 * DIALOG_BOTTOM_Y spans 178 around CENTER_Y.
 */
package UNOG;

public interface Layout
{
	public static final int SCREEN_WIDTH = ScreenSize.WIDTH;
	public static final int SCREEN_HEIGHT = ScreenSize.HEIGHT;
	public static final int CENTER_X = SCREEN_WIDTH / 2;
	public static final int CENTER_Y = SCREEN_HEIGHT / 2;
	public static final int QUARTER_X = SCREEN_WIDTH / 4;
	public static final int THREE_QUARTER_Y = SCREEN_HEIGHT * 3 / 4;
	public static final int LEFT_QUARTER_X = SCREEN_WIDTH / 4;
	public static final int TWO_THIRDS_X = SCREEN_WIDTH * 2 / 3;
	public static final int MID_Y = CENTER_Y;
	public static final int MENU_X = CENTER_X - 50;

	public static final int MENU_BOTTOM_Y = SCREEN_HEIGHT - 30;
	public static final int DIALOG_X = CENTER_X - 79;
	public static final int DIALOG_LEFT_X = DIALOG_X;
	public static final int DIALOG_INNER_X = CENTER_X - 89;
	public static final int DIALOG_INNER_Y = CENTER_Y - 89;
	public static final int DIALOG_BOTTOM_Y = CENTER_Y + 89;
	/** Left edge of the prompt beside the player's hand. */
	public static final int INFO_X_LEFT = 40;
	/** The list area of the menus: rows from LIST_TOP, centred at LIST_TOP + LIST_HEIGHT / 2 = 130. */
	public static final int LIST_TOP = 40;
	public static final int LIST_HEIGHT = 180;
}
