/*
 * Fixes HUD panel coordinates from the canvas size when the interface is initialised;
 * PANEL_CENTER_X works out to 10, PANEL_SPAN to 40 and PANEL_INNER_SPAN to 10.
 */
package UNOG;

interface HudLayout
{
	public static final int PANEL_X = BaseCanvas.screenWidth() - 20;
	public static final int PANEL_Y = BaseCanvas.screenHeight() - 60;
	public static final int FOOTER_Y = BaseCanvas.screenHeight() - 20;
	public static final int PANEL_CENTER_X = BaseCanvas.screenWidth() - PANEL_X >> 1;
	public static final int PANEL_SPAN = FOOTER_Y - PANEL_Y;
	public static final int PANEL_INNER_SPAN = FOOTER_Y - PANEL_Y - 10 - 20;
	public static final int HALF_HEIGHT = BaseCanvas.screenHeight() >> 1;
}
